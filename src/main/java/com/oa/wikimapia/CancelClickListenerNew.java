/*
 * Cancel button handler that sets stopRequested on the shared download service, if one exists, and
 * then closes the progress screen through its static instance.
 */
package com.oa.wikimapia;

import android.view.View;

class CancelClickListenerNew implements View.OnClickListener
{

	final TwoProgressDialogNew dialog;

	CancelClickListenerNew(TwoProgressDialogNew dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view)
	{
		if (AppState.downloadService != null) AppState.downloadService.stopRequested = true;
		TwoProgressDialogNew.instance.finish();
	}

}
