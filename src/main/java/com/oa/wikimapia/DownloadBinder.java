package com.oa.wikimapia;

import android.os.Binder;

/**
 * Binder that hands the bound DownloadService to its client.
 */
class DownloadBinder extends Binder {
	final DownloadService service;

	DownloadBinder(DownloadService service) {
		this.service = service;
	}

	/**
	 * Only works within the service's own process.
	 */
	DownloadService getService() {
		return service;
	}
}
