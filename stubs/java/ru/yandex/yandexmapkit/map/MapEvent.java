// Plain stand-in for Yandex MapKit's MapEvent (that library is served by no registry).
package ru.yandex.yandexmapkit.map;

/** An event of the map, told to its OnMapListeners. */
public class MapEvent
{
	private final int msg;

	public MapEvent(int msg)
	{
		this.msg = msg;
	}

	public int getMsg()
	{
		return msg;
	}
}
