/*
 * Fetches an object's page off the UI thread through PlaceLoadTask, cuts it down to the
 * description and stores it in tdescr under the object's id; back on the UI thread it either
 * toasts the error or opens WebActivity with the text.
 */
package com.oa.wikimapia;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Fetches the selected object's page, trims it to the description, keeps it in tdescr and shows
 * it in WebActivity.
 */
public class DescriptionTask extends AsyncTask<Void, Void, Void>
{
	String link;
	int objectId;
	Context context;
	ResponseData response;

	public DescriptionTask(String link)
	{
		this.link = link;
		// The id is read once here, so a selection change while the task runs does not move where
		// the text is stored.
		objectId = AppState.mainActivity.selectedObject.id;
		context = AppState.mainActivity.appContext;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		response = PlaceLoadTask.httpRequest(context, link, "", "", "text", false);
		if (!response.error.equals("")) return null;
		PlaceLoadTask.formatPlaceDescription(response, link);
		if (!response.error.equals("")) return null;

		ContentValues values = new ContentValues();
		values.put("id", objectId);
		values.put("descr", response.text);
		// replace overwrites any earlier description kept for the same id.
		AppState.mainActivity.database.replace("tdescr", null, values);
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		if (!response.error.equals(""))
		{
			Toast.makeText(context, response.error, Toast.LENGTH_LONG).show();
			return;
		}
		Intent i = new Intent(AppState.mainActivity, WebActivity.class);
		Bundle b = new Bundle();
		b.putString("content", response.text);
		i.putExtras(b);
		AppState.mainActivity.startActivity(i);
	}
}
