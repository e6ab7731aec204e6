/*
 * Activity shown as a progress dialog for downloading the visible map area. On a normal start it
 * loads any saved download selection. If one is pending it asks the user what to do; otherwise it
 * takes the map's on-screen corners, rejects areas over 60 km on either side, stores the area and
 * starts DownloadServiceNew. When opened from a notification, it clears the app's notifications
 * and closes unless the loader is still running. The back key and outside touches are ignored, and
 * the public progress and visibility methods update the three progress rows.
 */
package com.oa.wikimapia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class TwoProgressDialogNew extends Activity {

	/**
	 * Assigned first thing in onCreate; onDestroy does not clear it.
	 */
	static TwoProgressDialogNew instance;

	// used only by the old DownloadService chain
	boolean finished;
	DownloadService service;
	Messenger replyMessenger;

	/**
	 * Closes the dialog once the download service has stopped.
	 */
	void onServiceStopped() {
		// Avoids calling finish on an activity that is already finishing.
		if (!isFinishing())
			finish();
	}

	/**
	 * updateProgress prints this maximum as the denominator.
	 */
	public void setProgressMax(int value) {
		ProgressBar progressBar1 = (ProgressBar) findViewById(R.id.progress1);
		progressBar1.setMax(value);
	}

	public void setProgressText(String text) {
		TextView t1 = (TextView) findViewById(R.id.progress_text1);
		t1.setText(text);
	}

	Button progressButton;

	DownloadState selection;

	/**
	 * With newSelection false the saved selection is reused and only the service is started.
	 */
	public void startDownload(boolean newSelection) {

		// The area comes from what the map currently shows, not from the saved selection.
		if (newSelection) {

			// Pixel (0,0) and pixel (width,height) of the map view give the top-left and
			// bottom-right corners.
			GeoPoint topLeft = AppState.mainActivity.mapWrapper.toGeoPoint(0.0F, 0.0F);
			GeoPoint bottomRight = AppState.mainActivity.mapWrapper.toGeoPoint(
					AppState.mainActivity.mapWrapper.getWidth(),
					AppState.mainActivity.mapWrapper.getHeight());

			boolean areaOk = isAreaValid(topLeft, bottomRight);

			// An oversized area closes the dialog without saving or starting the service;
			// isAreaValid has already shown the toast.
			if (!areaOk) {
				finish();
				return;
			}

			DownloadState area = new DownloadState();
			area.lat1 = topLeft.getLat();
			area.lon1 = topLeft.getLon();
			area.lat2 = bottomRight.getLat();
			area.lon2 = bottomRight.getLon();

			// The area is written to the database before the service is started.
			DownloadServiceNew.saveState(area,
					AppState.mainActivity.database);
		}
		// Reached in both modes; with newSelection false the service runs on whatever state was
		// saved earlier.
		Intent downloadService = new Intent(this, DownloadServiceNew.class);
		startService(downloadService);
	}

	public boolean isAreaValid(GeoPoint topLeft, GeoPoint bottomRight) {
		boolean areaOk = false;

		// A negative span means the view crosses the 180 degree meridian: 179.5 to -179.5 gives
		// -359 + 360 = 1 degree.
		double areaX = bottomRight.getLon() - topLeft.getLon();
		if (areaX < 0)
			areaX += 360;
		// Degrees become kilometres, shrunk east-west by the cosine of the top latitude: 1 degree
		// of longitude at latitude 60 is about 111.3 * 0.5 = 55.7 km, under the limit.
		areaX *= 111.31884502145034 * Math.cos(Math.toRadians(topLeft.getLat()));
		// The same factor without the cosine: one degree of latitude gives about 111.3 km, over
		// the limit.
		double areaY = (topLeft.getLat() - bottomRight.getLat()) * 111.31884502145034;

		// maximum area size in km
		final int maxSizeX = 60;
		final int maxSizeY = 60;

		// Either side over 60 rejects the area; exactly 60 passes.
		if (areaX > maxSizeX || areaY > maxSizeY) {
			// Each @ in max_area is replaced in turn by the X limit, Y limit, measured X and
			// measured Y. The measured values are truncated to whole kilometres.
			String format = this.getString(R.string.max_area);
			format = format.replaceFirst("@", String.valueOf(maxSizeX));
			format = format.replaceFirst("@", String.valueOf(maxSizeY));
			format = format.replaceFirst("@", String.valueOf((int) areaX));
			format = format.replaceFirst("@", String.valueOf((int) areaY));
			Toast.makeText(AppState.mainActivity.appContext, format,
					Toast.LENGTH_LONG).show();
		} else
			areaOk = true;

		return areaOk;
	}

	/**
	 * Also prints count over the bar's maximum, e.g. 5/20.
	 */
	public void updateProgress(int count) {
		ProgressBar progressBar1 = (ProgressBar) findViewById(R.id.progress1);
		progressBar1.setProgress(count);
		((TextView) findViewById(R.id.progresst1)).setText(String.valueOf(count)
				+ "/" + String.valueOf(progressBar1.getMax()));
	}

	/**
	 * GONE hides the row and frees its space.
	 */
	public void setRow2Visible(boolean visible) {
		int vis = visible ? View.VISIBLE : View.GONE;
		findViewById(R.id.progress2).setVisibility(vis);
		findViewById(R.id.progress_text2).setVisibility(vis);
		findViewById(R.id.progresst2).setVisibility(vis);
	}

	public void setRow3Visible(boolean visible) {
		int vis = visible ? View.VISIBLE : View.GONE;
		findViewById(R.id.progress3).setVisibility(vis);
		findViewById(R.id.progress_text3).setVisibility(vis);
		findViewById(R.id.progresst3).setVisibility(vis);
	}

	// the back key is ignored
	@Override
	public void onBackPressed() {
	}

	boolean isRunning = false;

	public void onCreate(Bundle savedInstanceState) {

		TwoProgressDialogNew.instance = this;
		super.onCreate(savedInstanceState);
		this.setTitle(this.getString(R.string.download_caption));
		setContentView(R.layout.twoprogressdialog);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// setFinishOnTouchOutside needs API 11; with the empty onBackPressed, only the button or
		// code can close the dialog.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setFinishOnTouchOutside(false);
		progressButton = (Button) findViewById(R.id.progress_btn);
		progressButton.setClickable(true);
		CancelClickListenerNew listener = new CancelClickListenerNew(this);
		progressButton.setOnClickListener(listener);
		// Only the first row starts visible.
		setRow2Visible(false);
		setRow3Visible(false);

		Bundle extras = this.getIntent().getExtras();

		// Missing extras count as not launched from a notification.
		boolean fromNotification = extras != null ? extras
				.getBoolean("fromnot") : false;
		
		if (fromNotification) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancels every notification posted by this app.
			manager.cancelAll();
			// nothing to show once the download service has stopped
			if (!AppState.isLoaderRunning()) {
				this.finish();
			}
		} else {

			// A stored lat1 of exactly 0 is read as no pending selection.
			selection = new DownloadState();
			AppState.loadDownloadState(selection);

			// a selection from a previous run is still pending
			if (selection.lat1 != 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle("");
				builder.setMessage(this.getString(R.string.DownloadAbort));
				builder.setCancelable(true);

				// Yes and No go to separate listeners; in this branch onCreate does not start the
				// download itself.
				builder.setPositiveButton(R.string.yes,
						new NegativeClickListenerNew(this));
				builder.setNegativeButton(R.string.no,
						new ClearDownloadClickListenerNew(this));
				builder.show();
			} else {
				// With no pending selection, the current view is measured and the download starts.
				startDownload(true);
			}
		}
	}

	protected void onDestroy() {
		super.onDestroy();
	}

}
