/*
 * On a location update it sets the item's priority to zero, then removes the activity's
 * locationListener from the my-location overlay.
 */
package com.oa.wikimapia;

import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.overlay.location.OnMyLocationListener;

class MyLocationListener implements OnMyLocationListener {
	final MainActivity activity;

	public MyLocationListener(MainActivity activity) {
		this.activity = activity;
	}

	public void onMyLocationChange(MyLocationItem item) {
		item.setPriority((byte) 0);
		activity.overlayManager.getMyLocation().removeMyLocationListener(activity.locationListener);
	}
}
