/*
 * Turns off the task's progress spinner and shows any non-empty response error as a short toast.
 */
package com.oa.wikimapia;

import android.widget.Toast;

class ProgressStopRunnable implements Runnable {
	final PlaceLoadTask task;

	ProgressStopRunnable(PlaceLoadTask task) {
		this.task = task;
	}

	public void run() {
		task.activity.setProgressBarIndeterminateVisibility(false);
		if (!task.response.error.equals("")) Toast.makeText(task.context, task.response.error, Toast.LENGTH_SHORT).show();
	}
}
