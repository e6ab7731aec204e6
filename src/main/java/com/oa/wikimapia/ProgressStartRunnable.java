/*
 * Turns on the activity's indeterminate progress spinner when a load task starts.
 */
package com.oa.wikimapia;

	class ProgressStartRunnable implements Runnable {
		final PlaceLoadTask task;

		ProgressStartRunnable(PlaceLoadTask task) {
			this.task = task;
		}

		public void run() {
			task.activity.setProgressBarIndeterminateVisibility(true);
		}
	}
