package com.oa.wikimapia;

import java.util.ArrayList;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * The map calls that the overlay, search and download code make, for either map kind.
 * getZoom and getMinZoom give the map view's width and height in pixels.
 */
public interface MapWrapper
{
	GeoPoint toGeoPoint(float x, float y);

	ScreenPoint toScreenPoint(double lat, double lon);

	void redraw();

	void moveTo(double lat, double lon, float zoom, boolean smooth);

	void setItems(ArrayList items);

	void clearOverlays();

	float getCenterX();

	float getCenterY();

	int getZoom();

	void setCenter(double lat, double lon);

	int getMinZoom();

	float getZoomScale();

	GeoPoint getCenter();
}
