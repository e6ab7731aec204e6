/*
 * Geocodes a text query for the visible map area and places each hit on the map as a marker. The
 * constructor immediately shows a cancelable spinner, so the task must be created on the UI
 * thread. doInBackground runs geocode, which builds the request from the device locale, the view
 * center and the view span, and stores the raw reply. onPostExecute runs showResult, which closes
 * the spinner and either shows the error or parses name and position pairs into PlaceMarker
 * objects handed to mapWrapper.setItems. Cancelling the spinner cancels the task, and AsyncTask
 * then skips onPostExecute.
 */
package com.oa.wikimapia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class GeocodeTask extends AsyncTask<Void, Void, Void>
{
	String query;
	Context context;
	GeoPoint corner1;
	GeoPoint corner2;
	GeoPoint center;
	ResponseData responseText;
	/**
	 * Hold the most recently parsed coordinate strings; each loop pass overwrites them.
	 */
	String latText;
	String lonText;
	ArrayList<PlaceMarker> places = new ArrayList<PlaceMarker>();

	ProgressDialog progressDialog;

	GeocodeTask(String query, GeoPoint corner1, GeoPoint corner2, GeoPoint center)
	{
		this.query = query;
		context = AppState.mainActivity.getApplicationContext();
		this.corner1 = corner1;
		this.corner2 = corner2;
		this.center = center;

		progressDialog = new ProgressDialog(AppState.mainActivity);
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(AppState.mainActivity.getString(R.string.search));
		progressDialog.setOnCancelListener(new GeocodeCancelListener(this));
		progressDialog.show();
	}

	protected void updateProgress(Void... progress)
	{
	}
	
	protected void showResult(Void result)
	{
		progressDialog.cancel();
		if (!responseText.error.equals(""))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(AppState.mainActivity);
			builder.setTitle("");
			builder.setMessage(responseText.error);
			builder.setCancelable(false);
			builder.setPositiveButton("ok", null);
			builder.show();
			return;
		}

		// Picks name and "lon lat" position pairs out of the geocoder's JSON by plain text search
		while (true)
		{
			String title;
			// Each pass cuts the consumed prefix off the text, so the next search starts after the
			// previous hit, and the loop ends at the first marker that is missing.
			int pos = responseText.text.indexOf("\"name\":");
			if (pos < 0) break;
			// The pattern is 7 characters long, so adding 8 also skips the opening quote of the
			// value.
			responseText.text = responseText.text.substring(pos + 8);
			pos = responseText.text.indexOf("\",");
			if (pos < 0) break;
			title = responseText.text.substring(0, pos);
			responseText.text = responseText.text.substring(pos + 2);
			pos = responseText.text.indexOf("\"pos\":\"");
			if (pos < 0) break;
			responseText.text = responseText.text.substring(pos + 7);
			// The position value is "lon lat", so the text before the space is the longitude.
			pos = responseText.text.indexOf(" ");
			if (pos < 0) break;
			lonText = responseText.text.substring(0, pos);
			responseText.text = responseText.text.substring(pos + 1);
			pos = responseText.text.indexOf("\"");
			if (pos < 0) break;
			latText = responseText.text.substring(0, pos);
			PlaceMarker place = new PlaceMarker();
			place.latitude = Double.valueOf(latText);
			place.longitude = Double.valueOf(lonText);
			place.title = title;
			places.add(place);
		}
		
		// Called even with an empty list, which still clears the markers already on the overlay.
		AppState.mainActivity.mapWrapper.setItems(places);
	}

	protected Void geocode(Void... args)
	{
		Locale locale = context.getResources().getConfiguration().locale;
		String lang = locale.getLanguage();
		String country = locale.getCountry();
		lang = lang.toLowerCase(Locale.US);
		country = country.toLowerCase(Locale.US);
		String language;
		// Only these locales get their own geocoder language; for example uk_UA gives uk-UA and
		// en_BR gives en-BR, while en_GB or any other locale falls back to en-US.
		if (lang.equals("ru")) language = "ru-RU";
		else if (lang.equals("uk")) language = "uk-UA";
		else if (lang.equals("be")) language = "be-BY";
		else if (lang.equals("en") && country.equals("br")) language = "en-BR";
		else if (lang.equals("tr")) language = "tr-TR";
		else language = "en-US";
		double spanLon = corner2.getLon() - corner1.getLon();
		// Wraps across the antimeridian; for corner1 at 170 and corner2 at -170, the result is
		// -340 + 360 = 20 degrees.
		if (spanLon < 0) spanLon += 360;
		double spanLat = corner1.getLat() - corner2.getLat();
		spanLon = Math.abs(spanLon);
		spanLat = Math.abs(spanLat);
		String apiAddress = "";

		try
		{
			String top = "http://geocode-maps.yandex.ru/1.x/?";
			top += "geocode=" + URLEncoder.encode(query, "utf-8");
			top += "&format=json";
			top += "&lang=" + URLEncoder.encode(language, "utf-8");
			// The geocoder takes the center and span as longitude first, then latitude.
			top += "&ll=" + String.valueOf(center.getLon()) + "," + String.valueOf(center.getLat());
			top += "&spn=" + String.valueOf(spanLon) + "," + String.valueOf(spanLat);
			apiAddress = top;
	    }
	    catch (UnsupportedEncodingException e)
	    {
	        e.printStackTrace();
	    }
	    
		responseText = PlaceLoadTask.httpRequest(context, apiAddress, "", "", "text", false);
		// When cancelled, the result is ignored because onPostExecute is not called.
		if (isCancelled()) return null;
		return null;
	}

	@Override
	protected Void doInBackground(Void... args)
	{
		return geocode(args);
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
