// Plain stand-in for BugSense's BugSenseHandler (that library is served by no registry).
package com.bugsense.trace;

import android.content.Context;

/** Crash reporting entry point; it does nothing. */
public class BugSenseHandler
{
	public static void initAndStartSession(Context context, String apiKey)
	{
	}
}
