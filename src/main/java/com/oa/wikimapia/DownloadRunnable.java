/*
 * Runs on a worker thread and calls startDownload on whichever of the two service kinds it was
 * built with; each constructor leaves the other field null.
 */
package com.oa.wikimapia;

/**
 * Worker thread body that runs a download service's download.
 */
class DownloadRunnable implements Runnable {
	final DownloadServiceNew service;
	final DownloadService oldService;

	DownloadRunnable(DownloadServiceNew service) {
		this.service = service;
		this.oldService = null;
	}

	DownloadRunnable(DownloadService service) {
		this.service = null;
		this.oldService = service;
	}

	public void run() {
		if (service != null)
			service.startDownload();
		else
			oldService.startDownload();
	}
}
