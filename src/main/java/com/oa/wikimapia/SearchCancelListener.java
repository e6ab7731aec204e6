/*
 * When the search spinner is dismissed, cancels the place search task and interrupts its running
 * background thread.
 */
package com.oa.wikimapia;

import android.content.DialogInterface;

class SearchCancelListener implements DialogInterface.OnCancelListener
{

	final PlaceSearchTask task;

	SearchCancelListener(PlaceSearchTask task)
	{
		this.task = task;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface)
	{
		this.task.cancel(true);
	}

}
