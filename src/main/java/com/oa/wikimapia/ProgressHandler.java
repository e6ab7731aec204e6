/*
 * Refreshes the download progress screen whenever the service posts a message. It reads the
 * service's public fields instead of the message contents, so the service must already be
 * connected. Once AppState.showDownloadDialog returns true, it sets finished, which makes every
 * later message a no-op, and closes the screen.
 */
package com.oa.wikimapia;

import android.os.Handler;
import android.os.Message;

class ProgressHandler extends Handler
{
	final TwoProgressDialogNew dialog;

	ProgressHandler(TwoProgressDialogNew dialog)
	{
		super();
		this.dialog = dialog;
	}

	@Override
	public void handleMessage(Message msg)
	{
		if (dialog.finished) return;

		if (!AppState.showDownloadDialog(AppState.mainActivity, dialog.service.state))
		{

			// Title reads caption, step, current stage, "from" and stage count; for stage 2 of 3
			// it shows the download caption followed by "step 2 from 3".
			TwoProgressDialogNew.instance.setTitle(dialog.getString(R.string.download_caption) + ". " + dialog.getString(R.string.step) + " " + String.valueOf(dialog.service.stage) + " " + dialog.getString(R.string.from) + " " + String.valueOf(dialog.service.stageCount));
			// Stage 1 tracks level out of levelCount with every row visible. Stages 2 and 3 hide
			// rows 2 and 3 and track stepDone out of stepItems, with different labels. Any other
			// stage leaves the bars untouched.
			if (dialog.service.stage == 1)
			{
				TwoProgressDialogNew.instance.updateProgress(dialog.service.level);
				TwoProgressDialogNew.instance.setProgressMax(dialog.service.levelCount);
				TwoProgressDialogNew.instance.setProgressText(TwoProgressDialogNew.instance.getString(R.string.level));
			}
			else if (dialog.service.stage == 2)
			{
				TwoProgressDialogNew.instance.setRow2Visible(false);
				TwoProgressDialogNew.instance.setRow3Visible(false);

				TwoProgressDialogNew.instance.updateProgress(dialog.service.stepDone);
				TwoProgressDialogNew.instance.setProgressMax(dialog.service.stepItems);
				TwoProgressDialogNew.instance.setProgressText(TwoProgressDialogNew.instance.getString(R.string.download_text));
			}
			else if (dialog.service.stage == 3)
			{
				TwoProgressDialogNew.instance.setRow2Visible(false);
				TwoProgressDialogNew.instance.setRow3Visible(false);

				TwoProgressDialogNew.instance.updateProgress(dialog.service.stepDone);
				TwoProgressDialogNew.instance.setProgressMax(dialog.service.stepItems);
				TwoProgressDialogNew.instance.setProgressText(TwoProgressDialogNew.instance.getString(R.string.download_image));
			}
		}
		else
		{
			dialog.finished = true;
			TwoProgressDialogNew.instance.finish();
		}
	}
}
