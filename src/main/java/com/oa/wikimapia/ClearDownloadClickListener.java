/*
 * Dialog button handler that deletes every row of the taborteddownl table, since a null where
 * clause matches all rows, and then calls startDownload with true.
 */
package com.oa.wikimapia;

import android.content.DialogInterface;

class ClearDownloadClickListener implements DialogInterface.OnClickListener
{

	final TwoProgressDialogNew dialog;

	ClearDownloadClickListener(TwoProgressDialogNew dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int which)
	{
		AppState.mainActivity.database.delete("taborteddownl", null, null);
		dialog.startDownload(true);
	}

}
