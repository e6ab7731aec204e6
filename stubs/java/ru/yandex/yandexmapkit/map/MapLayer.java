// Plain stand-in for Yandex MapKit's MapLayer (that library is served by no registry).
package ru.yandex.yandexmapkit.map;

/** A map kind: its request name, a readable name and the background colour the stand-in paints. */
public class MapLayer
{
	public String requestName;
	public String name;
	public int color;

	public MapLayer(String requestName, String name, int color)
	{
		this.requestName = requestName;
		this.name = name;
		this.color = color;
	}
}
