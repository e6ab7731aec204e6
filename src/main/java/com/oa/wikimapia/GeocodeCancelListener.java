/*
 * When the search spinner is dismissed, cancels its geocoding task and lets it interrupt the
 * running background thread.
 */
package com.oa.wikimapia;

import android.content.DialogInterface;

class GeocodeCancelListener implements DialogInterface.OnCancelListener
{

	final GeocodeTask task;

	GeocodeCancelListener(GeocodeTask task)
	{
		this.task = task;
	}

	@Override
	public void onCancel(DialogInterface dialogInterface)
	{
		this.task.cancel(true);
	}

}
