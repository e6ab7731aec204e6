package com.oa.wikimapia;

import android.os.Binder;

/**
 * Binder that hands the bound DownloadServiceNew to its client.
 */
class ServiceBinder extends Binder {
	/**
	 * Set once here; every client bound through this binder gets this same instance.
	 */
	final DownloadServiceNew service;

	ServiceBinder(DownloadServiceNew service) {
		this.service = service;
	}

	DownloadServiceNew getService() {
		return service;
	}
}
