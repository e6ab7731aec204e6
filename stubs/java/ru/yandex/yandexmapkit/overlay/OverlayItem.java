// Plain stand-in for Yandex MapKit's OverlayItem (that library is served by no registry).
package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/** A drawable at a point of the map, optionally with a balloon. */
public class OverlayItem
{
	private GeoPoint geoPoint;
	private Drawable drawable;
	private byte priority;
	private int offsetY;
	private BalloonItem balloonItem;

	public OverlayItem(GeoPoint geoPoint, Drawable drawable)
	{
		this.geoPoint = geoPoint;
		this.drawable = drawable;
	}

	public GeoPoint getGeoPoint()
	{
		return geoPoint;
	}

	public void setGeoPoint(GeoPoint geoPoint)
	{
		this.geoPoint = geoPoint;
	}

	public Drawable getDrawable()
	{
		return drawable;
	}

	public byte getPriority()
	{
		return priority;
	}

	public void setPriority(byte priority)
	{
		this.priority = priority;
	}

	/** Pixels the drawable is raised above its point. */
	public int getOffsetY()
	{
		return offsetY;
	}

	public void setOffsetY(int offsetY)
	{
		this.offsetY = offsetY;
	}

	public BalloonItem getBalloonItem()
	{
		return balloonItem;
	}

	public void setBalloonItem(BalloonItem balloonItem)
	{
		this.balloonItem = balloonItem;
	}
}
