/*
 * Opens places.db in the app's external files folder at schema version 1 and, when the file is
 * new, creates the tables for places, descriptions, a saved location and the one resumable
 * download row.
 */
package com.oa.wikimapia;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the places database in the storage directory and creates its tables.
 */
public class DbHelper extends SQLiteOpenHelper
{
	public DbHelper(Context context)
	{
		// getStorageDirectory reads AppState.mainActivity, so that field must be set before this
		// constructor runs.
		super(context, AppState.getStorageDirectory() + "/places.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("create table tobject (id integer primary key, name text, url text, north real, south real, east real, west real, eastp real, westp real, square real, points blob)");
		db.execSQL("create table tdescr (id integer primary key, descr text)");
		db.execSQL("create table tlocation (id integer primary key, lat real, lon real, zoom real)");
		// The level column holds DownloadState.total, as AppState.loadDownloadState reads it.
		db.execSQL("create table taborteddownl (id integer primary key, level integer, current integer, http_time integer, parse_time integer, save_time integer, "
				+ "lat1 real, lon1 real, lat2 real, lon2 real, step integer, finished text, message text, emptyblocks blob)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
