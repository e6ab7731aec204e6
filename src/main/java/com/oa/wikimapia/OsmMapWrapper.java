package com.oa.wikimapia;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import java.util.ArrayList;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * MapWrapper over the osmdroid map (AppState.mainActivity.osmMapView).
 * In osmdroid 4.3 the projection's pixels and the canvas the overlays draw on both have their
 * origin at the view's top-left corner (MapView.dispatchDraw undoes the scroll), so the screen's
 * top-left is at 0,0 in canvas coordinates.
 */
public class OsmMapWrapper implements MapWrapper
{
	ItemizedIconOverlay<OverlayItem> markerOverlay;

	MapView mapView()
	{
		return(AppState.mainActivity.osmMapView);
	}

	@Override
	public GeoPoint toGeoPoint(float x, float y)
	{
		// Pixel values are cut to whole numbers: 10.7 becomes 10.
		IGeoPoint p = mapView().getProjection().fromPixels((int) x, (int) y);
		return(new GeoPoint(p.getLatitude(), p.getLongitude()));
	}

	@Override
	public ScreenPoint toScreenPoint(double lat, double lon)
	{
		Point p = mapView().getProjection().toPixels(new org.osmdroid.util.GeoPoint(lat, lon), null);
		// The offsets are 0 here (see getCenterX), so this equals the projection's pixels.
		return(new ScreenPoint(p.x + getCenterX(), p.y + getCenterY()));
	}

	@Override
	public void redraw()
	{
		mapView().postInvalidate();
	}

	@Override
	public void moveTo(double lat, double lon, float zoom, boolean smooth)
	{
		// osmdroid takes whole zoom levels: 3.5 becomes 4 and 3.4 becomes 3.
		mapView().getController().setZoom(Math.round(zoom));
		if (smooth) mapView().getController().animateTo(new org.osmdroid.util.GeoPoint(lat, lon));
		else mapView().getController().setCenter(new org.osmdroid.util.GeoPoint(lat, lon));
	}

	/**
	 * Shows the PlaceMarkers as markers with their titles, in place of the previous ones, and
	 * moves to the first.
	 */
	@Override
	public void setItems(ArrayList<PlaceMarker> items)
	{
		MapView view = mapView();
		Drawable m = AppState.mainActivity.getResources().getDrawable(R.drawable.placemark);
		ArrayList<OverlayItem> markers = new ArrayList<OverlayItem>();

		for (int i = 0; i < items.size(); i++)
		{
			PlaceMarker place = items.get(i);
			markers.add(new OverlayItem(place.title, place.title, new org.osmdroid.util.GeoPoint(place.latitude, place.longitude)));
		}

		// The old overlay is removed first; otherwise each call would stack another marker layer.
		if (markerOverlay != null) view.getOverlayManager().remove(markerOverlay);
		markerOverlay = new ItemizedIconOverlay<OverlayItem>(markers, m, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>()
		{
			// A tap on a marker shows its title
			public boolean onItemSingleTapUp(int index, OverlayItem item)
			{
				Toast.makeText(AppState.mainActivity.appContext, item.getTitle(), Toast.LENGTH_LONG).show();
				// true marks the tap as handled.
				return(true);
			}

			public boolean onItemLongPress(int index, OverlayItem item)
			{
				// false leaves long presses to other handlers.
				return(false);
			}
		}, AppState.mainActivity.resourceProxy);
		view.getOverlayManager().add(markerOverlay);

		// An empty list only clears the markers and does not move the map.
		if (markers.size() > 0) view.getController().animateTo(markers.get(0).getPoint());
		// postInvalidate also works when called off the UI thread.
		view.postInvalidate();
	}

	@Override
	public void clearOverlays()
	{
		;
	}

	@Override
	public float getCenterX()
	{
		// The canvas and the projection share a top-left origin, so no centre offset is added.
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
		return(mapView().getWidth());
	}

	@Override
	public void setCenter(double lat, double lon)
	{
		mapView().getController().setCenter(new org.osmdroid.util.GeoPoint(lat, lon));
	}

	@Override
	public int getHeight()
	{
		return(mapView().getHeight());
	}

	@Override
	public float getZoomScale()
	{
		// the level the projection uses, not a pending animation's target
		return(mapView().getZoomLevel(false));
	}

	@Override
	public GeoPoint getMyLocation()
	{
		org.osmdroid.util.GeoPoint me = AppState.mainActivity.osmLocationOverlay.getMyLocation();
		// null until the location overlay has a fix.
		if (me == null) return(null);
		return(new GeoPoint(me.getLatitude(), me.getLongitude()));
	}
}
