package com.oa.wikimapia;

/**
 * Thrown to end a download or a parse early; the message says why.
 */
public class DownloadStoppedException extends Exception {
	public DownloadStoppedException(String message) {
		super(message);
	}
}
