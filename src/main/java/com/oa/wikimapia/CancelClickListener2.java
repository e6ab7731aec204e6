/*
 * Cancel button handler that sets the bound service's cancelled flag and closes the progress
 * screen through its static instance.
 */
package com.oa.wikimapia;

import android.view.View;

class CancelClickListener2 implements View.OnClickListener
{

	final TwoProgressDialogNew dialog;

	CancelClickListener2(TwoProgressDialogNew dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view)
	{
		dialog.service.cancelled = true;
		TwoProgressDialogNew.instance.finish();
	}

}
