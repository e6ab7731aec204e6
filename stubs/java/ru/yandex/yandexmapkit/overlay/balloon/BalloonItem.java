// Plain stand-in for Yandex MapKit's BalloonItem (that library is served by no registry).
package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;

import ru.yandex.yandexmapkit.utils.GeoPoint;

/** A text balloon at a point, shown by MapController.showBalloon. */
public class BalloonItem
{
	private final GeoPoint geoPoint;
	private CharSequence text = "";

	public BalloonItem(Context context, GeoPoint geoPoint)
	{
		this.geoPoint = geoPoint;
	}

	public void setText(CharSequence text)
	{
		this.text = text;
	}

	public CharSequence getText()
	{
		return text;
	}

	public GeoPoint getGeoPoint()
	{
		return geoPoint;
	}
}
