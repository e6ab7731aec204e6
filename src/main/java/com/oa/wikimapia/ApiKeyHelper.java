/*
 * Supplies the key used for place searches, fetching it from a key server at most once every 300
 * seconds and otherwise returning the cached static value. A fetch identifies the install by a
 * random id kept in shared preferences and sends that id and the current time, both encoded
 * through the main activity's cipher. It then decodes the reply and reports success or failure as
 * an analytics event. When the request fails, throws or returns an empty body, AppState.appKey is
 * used instead.
 */
package com.oa.wikimapia;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.analytics.tracking.android.MapBuilder;

import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

public class ApiKeyHelper
{
	static String apiKey = "";
	static String apiKeyUrl = "https://apikey.example/jdmcd.php";
	/**
	 * Starts at 0, so the first getApiKey call in a process always fetches.
	 */
	static long lastFetchSeconds = 0;

	// Refetches the key when the cached one is more than 300 seconds old
	public static String getApiKey()
	{
		long currSeconds = System.currentTimeMillis() / 1000;
		long diff = currSeconds - lastFetchSeconds;
		if (diff > 300)
		{
			apiKey = fetchApiKey();
			// The time is recorded even when the fetch fell back to AppState.appKey, so a failed
			// request is not retried for another 300 seconds.
			lastFetchSeconds = currSeconds;
			AppState.saveSettings();
		}
		return apiKey;
	}

	private static String uniqueId = null; 
	private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID"; 
	public static String getUniqueId(Context context)
	{ 
		// After the first lookup the id lives in the static field, so preferences are read at most
		// once per process.
		if (uniqueId == null)
		{ 
			SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE); 
			uniqueId = sharedPrefs.getString(PREF_UNIQUE_ID, null); 
			if (uniqueId == null)
			{					
				uniqueId = UUID.randomUUID().toString(); 
				SharedPreferences.Editor editor = sharedPrefs.edit(); 
				editor.putString(PREF_UNIQUE_ID, uniqueId);					 
				// commit writes synchronously, so the new id is already stored when it is
				// returned.
				editor.commit(); 
			} 
		} 
		return uniqueId; 
	}
	
	public static String currentTimestamp()
	{
		Date date = new Date();
		// Timestamp.toString yields local time as yyyy-mm-dd hh:mm:ss.fffffffff.
		return new Timestamp(date.getTime()).toString();
	}
	
	
	private static String fetchApiKey()
	{
        String id = getUniqueId(AppState.mainActivity.appContext);
		String result = "";
		try
		{
			String list = apiKeyUrl;
			String id1 = AppState.mainActivity.cipher.encode(id);
			String t = AppState.mainActivity.cipher.encode(currentTimestamp());
			list = list + "?id=" + id1;
			list = list + "&t=" + t;
			Log.v("TAG", list);
			ResponseData resp = PlaceLoadTask.httpRequest(AppState.mainActivity, list, "", "", "text", false);
			if (resp.error.equals("") && resp.text != null && !resp.text.equals(""))
			{
				result = resp.text;
				result = AppState.mainActivity.cipher.decode(result);
				AppState.tracker.send(MapBuilder.createEvent("ui_action", "api_key_request_ok", result, null).build());
			}
			else
			{
				result = "";
			}
        }
		catch (Exception e)
		{
            e.printStackTrace();
        }
		if (result.equals(""))
		{
			result = AppState.appKey;
			AppState.tracker.send(MapBuilder.createEvent("ui_action", "api_key_request_failed", null, null).build());
		}
		return result;
	}
}
