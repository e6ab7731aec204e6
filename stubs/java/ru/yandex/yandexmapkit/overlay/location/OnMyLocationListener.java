// Plain stand-in for Yandex MapKit's OnMyLocationListener (that library is served by no registry).
package ru.yandex.yandexmapkit.overlay.location;

/** Told of each new location fix. */
public interface OnMyLocationListener
{
	void onMyLocationChange(MyLocationItem item);
}
