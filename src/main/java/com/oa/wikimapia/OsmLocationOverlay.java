package com.oa.wikimapia;

import android.content.Context;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MyLocationOverlay;

/**
 * The device's location on the osmdroid map.
 */
public class OsmLocationOverlay extends MyLocationOverlay
{
	public OsmLocationOverlay(Context context, MapView mapView, ResourceProxy resourceProxy)
	{
		super(context, mapView, resourceProxy);
	}

	/**
	 * The constructor set up the rest; this only turns on the accuracy circle.
	 */
	public void initOverlay()
	{
		// Must be called once after construction.
		setDrawAccuracyEnabled(true);
	}

	/**
	 * Whether the map follows the location.
	 */
	public void setTracking(boolean tracking)
	{
		// Only controls whether the map follows the location.
		if (tracking) enableFollowLocation();
		else disableFollowLocation();
	}
}
