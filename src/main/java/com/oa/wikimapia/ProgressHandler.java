package com.oa.wikimapia;

import android.os.Handler;
import android.os.Message;

class ProgressHandler extends Handler
{
	final TwoProgressDialog dialog;

	ProgressHandler(TwoProgressDialog dialog)
	{
		super();
		this.dialog = dialog;
	}

	@Override
	public void handleMessage(Message msg)
	{
		if (dialog.finished) return;

		if (!AppState.showDownloadDialog(AppState.mainActivity, dialog.service.status))
		{

			TwoProgressDialog.instance.setTitle(dialog.getString(R.string.download_caption) + ". " + dialog.getString(R.string.step) + " " + String.valueOf(dialog.service.step) + " " + dialog.getString(R.string.from) + " " + String.valueOf(dialog.service.stepCount));
			if (dialog.service.step == 1)
			{
				TwoProgressDialog.instance.setFirstProgress(dialog.service.levelCurrent);
				TwoProgressDialog.instance.setFirstMax(dialog.service.levelTotal);
				TwoProgressDialog.instance.setFirstLabel(TwoProgressDialog.instance.getString(R.string.level));
				TwoProgressDialog.instance.setSecondProgress(dialog.service.current);
				TwoProgressDialog.instance.setSecondMax(dialog.service.total);
				TwoProgressDialog.instance.setSecondLabel(TwoProgressDialog.instance.getString(R.string.square));
				TwoProgressDialog.instance.setThirdProgress(dialog.service.pagesCurrent);
				TwoProgressDialog.instance.setThirdMax(dialog.service.pagesTotal);
				TwoProgressDialog.instance.setThirdLabel(TwoProgressDialog.instance.getString(R.string.pages));
			}
			else if (dialog.service.step == 2)
			{
				TwoProgressDialog.instance.setSecondVisible(false);
				TwoProgressDialog.instance.setThirdVisible(false);

				TwoProgressDialog.instance.setFirstProgress(dialog.service.current);
				TwoProgressDialog.instance.setFirstMax(dialog.service.total);
				TwoProgressDialog.instance.setFirstLabel(TwoProgressDialog.instance.getString(R.string.download_text));
			}
			else if (dialog.service.step == 3)
			{
				TwoProgressDialog.instance.setSecondVisible(false);
				TwoProgressDialog.instance.setThirdVisible(false);

				TwoProgressDialog.instance.setFirstProgress(dialog.service.current);
				TwoProgressDialog.instance.setFirstMax(dialog.service.total);
				TwoProgressDialog.instance.setFirstLabel(TwoProgressDialog.instance.getString(R.string.download_image));
			}
		}
		else
		{
			dialog.finished = true;
			TwoProgressDialog.instance.finish();
		}
	}
}
