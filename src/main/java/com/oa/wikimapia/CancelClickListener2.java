package com.oa.wikimapia;

import android.view.View;

class CancelClickListener2 implements View.OnClickListener
{

	final TwoProgressDialog dialog;

	CancelClickListener2(TwoProgressDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view)
	{
		dialog.service.cancelRequested = true;
		TwoProgressDialog.instance.finish();
	}

}
