// Plain stand-in for Yandex MapKit's MyLocationItem (that library is served by no registry).
package ru.yandex.yandexmapkit.overlay.location;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/** The item at the device's last location fix. */
public class MyLocationItem extends OverlayItem
{
	public MyLocationItem(GeoPoint geoPoint, Drawable drawable)
	{
		super(geoPoint, drawable);
	}
}
