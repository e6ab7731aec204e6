package com.oa.wikimapia;

import android.os.Handler;
import android.os.Message;

/**
 * Handles messages sent to DownloadService; message 5 registers a client messenger.
 */
class IncomingHandler extends Handler {
	final DownloadService service;

	IncomingHandler(DownloadService service) {
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		// Every registration adds a new entry, even for a messenger already registered.
		if (msg.what == 5)
			service.clients.add(msg.replyTo);
		else
			super.handleMessage(msg);
	}
}
