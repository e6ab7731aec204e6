// Plain stand-in for Yandex MapKit's GeoPoint (that library is served by no registry).
package ru.yandex.yandexmapkit.utils;

/** A latitude and longitude in degrees. */
public class GeoPoint
{
	private double lat;
	private double lon;

	public GeoPoint(double lat, double lon)
	{
		this.lat = lat;
		this.lon = lon;
	}

	public double getLat()
	{
		return lat;
	}

	public double getLon()
	{
		return lon;
	}

	public void setLat(double lat)
	{
		this.lat = lat;
	}

	public void setLon(double lon)
	{
		this.lon = lon;
	}

	@Override
	public String toString()
	{
		return lat + "," + lon;
	}
}
