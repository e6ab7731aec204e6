// Plain stand-in for Google Analytics v3's GoogleAnalytics (that library is served by no registry).
package com.google.analytics.tracking.android;

import android.content.Context;

/** Holds the analytics Logger; nothing is sent. */
public class GoogleAnalytics
{
	private static GoogleAnalytics instance;
	private final Logger logger = new Logger();

	private GoogleAnalytics()
	{
	}

	public static synchronized GoogleAnalytics getInstance(Context context)
	{
		if (instance == null) instance = new GoogleAnalytics();
		return instance;
	}

	public Logger getLogger()
	{
		return logger;
	}
}
