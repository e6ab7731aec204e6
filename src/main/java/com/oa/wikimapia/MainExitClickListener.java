/*
 * Dialog button listener that exits the app: it saves the map location, then kills its own
 * process.
 */
package com.oa.wikimapia;

import android.content.DialogInterface;

class MainExitClickListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	MainExitClickListener(MainActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		// Must run before killProcess, since nothing after that call executes.
		activity.saveLocation();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
