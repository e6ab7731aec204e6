/*
 * Dialog click listener with an empty click handler; the stored activity is never read.
 */
package com.oa.wikimapia;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	CancelClickListener(MainActivity activity) {
		this.activity = activity;
	}
	public void onClick(DialogInterface dialog, int which) {
	}
}
