/*
 * Dialog button handler that calls startDownload with false and, unlike the clear-download
 * handlers, deletes no rows first.
 */
package com.oa.wikimapia;

import android.content.DialogInterface;

class NegativeClickListenerNew implements DialogInterface.OnClickListener
{

	final TwoProgressDialogNew dialog;

	NegativeClickListenerNew(TwoProgressDialogNew dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which)
	{
		dialog.startDownload(false);
	}

}
