// Plain stand-in for Yandex MapKit's my-location overlay (that library is served by no registry).
package ru.yandex.yandexmapkit.overlay.location;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Shows the device location taken from Android's LocationManager (gps and network providers)
 * and tells its listeners of each fix. getMyLocationItem() is null until the first fix.
 */
public class MyLocationOverlay extends Overlay implements LocationListener
{
	private final List<OnMyLocationListener> listeners = new ArrayList<OnMyLocationListener>();
	private final ShapeDrawable icon = new ShapeDrawable(new OvalShape());
	private MyLocationItem item;
	private boolean enabled;

	public MyLocationOverlay(MapController mapController)
	{
		super(mapController);
		setPriority(Byte.MAX_VALUE);
		icon.getPaint().setColor(Color.BLUE);
		icon.setIntrinsicWidth(16);
		icon.setIntrinsicHeight(16);
	}

	/** Starts (true) or stops (false) asking the LocationManager for fixes. */
	public void setEnabled(boolean on)
	{
		if (on == enabled) return;
		enabled = on;
		Context context = mapController.getMapView().getContext();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) return;
		if (!on)
		{
			lm.removeUpdates(this);
			return;
		}
		List<String> providers = lm.getAllProviders();
		for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
		{
			if (!providers.contains(p)) continue;
			try
			{
				Location last = lm.getLastKnownLocation(p);
				if (last != null && item == null) onLocationChanged(last);
				lm.requestLocationUpdates(p, 1000, 0, this, Looper.getMainLooper());
			}
			catch (SecurityException e)
			{
			}
			catch (IllegalArgumentException e)
			{
			}
		}
	}

	public void addMyLocationListener(OnMyLocationListener listener)
	{
		listeners.add(listener);
	}

	public void removeMyLocationListener(OnMyLocationListener listener)
	{
		listeners.remove(listener);
	}

	public MyLocationItem getMyLocationItem()
	{
		return item;
	}

	@Override
	public void onLocationChanged(Location location)
	{
		GeoPoint p = new GeoPoint(location.getLatitude(), location.getLongitude());
		if (item == null)
		{
			item = new MyLocationItem(p, icon);
			addOverlayItem(item);
		}
		else item.setGeoPoint(p);
		// A copy, since a listener may remove itself when told
		for (OnMyLocationListener l : new ArrayList<OnMyLocationListener>(listeners)) l.onMyLocationChange(item);
		mapController.notifyRepaint();
	}
}
