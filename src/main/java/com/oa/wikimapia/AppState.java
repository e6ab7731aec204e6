package com.oa.wikimapia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The app's shared state: the running activity and service, the settings kept in
 * SharedPreferences, the saved download state and the checks of the API's answers.
 */
public class AppState
{
	static MainActivity mainActivity;
	static EasyTracker tracker;
	static DownloadServiceNew downloadService;
	static Thread loaderThread;

	static String mapName = "map";
	static int mapType = 1;
	static boolean onlineEnabled = true;
	static String customColor = "red";
	static int customWidth = 2;
	static boolean touchEnabled = true;
	static String language = Locale.getDefault().getLanguage();
	static boolean customTextEnabled = true;
	static boolean customImageEnabled = false;

	// fallback API key, used when the key server gives none
	static String appKey = "YOUR_API_KEY";

	/**
	 * Every method that reaches mainActivity needs it set first; otherwise it throws
	 * NullPointerException.
	 */
	static SharedPreferences preferences()
	{
		return mainActivity.appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	/**
	 * Keys and defaults must match saveSettings and the field initializers.
	 */
	static void loadSettings()
	{
		SharedPreferences p = preferences();
		mapName = p.getString("mapName", "map");
		onlineEnabled = p.getBoolean("onlineEnabled", true);
		customColor = p.getString("customColor", "red");
		customWidth = p.getInt("customWidth", 2);
		touchEnabled = p.getBoolean("touchEnabled", true);
		language = p.getString("language", Locale.getDefault().getLanguage());
		customTextEnabled = p.getBoolean("customTextEnabled", true);
		customImageEnabled = p.getBoolean("customImageEnabled", false);
		// An empty key and a fetch time of 0 make ApiKeyHelper fetch a new key.
		ApiKeyHelper.apiKey = p.getString("apiKey", "");
		ApiKeyHelper.lastFetchSeconds = p.getLong("apiKeyTime", 0);
	}

	static void saveSettings()
	{
		// commit writes at once, so the values survive even if the process ends right after.
		preferences().edit()
				.putString("mapName", mapName)
				.putBoolean("onlineEnabled", onlineEnabled)
				.putString("customColor", customColor)
				.putInt("customWidth", customWidth)
				.putBoolean("touchEnabled", touchEnabled)
				.putString("language", language)
				.putBoolean("customTextEnabled", customTextEnabled)
				.putBoolean("customImageEnabled", customImageEnabled)
				.putString("apiKey", ApiKeyHelper.apiKey)
				.putLong("apiKeyTime", ApiKeyHelper.lastFetchSeconds)
				.commit();
	}

	// 1 for the Yandex layers, 2 for the osmdroid kinds
	static void updateMapType()
	{
		// Any other name leaves mapType unchanged.
		if (mapName.equals("map") || mapName.equals("sat,skl") || mapName.equals("pmap"))
			mapType = 1;
		else if (mapName.equals("gmap") || mapName.equals("gsat") || mapName.equals("osm") || mapName.equals("bmap") || mapName.equals("bsat"))
			mapType = 2;
	}

	// the app's folder on external storage, without a trailing slash
	static String getStorageDirectory()
	{
		return mainActivity.appContext.getExternalFilesDir(null).getAbsolutePath();
	}

	/**
	 * Fills the state from the saved row; an empty table leaves the defaults.
	 */
	static void loadDownloadState(DownloadState state)
	{
		// Only the row with id 1 is read.
		Cursor c = mainActivity.database.query("taborteddownl", null, "id=?", new String[] { "1" }, null, null, null);
		if (c.moveToFirst())
		{
			// The "level" column holds the total.
			state.total = c.getInt(c.getColumnIndex("level"));
			state.current = c.getInt(c.getColumnIndex("current"));
			state.httpTime = c.getLong(c.getColumnIndex("http_time"));
			state.parseTime = c.getLong(c.getColumnIndex("parse_time"));
			state.saveTime = c.getLong(c.getColumnIndex("save_time"));
			state.lat1 = c.getDouble(c.getColumnIndex("lat1"));
			state.lon1 = c.getDouble(c.getColumnIndex("lon1"));
			state.lat2 = c.getDouble(c.getColumnIndex("lat2"));
			state.lon2 = c.getDouble(c.getColumnIndex("lon2"));
			state.step = c.getInt(c.getColumnIndex("step"));
			// finished is stored as the text "true".
			state.finished = "true".equals(c.getString(c.getColumnIndex("finished")));
			String message = c.getString(c.getColumnIndex("message"));
			// A null message becomes "", which showDownloadDialog reads as "no error".
			state.message = message == null ? "" : message;
			byte[] blocks = c.getBlob(c.getColumnIndex("emptyblocks"));
			if (blocks != null)
			{
				try
				{
					state.blocks = (ArrayList) new ObjectInputStream(new ByteArrayInputStream(blocks)).readObject();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		c.close();
	}

	/**
	 * Shows the result of a finished or failed download and returns true; otherwise shows nothing
	 * and returns false. A finished download's row is cleared, a failed one keeps all but its
	 * message so that it can be resumed.
	 */
	static boolean showDownloadDialog(Activity activity, DownloadState state)
	{
		// Not finished and no message means the download is still running or was cancelled.
		if (!state.finished && state.message.equals("")) return false;

		String text;
		if (state.finished)
		{
			text = activity.getString(R.string.download_finished);
			mainActivity.database.delete("taborteddownl", null, null);
		} else
		{
			text = activity.getString(R.string.error) + ": " + state.message;
			ContentValues values = new ContentValues();
			// Clearing the message keeps the dialog from showing again for the same failure.
			values.put("message", "");
			mainActivity.database.update("taborteddownl", values, "id=?", new String[] { "1" });
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(text);
		builder.setPositiveButton(android.R.string.ok, null);
		// dialogShowing is set only while this dialog is open.
		builder.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				mainActivity.dialogShowing = false;
			}
		});
		mainActivity.resumeDialog = builder.show();
		mainActivity.dialogShowing = true;
		return true;
	}

	static boolean isLoaderRunning()
	{
		// False before any loader has started and after it ends.
		return loaderThread != null && loaderThread.isAlive();
	}

	// new objects are in the database: render the overlay again
	static void advanceProgress()
	{
		mainActivity.retryCount++;
		// mapWrapper is null until a map has been set up.
		if (mainActivity.mapWrapper != null) mainActivity.mapWrapper.redraw();
	}

	/**
	 * On the API's key-limit error, sets response.error to its message, lets ApiKeyHelper fetch a
	 * new key on its next call and returns true.
	 */
	static boolean checkKeyLimit(ResponseData response)
	{
		// An error only counts as the key limit if the answer has both "debug" and code 1004.
		if (!response.text.contains("\"debug\"") || !response.text.contains("\"code\":1004")) return false;
		response.error = errorMessage(response.text);
		// Settings are saved right away so the refetch still happens after a restart.
		ApiKeyHelper.lastFetchSeconds = 0;
		saveSettings();
		return true;
	}

	// sets response.error to any error message the API answered
	static void checkResponse(ResponseData response)
	{
		// Any answer containing "debug" counts as an error.
		if (response.text.contains("\"debug\"")) response.error = errorMessage(response.text);
	}

	/**
	 * With {"message":"Limit"} this gives "Limit". With no closing quote it gives the rest of the
	 * text. With no message field it gives "API error".
	 */
	static String errorMessage(String text)
	{
		int start = text.indexOf("\"message\":\"");
		if (start < 0) return "API error";
		start += "\"message\":\"".length();
		int end = text.indexOf("\"", start);
		return end < 0 ? text.substring(start) : text.substring(start, end);
	}
}
