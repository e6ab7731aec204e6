/*
 * Copies the service's step and counters into the open dialog's title, label and bar; a missing or
 * closing dialog is left as it is.
 */
package com.oa.wikimapia;

/**
 * Shows the download service's progress in the open progress dialog; runs on the UI thread.
 */
class ProgressUpdateTask implements Runnable {
	final DownloadServiceNew service;

	ProgressUpdateTask(DownloadServiceNew service) {
		this.service = service;
	}

	public void run() {
		TwoProgressDialogNew dialog = TwoProgressDialogNew.instance;
		if (dialog == null || dialog.isFinishing())
			return;

		DownloadState state = service.state;
		dialog.setTitle(dialog.getString(R.string.download_caption) + ". "
				+ dialog.getString(R.string.step) + " "
				+ String.valueOf(state.step) + dialog.getString(R.string.from)
				+ " " + String.valueOf(service.totalSteps));

		// Steps 2 and 3 count items in state.current, any other step counts blocks in
		// service.currentProgress; for example step 2 with current 40 and total 100 shows the text
		// label at 40 of 100.
		int count;
		if (state.step == 2) {
			dialog.setProgressText(dialog.getString(R.string.download_text));
			count = state.current;
		} else if (state.step == 3) {
			dialog.setProgressText(dialog.getString(R.string.download_image));
			count = state.current;
		} else {
			dialog.setProgressText(dialog.getString(R.string.download_block));
			count = service.currentProgress;
		}
		dialog.setProgressMax(state.total);
		dialog.updateProgress(count);
	}
}
