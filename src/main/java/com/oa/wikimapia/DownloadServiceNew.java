/*
 * Android service that copies the places inside a saved bounding box into the local database in up
 * to three resumable steps: paged place listings, then optional description pages, then optional
 * photos. startDownload runs the steps in order and skips any step whose number is below the
 * persisted state.step. Each step saves DownloadState through saveState as it goes and calls
 * refreshProgress. refreshProgress updates the foreground notification, posts progress to the UI
 * thread, and turns a stop request into a call to stopDownload. stopDownload records the error,
 * finishes the UI and the service, and always throws DownloadStoppedException, which unwinds to
 * the empty catch in startDownload.
 */
package com.oa.wikimapia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.analytics.tracking.android.MapBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class DownloadServiceNew extends Service {
	/**
	 * Progress that is persisted: step (1 blocks, 2 descriptions, 3 images), the current and total
	 * counters, the bounding box, and the queue of place blocks still to fetch.
	 */
	public final DownloadState state = new DownloadState();
	/**
	 * Uptime of the last place request; zero means no request yet, so the first request in
	 * fetchPage does not wait.
	 */
	long lastRequestTime = 0;
	/**
	 * Step count shown in the notification: 1, plus one each for the enabled description and image
	 * downloads.
	 */
	int totalSteps = 1;
	int blockCounter = 0;
	int pendingCount = 0;
	int imageCount = 0;
	int errorCount = 0;
	/**
	 * Photo URLs collected from stored description HTML; state.current indexes into this list
	 * during step 3.
	 */
	ArrayList<String> imageUrls = new ArrayList<String>();
	NotificationCompat.Builder notificationBuilder;
	NotificationManager notificationManager;
	Context context;
	GeoPoint topLeft, bottomRight;
	ResponseData response;
	int notificationId = 1;
	/**
	 * Live page counter for step 1; state.current only catches up with it at checkpoints.
	 */
	public int currentProgress;
	SQLiteDatabase database;
	/**
	 * Place rows parsed from responses, held here until PlaceLoadTask.saveToDatabase writes them.
	 */
	ArrayList savedRows;
	long startTime;
	/**
	 * Checked after every place response and on every progress refresh; once it is set, the next
	 * check calls stopDownload.
	 */
	public boolean stopRequested = false;
	ArrayList placeholderList = new ArrayList();
	
	/**
	 * Sums the pages left in all queued blocks, firstPage to lastPage inclusive; a block with
	 * pages 3 to 7 adds 5.
	 */
	private int countPendingTiles(DownloadState state) {
		int total = 0;
		
		for (int i = 0; i < state.blocks.size(); ++i) {
			DownloadBlock block = state.blocks.get(i);
			total += block.lastPage - block.firstPage + 1;
		}
		
		return total;
	}

	/**
	 * Writes the whole state as the single row with id 1 in taborteddownl, replacing the previous
	 * row; the total goes into the level column and the block list into a Java-serialized blob.
	 */
	public static void saveState(DownloadState state, SQLiteDatabase database) {
		ContentValues values = new ContentValues();

		values.put("id", 1);
		values.put("level", state.total);
		values.put("current", state.current);
		values.put("http_time", state.httpTime);
		values.put("parse_time", state.parseTime);
		values.put("save_time", state.saveTime);
		values.put("lat1", state.lat1);
		values.put("lon1", state.lon1);
		values.put("lat2", state.lat2);
		values.put("lon2", state.lon2);
		values.put("step", state.step);
		values.put("finished", String.valueOf(state.finished));
		values.put("message", state.message);

		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bao);
			oos.writeObject(state.blocks);
			values.put("emptyblocks", bao.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}

		database.replace("taborteddownl", null, values);
	}

	final void startDownload() {
		AppState.downloadService = this;
		context = getApplicationContext();
		notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.download)
				.setContentTitle(getString(R.string.app_name)).setContentText("")
				.setWhen(0);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent notificationIntent = new Intent(this,
				TwoProgressDialogNew.class);
		Bundle mBundle = new Bundle();
        mBundle.putBoolean("fromnot", true);
        notificationIntent.putExtras(mBundle);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notificationBuilder.setContentIntent(intent);
		
		Notification notification = notificationBuilder.build();
		notificationManager.notify(notificationId, notification);
		startForeground(notificationId, notification);
		
		// Uses the main activity's open database, so AppState.mainActivity must be set before the
		// download starts.
		database = AppState.mainActivity.database;
		AppState.loadDownloadState(state);
		
		AppState.loadSettings();

		if (AppState.customImageEnabled) {
			totalSteps++;
		}
		if (AppState.customTextEnabled) {
			totalSteps++;
		}

		AppState.tracker.send(MapBuilder.createEvent(
				"ui_action", "download_start", null, null).build());
		
		startTime = SystemClock.uptimeMillis();
		
		// A step runs while state.step is at most its number, so a download resumed at step 2
		// skips the block step and keeps its saved counter.
		try {
			if (state.step <= 1)
				downloadBlocks();
			if (AppState.customTextEnabled && state.step <= 2)
				downloadDescriptions();
			if (AppState.customImageEnabled && state.step <= 3)
				downloadImages();
			
			// finished is saved before stopDownload so that onDestroy shows the finished
			// notification instead of an error.
			state.finished = true;
			DownloadServiceNew.saveState(state, database);
			refreshProgress();
			stopDownload();
		} catch (DownloadStoppedException e) {
			
		}
	}
	
	/**
	 * Step 1. On a fresh start it probes the box with downloadArea to build the block queue. It
	 * then fetches every page of each block in queue order and removes a block only after its
	 * pages are stored.
	 */
	private void downloadBlocks() throws DownloadStoppedException {
		topLeft = new GeoPoint(state.lat1, state.lon1);
		bottomRight = new GeoPoint(state.lat2, state.lon2);
		
		PlaceLoadTask.initColumnIndexes(database);
		
		savedRows = new ArrayList();
		
		// An empty queue starts a new plan: the counters reset and the whole box is probed from
		// level 1.
		if (state.blocks.size() <= 0) {
			state.step = 1;
			state.current = 0;
			downloadArea(topLeft.getLat(), topLeft.getLon(), bottomRight.getLat(), bottomRight.getLon(), 1);
			// Rows parsed from the small probe requests are stored as well.
			PlaceLoadTask.saveToDatabase(database, savedRows);
			DownloadServiceNew.saveState(state, database);
			state.total = countPendingTiles(state);
		}
		
		int num;
		currentProgress = state.current;
		refreshProgress();
		
		
		while (state.blocks.size() > 0) {
			DownloadBlock block = state.blocks.get(0);
			
			int page = block.firstPage;
			num = 0;
			while (page <= block.lastPage) {
				fetchPage(block.lat1, block.lon1, block.lat2, block.lon2, page, PlaceLoadTask.resultCount);
				++page;
				++currentProgress;
				++num;

				// Periodically persist progress so an interrupted download can resume
				if (num > 15) {
					PlaceLoadTask.saveToDatabase(database, savedRows);
					
					state.current = currentProgress;
					// firstPage becomes the next unfetched page, so a resume starts there; num
					// reaches 16 before each checkpoint.
					block.firstPage = page;
					DownloadServiceNew.saveState(state, database);
					
					num = 0;
				}
				
				refreshProgress();
			}
			
			PlaceLoadTask.saveToDatabase(database, savedRows);
			
			// The block leaves the queue only after its rows are flushed, so an interruption
			// before this point repeats the block's remaining pages instead of dropping them.
			state.blocks.remove(0);
			state.current = currentProgress;
			DownloadServiceNew.saveState(state, database);
		}
		
		PlaceLoadTask.closeInsertHelper();
	}

	/**
	 * Recursively plans blocks for a box with top latitude lat1, left longitude lon1, bottom
	 * latitude lat2 and right longitude lon2. A 5-result probe of page 1 gives the place count. If
	 * the count is over 10000, the box is split into four quadrants that plan themselves first.
	 * Any count the quadrants do not cover becomes one block for this whole box, paged by
	 * PlaceLoadTask.resultCount. Returns the count covered by this box's blocks.
	 */
	public int downloadArea(double lat1, double lon1, double lat2, double lon2, int level)
			throws DownloadStoppedException {
		int total = fetchPage(lat1, lon1, lat2, lon2, 1, 5), splitted, remaining;
		int tl = 0, tr = 0, bl = 0, br = 0;

		// Unwrapped right longitude, used only to find the midpoint across the date line
		double wrappedLon2 = lon2;
		if (lon1 > lon2) {
			// For lon1 170 and lon2 -150 the right edge becomes 210 and the midpoint 190, which
			// the check below folds to -170.
			wrappedLon2 = lon2 + 360.0;
		}

		if (total > 10000) {
			double midlat = lat2 + (lat1 - lat2) / 2.0;
			double midlon = lon1 + (wrappedLon2 - lon1) / 2.0;

			if (midlon > 180.0) {
				midlon = midlon - 360.0;
			}

			tl = downloadArea(lat1, lon1, midlat, midlon, level + 1);
			tr = downloadArea(lat1, midlon, midlat, lon2, level + 1);
			bl = downloadArea(midlat, lon1, lat2, midlon, level + 1);
			br = downloadArea(midlat, midlon, lat2, lon2, level + 1);

			splitted = tl + tr + bl + br;
		} else {
			splitted = 0;
		}

		Log.v("SCR", "Level: " + String.valueOf(level));
		Log.v("SCR", "Total: " + String.valueOf(total));
		Log.v("SCR",
				"Splited: " + String.valueOf(splitted) + " "
						+ String.valueOf(tl) + " " + String.valueOf(tr) + " "
						+ String.valueOf(bl) + " " + String.valueOf(br));
		// Places not covered by the quadrants; a total of 12000 with quadrants covering 11900
		// leaves 100 for this box's own block.
		remaining = total - splitted;
		if (remaining > 0) {
			DownloadBlock block = new DownloadBlock();
			block.lat1 = lat1;
			block.lon1 = lon1;
			block.lat2 = lat2;
			block.lon2 = lon2;
			block.firstPage = 1;
			// Ceiling division: if resultCount is 100, then 250 places give 2 pages plus 1 for the
			// remainder, so pages 1 to 3.
			block.lastPage = remaining / PlaceLoadTask.resultCount;
			if (remaining % PlaceLoadTask.resultCount > 0)
				++block.lastPage;
			state.blocks.add(block);
		} else {
			remaining = 0;
		}
		
		// Recounted after every box, so the notification total grows while planning proceeds.
		state.total = countPendingTiles(state);
		refreshProgress();
		
		// When remaining is not positive, only the quadrants' count is returned.
		return splitted + remaining;
	}

	/**
	 * Requests one page of places in the box, parses it into savedRows, and returns the number
	 * that PlaceLoadTask.parsePlaceResults reports. A response with an error is retried, and the
	 * sixth attempt stops the download instead. Every stop path calls stopDownload, which throws,
	 * so callers see DownloadStoppedException rather than a zero.
	 */
	public int fetchPage(double mlat1, double mlon1, double mlat2,
			double mlon2, int page, int count)
			throws DownloadStoppedException {
		GeoPoint lt = new GeoPoint(mlat1, mlon1);
		GeoPoint rb = new GeoPoint(mlat2, mlon2);
		int result = 0;

		String url = PlaceLoadTask.buildPlaceUrl(context, lt, rb, false);
		url = url + "&page=" + String.valueOf(page);
		url = url + "&count=" + String.valueOf(count);
		int retries = 0;
		

		do {
			++retries;
			
			if (retries > 5) {
				stopDownload();
				return 0;
			}

			// Keep at least two seconds between requests
			long delta = 0;
			// A request 500 ms after the previous one sleeps 1500 ms; the first request, while
			// lastRequestTime is still 0, does not wait.
			if (lastRequestTime != 0) {
				delta = SystemClock.uptimeMillis() - lastRequestTime;
			}
			if (delta < 2000 && delta > 0) {
				try {
					Thread.sleep(2000 - delta);
				} catch (InterruptedException e) {
				}
			}
			lastRequestTime = SystemClock.uptimeMillis();
	
			response = PlaceLoadTask.httpRequest(context, url, "",
					"SendWiki:", "text", true);
			
			// The stop flag and the key limit are checked after every response, failed ones
			// included, before any retry.
			if (stopRequested) {
				stopDownload();
				return 0;
			}
			
			if (AppState.checkKeyLimit(response)) {
				stopDownload();
				return 0;
			}
		} while (!response.error.equals(""));
		
		try {
			result = PlaceLoadTask.parsePlaceResults(response, savedRows);
		} catch (DownloadStoppedException e) {
			// The parse message becomes the error that stopDownload saves as state.message and
			// that onDestroy shows.
			response.error = e.getMessage();
			stopDownload();
			return 0;
		}

		return result;
	}

	/**
	 * Opens a cursor over stored objects whose bounds overlap the download box: north not below
	 * the box bottom, south not above its top, and the west/east ranges crossing. Mode 1 returns
	 * id and url from tobject; any other mode returns the joined descr HTML from tdescr. The
	 * caller closes the cursor.
	 */
	Cursor queryObjects(int mode) {
		GeoPoint lt = new GeoPoint(state.lat1, state.lon1);
		GeoPoint rb = new GeoPoint(state.lat2, state.lon2);
		double laLeft, laRight, laTop, laBottom;
		boolean pacific = false;

		laTop = lt.getLat();
		laLeft = lt.getLon();
		laBottom = rb.getLat();
		laRight = rb.getLon();

		// A left edge beyond 90 degrees east or west counts as Pacific: negative longitudes are
		// shifted by 360 and compared against westp/eastp instead, so a box from 170 to -170 is
		// tested as 170 to 190.
		if (((90.0 < laLeft) && (laLeft <= 180.0))
				|| ((-180.0 <= laLeft) && (laLeft < -90.0))) {
			pacific = true;

			if (laLeft < 0) {
				laLeft = 360 + laLeft;
			}

			if (laRight < 0) {
				laRight = 360 + laRight;
			}
		}

		String whereCondition;
		if (!pacific) {
			whereCondition = "north >= " + String.valueOf(laBottom)
					+ " and south <= " + String.valueOf(laTop)
					+ " and west  <= " + String.valueOf(laRight)
					+ " and east  >= " + String.valueOf(laLeft);
		} else {
			whereCondition = "north >= " + String.valueOf(laBottom)
					+ " and south <= " + String.valueOf(laTop)
					+ " and westp  <= " + String.valueOf(laRight)
					+ " and eastp  >= " + String.valueOf(laLeft);
		}
		
		String[] retColumns = { "id", "url" };
		Cursor cursor;
		if (mode == 1)
			cursor = database.query("tobject", retColumns, whereCondition, null,
					null, null, null, null);
		else {
			String query = "select b.descr from tobject a INNER JOIN tdescr b ON a.id=b.id where " + whereCondition;
			cursor = database.rawQuery(query, null);
		}
		return cursor;
	}

	/**
	 * Appends to imageUrls every src value starting with the photo host in the search string,
	 * looking only after the place-photos div; HTML without that div adds nothing.
	 */
	void parseImageUrls(String html) {
		int photosStart = html.indexOf("<div id=\"place-photos\"");

		if (photosStart < 0) {
			return;
		}

		html = html.substring(photosStart);
		int pos;
		String urlStr, tmp;

		do {
			pos = html.indexOf("src=\"http://photos.wikimapia.org");
			if (pos < 0)
				break;
			// Skipping the 5 characters of src=" puts the start at the URL scheme; html then
			// continues from the closing quote.
			pos += 5;
			tmp = html.substring(pos);
			pos = tmp.indexOf("\"");
			urlStr = tmp.substring(0, pos);
			imageUrls.add(urlStr);
			html = tmp.substring(pos);
		} while (pos > 0);
	}

	/**
	 * Step 2: for each object in the box, fetches its url, formats the page with
	 * PlaceLoadTask.formatPlaceDescription, and stores response.text under the object's id in
	 * tdescr. state.current counts stored objects and is also the cursor position on resume, so it
	 * relies on the query returning rows in the same order.
	 */
	public boolean downloadDescriptions() throws DownloadStoppedException {
		Cursor cursor = queryObjects(1);
		if (cursor.moveToFirst()) {
			DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(
					database, "tdescr");
			final int idColumn = ih.getColumnIndex("id");
			final int descrColumn = ih.getColumnIndex("descr");
			
			state.total = cursor.getCount();
			
			// Arriving from an earlier step restarts the counter; a resumed step 2 keeps it.
			if (state.step != 2) {
				state.step = 2;
				state.current = 0;
			}
			
			if (state.current != 0) {
				cursor.moveToPosition(state.current);
			}
			
			try {
				state.total = cursor.getCount();
				refreshProgress();

				// a resume after the last description finds none left
				while (!cursor.isAfterLast()) {
				
					String url = cursor.getString(cursor
							.getColumnIndex("url"));
					response = PlaceLoadTask.httpRequest(context, url,
							"", "SendWiki:", "text", false);

					if (!response.error.equals("")) {
						stopDownload();
						return true;
					}

					PlaceLoadTask.formatPlaceDescription(response, url);

					if (!response.error.equals("")) {
						stopDownload();
						return true;
					}
				
					database.beginTransaction();
					// Replace mode lets a repeated object overwrite its earlier description. Each
					// insert commits in its own transaction before the state that counts it is
					// saved.
					ih.prepareForReplace();
					ih.bind(idColumn, cursor.getInt(cursor
							.getColumnIndex("id")));
					ih.bind(descrColumn, response.text);
					ih.execute();
					state.current++;
					database.setTransactionSuccessful();
					database.endTransaction();
					DownloadServiceNew.saveState(state, database);
					refreshProgress();
					cursor.moveToNext();
				}
			} finally {
				// stopDownload throws, so these close on an error and on a stop as well
				cursor.close();
				ih.close();
			}
		} else {
			cursor.close();
		}
		
		return true;
	}

	/**
	 * Step 3: collects photo URLs from the stored descriptions of objects in the box, then
	 * downloads each one from index state.current onward. Each file is saved under the storage
	 * directory at the URL's path, and state is saved after every file.
	 */
	boolean downloadImages() throws DownloadStoppedException {
		Cursor cursor = queryObjects(2);
		if (cursor.moveToFirst()) {
			do {
				String html = cursor.getString(cursor
						.getColumnIndex("descr"));
				parseImageUrls(html);
			} while (cursor.moveToNext());
			
			cursor.close();
			
			if (state.step != 3) {
				state.step = 3;
				state.current = 0;
			}
			
			state.total = imageUrls.size();			
			refreshProgress();
			
			while (state.current < imageUrls.size()) {
				response = PlaceLoadTask.httpRequest(context, imageUrls.get(state.current),
						"", "ImgDwnl:", "bin", false);
				
				if (response.error != "") {
					stopDownload();
					return true;
				}
				
				String urlFileName = imageUrls.get(state.current); 
				
				// Keeps the path after the host with its leading slash: a URL ending in
				// .org/p/1/a.jpg gives /p/1/a.jpg.
				int pos = urlFileName.indexOf(".org/") + 4;
				
				urlFileName = urlFileName.substring(pos);
				
				// Paths with a .. segment are skipped but still counted, which keeps current in
				// step with the list.
				if (hasParentSegment(urlFileName)) {
					state.current++;
					DownloadServiceNew.saveState(state, database);
					refreshProgress();
					continue;
				}
						
				String dirName = AppState.getStorageDirectory() + urlFileName;
			
				// Parent directories are created first because FileOutputStream does not create
				// them.
				pos = dirName.lastIndexOf("/");
				String createDirName = dirName.substring(0, pos);
				File dir = new File(createDirName);
				if (!dir.exists())
					dir.mkdirs();
				
				File file = new File(dirName);
				try {
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(response.bytes.toByteArray());
				} finally {
					fos.close();
				}
				} catch (Exception e)
				{
					response.error = e.getMessage();
					stopDownload();
					return true;
				}
				state.current++;
				
				DownloadServiceNew.saveState(state, database);
				refreshProgress();
			}
		} else {
			cursor.close();
		}
		
		return true;
	}

	/**
	 * True when any segment split on / or \ is exactly two dots; /a/../b splits into an empty
	 * segment, a, .. and b, so it is true, while /a..b/c is false.
	 */
	private static boolean hasParentSegment(String path) {
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the notification text to the step number out of totalSteps plus that step's counter.
	 * Step 1 shows currentProgress because state.current lags behind it between checkpoints.
	 */
	public boolean updateNotification() {
		String text = getString(R.string.step) + " "
				+ String.valueOf(state.step) + getString(R.string.from) + " "
				+ String.valueOf(totalSteps) + ". ";

		if (state.step == 1) {
			text = text + getString(R.string.download_block) + " "
					+ String.valueOf(currentProgress) + "/"
					+ String.valueOf(state.total);
		} else if (state.step == 2) {
			text = text + getString(R.string.download_text) + " "
					+ String.valueOf(state.current) + "/"
					+ String.valueOf(state.total);
		} else if (state.step == 3) {
			text = text + getString(R.string.download_image) + " "
					+ String.valueOf(state.current) + "/"
					+ String.valueOf(state.total);
		}

		notificationBuilder.setContentText(text);
		notificationManager.notify(notificationId, notificationBuilder.build());

		return true;
	}
	
	/**
	 * Saves the state with the last response error as its message, posts FinishTask to the UI
	 * thread, records the run time and stops the service. It always throws
	 * DownloadStoppedException, so no code after a call to it runs. response must be non-null,
	 * which onStartCommand ensures.
	 */
	public void stopDownload() throws DownloadStoppedException {
		long time = SystemClock.uptimeMillis() - startTime;
		state.message = response.error;
		DownloadServiceNew.saveState(state, database);
		
		AppState.mainActivity.runOnUiThread(new FinishTask(this));
		
		AppState.tracker.send(MapBuilder.createEvent(
				"ui_action", "download_end", null, null).build());
		
		AppState.tracker.send(MapBuilder.createTiming(
				"timing", time, "download_time", null).build());
		
		
		stopSelf();
		
        throw new DownloadStoppedException("stopped");
	}

	/**
	 * Called after each unit of work; this is where a stop request made between network calls
	 * takes effect.
	 */
	public void refreshProgress() throws DownloadStoppedException {
		updateNotification();
		if (stopRequested == true) {
			stopDownload();
		} else {
			AppState.mainActivity.runOnUiThread(new ProgressUpdateTask(this));
		}
	}

	private final IBinder binder = new ServiceBinder(this);
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	/**
	 * Replaces the progress notification. A finished state gets sound and the finished icon, and a
	 * saved message gets the error text; a run that ended with neither gets no notification.
	 */
	@Override 
	public void onDestroy() {
		super.onDestroy();
		Uri soundUri  = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		notificationManager.cancelAll();
		
		if (state.finished == true) {
			notificationBuilder.setSound(soundUri);
			notificationBuilder.setSmallIcon(R.drawable.download_finished);
			notificationBuilder.setContentText(getString(R.string.download_finished));
			notificationManager.notify(notificationId, notificationBuilder.build());
		} else {
			if (!state.message.equals("")) {
				notificationBuilder.setSound(soundUri);
				notificationBuilder.setSmallIcon(R.drawable.download_error);
				notificationBuilder.setContentText(getString(R.string.error) + ": " + state.message);
				notificationManager.notify(notificationId, notificationBuilder.build());
			}
		}
		
		AppState.advanceProgress();
	}
	
	private Runnable workerTask = new DownloadRunnable(this);
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {	
		response = new ResponseData();
		// The work runs on its own thread, kept in AppState.loaderThread; response is created
		// first because stopDownload reads response.error.
		AppState.loaderThread = new Thread(null, workerTask, "Background");
		AppState.loaderThread.start();
        // START_STICKY asks the system to restart the service if its process is killed.
        return START_STICKY;
    }
}
