/*
 * Map overlay that turns touches into taps through a gesture detector and installs
 * WikiOverlayRenderer to draw it. Before each draw it moves its first overlay item to the
 * geographic point under the center of the map view. The antimeridian check keeps that point on
 * the same side as the view's top-left corner.
 */
package com.oa.wikimapia;

import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapTouchOverlay extends Overlay
{
	MapView mapView;
	MapController mapController;
	GestureDetector gestureDetector;

	MainActivity  activity;

	public MapTouchOverlay(MapController mapController, MapView mapView, MainActivity activity)
	{
		super(mapController);
		this.mapView = mapView;
		this.mapController = mapController;
		this.activity = activity;

		setIRender(new WikiOverlayRenderer(this, mapView, mapController, activity));
		TapGestureListener tgl = new TapGestureListener(this);
		gestureDetector = new GestureDetector(AppState.mainActivity.appContext, tgl);
	}

	@Override
	public int compareTo(Object other)
	{
		// Ranks this overlay equal to every other overlay.
		return(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// Every touch goes to the detector, whose listener selects objects on a confirmed single
		// tap.
		return gestureDetector.onTouchEvent(e);
	}

	@Override
	public List prepareDraw()
	{
		ScreenPoint center = new ScreenPoint(mapView.getWidth() / 2, mapView.getHeight() / 2);
		// Integer halves of the view size; the overlay must already hold at least one item for the
		// cast below.
		GeoPoint geoPointCenter = mapController.getGeoPoint(center);
		// At the antimeridian the center may report +180 while the map wraps; flip it to -180
		if (geoPointCenter.getLon() == 180)
		{
			ScreenPoint pt0 = new ScreenPoint(0, 0);
			GeoPoint geoPt0 = mapController.getGeoPoint(pt0);
			// Flipped only when the top-left corner also reports +180.
			if (geoPt0.getLon() == 180) geoPointCenter.setLon(-180);
		}
		((OverlayItem)getOverlayItems().get(0)).setGeoPoint(geoPointCenter);
		// Runs after the first item is moved, so the prepared draw list uses the new position.
		super.prepareDraw();
		return getPrepareDrawList();
	}
}
