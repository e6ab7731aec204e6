// Plain stand-in for Yandex MapKit's ScreenPoint (that library is served by no registry).
package ru.yandex.yandexmapkit.utils;

/** A point on the map view in pixels, (0,0) being its top-left corner. */
public class ScreenPoint
{
	private float x;
	private float y;

	public ScreenPoint(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	public float getX()
	{
		return x;
	}

	public float getY()
	{
		return y;
	}

	public void setX(float x)
	{
		this.x = x;
	}

	public void setY(float y)
	{
		this.y = y;
	}
}
