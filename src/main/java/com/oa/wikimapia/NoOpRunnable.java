/*
 * Runnable whose run does nothing; the stored activity is never read.
 */
package com.oa.wikimapia;

class NoOpRunnable implements Runnable {
	final MainActivity activity;
	NoOpRunnable(MainActivity activity) {
		this.activity = activity;
	}
	public void run() {

	}
}
