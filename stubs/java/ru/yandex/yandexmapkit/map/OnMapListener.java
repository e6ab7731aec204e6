// Plain stand-in for Yandex MapKit's OnMapListener (that library is served by no registry).
package ru.yandex.yandexmapkit.map;

/** Listener for map events. */
public interface OnMapListener
{
	void onMapActionEvent(MapEvent event);
}
