/*
 * Implements the app's MapWrapper interface on top of the map kit, routing every call through the
 * main activity's map controller, view and overlay. On screens of 240 dpi or more, zooms passed to
 * moveTo are lowered by one and getZoomScale raises the controller's zoom by one. As a result,
 * callers see the same zoom numbers on every density. setItems replaces the overlay's markers,
 * each with a titled balloon, and pans to the first one. clearOverlays, getCenterX and getCenterY
 * do no work.
 */
package com.oa.wikimapia;

import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.util.ArrayList;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class YandexMapAdapter implements MapWrapper
{
	/**
	 * Either 0 or 1; it is set once in the constructor from the screen density.
	 */
	int densityOffset = 0;

	public YandexMapAdapter()
	{
		DisplayMetrics metrics = AppState.mainActivity.appContext.getResources().getDisplayMetrics();
		if (metrics.densityDpi >= 240) densityOffset = 1;
	}

	@Override
	public GeoPoint toGeoPoint(float x, float y)
	{
		return AppState.mainActivity.mapController.getGeoPoint(new ScreenPoint(x, y));
	}
	
	@Override
	public ScreenPoint toScreenPoint(double lat, double lon)
	{
		return AppState.mainActivity.mapController.getScreenPoint(new GeoPoint(lat, lon));
	}
	
	@Override
	public void redraw()
	{
		AppState.mainActivity.mapController.notifyRepaint();
	}

	@Override
	public void moveTo(double lat, double lon, float zoom, boolean smooth)
	{
		zoom -= densityOffset;
		// A negative result becomes 1, not 0; for example, zoom 0.5 at high density gives -0.5 and
		// then 1.
		if (zoom < 0) zoom = 1;
		if (smooth) AppState.mainActivity.mapController.setPositionAnimationTo(new GeoPoint(lat, lon), zoom);
		else AppState.mainActivity.mapController.setPositionNoAnimationTo(new GeoPoint(lat, lon), zoom);
	}
	
	@Override
	public void setItems(ArrayList<PlaceMarker> items)
	{
		int i;
		
		Drawable m = AppState.mainActivity.getResources().getDrawable(R.drawable.placemark);
		AppState.mainActivity.yandexOverlay.clearOverlayItems();
		for (i = 0; i < items.size(); i++)
		{
			GeoPoint geoFirst = new GeoPoint(items.get(i).latitude, items.get(i).longitude);
		
			OverlayItem o1 = new OverlayItem(geoFirst, m);
			o1.setPriority((byte)10);
			// Shifts the marker vertically by half the drawable's width.
			o1.setOffsetY(m.getIntrinsicWidth() / 2);

			BalloonItem b = new BalloonItem(AppState.mainActivity.appContext, geoFirst);
			b.setText(items.get(i).title);
			o1.setBalloonItem(b);

			AppState.mainActivity.yandexOverlay.addOverlayItem(o1);
			// Only the first item pans the map and opens its balloon; an empty list just clears
			// the overlay.
			if (i == 0)
			{
				AppState.mainActivity.mapController.setPositionAnimationTo(o1.getGeoPoint());
				AppState.mainActivity.mapController.showBalloon(o1.getBalloonItem());
			}
		}
	}
	
	@Override
	public void clearOverlays()
	{
		;
	}

	@Override
	public float getCenterX()
	{
		return(0);
	}

	@Override
	public float getCenterY()
	{
		return(0);
	}
	
	@Override
	public int getWidth()
	{
		return(AppState.mainActivity.yandexMapView.getWidth());
	}

	@Override
	public void setCenter(double lat, double lon)
	{
		AppState.mainActivity.mapController.setPositionNoAnimationTo(new GeoPoint(lat, lon));
	}
	
	@Override
	public int getHeight()
	{
		return(AppState.mainActivity.yandexMapView.getHeight());
	}
	
	@Override
	public float getZoomScale()
	{
		// Adds back the offset subtracted in moveTo, so moveTo with 15 followed by this call gives
		// 15 at any density.
		return(AppState.mainActivity.mapController.getZoomCurrent() + densityOffset);
	}
	
	@Override
	public GeoPoint getMyLocation()
	{
		MyLocationItem me = AppState.mainActivity.overlayManager.getMyLocation().getMyLocationItem();
		// Null when the location overlay has no current fix item.
		if (me == null) return(null);
		return(me.getGeoPoint());
	}
}
