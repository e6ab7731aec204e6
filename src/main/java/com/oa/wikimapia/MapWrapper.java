package com.oa.wikimapia;

import java.util.ArrayList;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * The map calls that the overlay, search and download code make, for either map kind.
 */
public interface MapWrapper
{
	/**
	 * x and y are screen pixels from the map view's top-left corner.
	 */
	GeoPoint toGeoPoint(float x, float y);

	ScreenPoint toScreenPoint(double lat, double lon);

	void redraw();

	void moveTo(double lat, double lon, float zoom, boolean smooth);

	void setItems(ArrayList<PlaceMarker> items);

	void clearOverlays();

	float getCenterX();

	float getCenterY();

	int getWidth();

	void setCenter(double lat, double lon);

	int getHeight();

	float getZoomScale();

	GeoPoint getMyLocation();
}
