// Plain stand-in for Google Analytics v3's EasyTracker (that library is served by no registry).
// It takes the calls and sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/** The app's tracker; every call is accepted and dropped. */
public class EasyTracker
{
	private static EasyTracker instance;

	private EasyTracker()
	{
	}

	public static synchronized EasyTracker getInstance(Context context)
	{
		if (instance == null) instance = new EasyTracker();
		return instance;
	}

	public void activityStart(Activity activity)
	{
	}

	public void activityStop(Activity activity)
	{
	}

	public void send(Map<String, String> params)
	{
	}
}
