/*
 * Runs a place search near a map point and opens the results screen. The constructor shows a
 * cancelable spinner, and doInBackground calls requestSearch. That method builds a JSON request
 * with the current key and the device language, and asks for one page of at most 50 hits. After
 * both error checks pass, parseResults fills mainActivity.items with SearchResult entries by plain
 * text scanning. showResult then shows an error, shows a toast when the list is empty, or starts
 * SearchRespActivity, which reads the shared list.
 */
package com.oa.wikimapia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class PlaceSearchTask extends AsyncTask<Void, Void, Void>
{
	String query;
	Context context;
	GeoPoint center;
	ResponseData response;

	ProgressDialog progressDialog;

	PlaceSearchTask(String query, GeoPoint center)
	{
		this.query = query;
		context = AppState.mainActivity.getApplicationContext();
		this.center = center;

		progressDialog = new ProgressDialog(AppState.mainActivity);
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(AppState.mainActivity.getString(R.string.search));
		progressDialog.setOnCancelListener(new SearchCancelListener(this));
		progressDialog.show();
	}

	public String unescape(String str)
	{
		while (true)
		{
			int pos = str.indexOf("\\u");
			if (pos < 0) break;
			String part1 = str.substring(0, pos);
			// Assumes exactly four hex digits follow the backslash-u.
			String hex = str.substring(pos + 2, pos + 6);
			char c = (char)Integer.parseInt(hex, 16);
			String part2 = str.substring(pos + 6);
			str = part1 + c + part2;
		}

		// The regex matches a single backslash, so escapes such as \/ become /.
		String result = str.replaceAll("\\\\", "");
		result = result.replaceAll("@quote@", "\"");
		result = result.replaceAll("@bracket@", "]");
		return result;
	}

	/**
	 * Consumes the buffer up to and including pattern2 and returns the text in between. It returns
	 * an empty string when either pattern is missing, so an empty value cannot be told apart from
	 * a missing one.
	 */
	public String extractBetween(StringBuffer sb, String pattern1, String pattern2)
	{
		int pos = sb.indexOf(pattern1);
		if (pos < 0) return "";
		// The prefix is deleted even if pattern2 is later not found.
		sb.delete(0, pos + pattern1.length());
		pos = sb.indexOf(pattern2);
		if (pos < 0) return "";
		String s = sb.substring(0, pos);
		sb.delete(0, pos + pattern2.length());
		return s;
	}

	public void parseResults()
	{
		AppState.mainActivity.items = new ArrayList<SearchResult>();
		// Escaped quotes and brackets become placeholders first, so the quote- and
		// bracket-delimited searches below do not stop inside a value.
		response.text = response.text.replaceAll("\\\\\\\"", "@quote@");
		response.text = response.text.replaceAll("\\\\\\]", "@bracket@");
		StringBuffer sb = new StringBuffer(response.text);

		while (true)
		{
			SearchResult item = new SearchResult();
			String title = extractBetween(sb, "\"title\":\"", "\",");
			// An empty or missing title ends parsing, so later hits are dropped.
			if (title.equals("")) break;
			item.title = unescape(title);
			// Cuts out the raw tag array up to its first ], which the inner loop then splits into
			// tag titles.
			String tags = extractBetween(sb, "\"tags\":", "]");
			if (!tags.equals(""))
			{
				StringBuffer sb2 = new StringBuffer(tags);
				while (true)
				{
					String tagTitle = extractBetween(sb2, "\"title\":\"", "\"");
					if (tagTitle.equals("")) break;
					// Joins tags with ", ", for example "a, b" for two tags.
					if (item.tags.equals(""))
						item.tags = unescape(tagTitle);
					else
						item.tags += ", " + unescape(tagTitle);
				}
			}
			// A hit missing distance, lon or lat also ends the loop; the partly filled item is not
			// added.
			String distance = extractBetween(sb, "\"distance\":", ",");
			if (distance.equals("")) break;
			item.distance = Integer.valueOf(distance);
			String lon = extractBetween(sb, "\"lon\":", ",");
			if (lon.equals("")) break;
			item.longitude = Double.valueOf(lon);
			String lat = extractBetween(sb, "\"lat\":", ",");
			if (lat.equals("")) break;
			item.latitude = Double.valueOf(lat);
			AppState.mainActivity.items.add(item);
		}
		// Resets the results screen to the first hit.
		AppState.mainActivity.searchPosition = 0;
	}

	protected void updateProgress(Void... progress)
	{
	}
	
	protected void showResult(Void result)
	{
		progressDialog.cancel();
		if (!response.error.equals(""))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(AppState.mainActivity);
			builder.setTitle("");
			builder.setMessage(response.error);
			builder.setCancelable(false);
			builder.setPositiveButton("ok", null);
			builder.show();
			return;
		}
		// An empty result list hides the history view and stays on the map.
		if (AppState.mainActivity.items == null || AppState.mainActivity.items.size() <= 0)
		{
			Toast toast = Toast.makeText(context, AppState.mainActivity.getString(R.string.search_empty), Toast.LENGTH_LONG);
			toast.show();
			AppState.mainActivity.findViewById(R.id.show_history).setVisibility(View.GONE);
			return;
		}
		Intent intent = new Intent(AppState.mainActivity, SearchRespActivity.class);
		AppState.mainActivity.startActivity(intent);
	}

	protected Void requestSearch(Void... args)
	{
		Locale locale = context.getResources().getConfiguration().locale;
		// Only the language code is sent, for example "ru" for ru_RU.
		String language = locale.getLanguage();

		String apiAddress = "";
		try
		{
			String top = "http://api.wikimapia.org/?";
			// May block for a network fetch of a new key, which runs here on the background
			// thread.
			top += "key=" + ApiKeyHelper.getApiKey();
			top += "&function=place.search";
			top += "&q=" + URLEncoder.encode(query, "utf-8");
			top += "&lat=" + String.valueOf(center.getLat());
			top += "&lon=" + String.valueOf(center.getLon());
			top += "&format=json";
			top += "&pack=gzip";
			top += "&language=" + language;
			top += "&data_blocks=location";
			top += "&page=1";
			top += "&count=50";
			top += "&category=&categories_or=&categories_and=";
			apiAddress = top;
	    }
	    catch (UnsupportedEncodingException e)
	    {
	        e.printStackTrace();
	    }
	    
		response = PlaceLoadTask.httpRequest(context, apiAddress, "", "", "text", true);
		// When cancelled, the response is left unparsed and onPostExecute is skipped.
		if (isCancelled()) return null;
		if (!response.error.equals(""))
		{
			return null;
		}
		// The error is checked again afterwards, so parsing runs only while it is still empty.
		AppState.checkResponse(response);
		if (!response.error.equals(""))
		{
			return null;
		}
		parseResults();
		return null;
	}

	@Override
	protected Void doInBackground(Void... args)
	{
		return requestSearch(args);
	}

	@Override
	protected void onPostExecute(Void result)
	{
		showResult(result);
	}

	@Override
	protected void onProgressUpdate(Void... progress)
	{
		updateProgress(progress);
	}
}
