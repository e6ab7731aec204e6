package com.oa.wikimapia;

/**
 * Closes the progress dialog when the download service stops and reports the result (finished or
 * error; a cancel shows nothing); runs on the UI thread.
 */
class FinishTask implements Runnable {
	final DownloadServiceNew service;

	FinishTask(DownloadServiceNew service) {
		this.service = service;
	}

	public void run() {
		if (TwoProgressDialogNew.instance != null)
			TwoProgressDialogNew.instance.onServiceStopped();

		// The final state is read from the database, where the service saved it. A cancelled
		// download has no message, so no dialog opens.
		DownloadState state = new DownloadState();
		AppState.loadDownloadState(state);
		AppState.showDownloadDialog(AppState.mainActivity, state);
	}
}
