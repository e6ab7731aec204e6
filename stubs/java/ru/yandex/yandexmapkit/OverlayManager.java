// Plain stand-in for Yandex MapKit's OverlayManager (that library is served by no registry).
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

/** The overlays of one map, the my-location overlay among them. */
public class OverlayManager
{
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MyLocationOverlay myLocation;

	OverlayManager(MapController mapController)
	{
		myLocation = new MyLocationOverlay(mapController);
		overlays.add(myLocation);
	}

	public void addOverlay(Overlay overlay)
	{
		overlays.add(overlay);
	}

	/** The overlays in ascending priority (the drawing order). */
	public List<Overlay> getOverlays()
	{
		List<Overlay> list = new ArrayList<Overlay>(overlays);
		Collections.sort(list, new Comparator<Overlay>()
		{
			@Override
			public int compare(Overlay a, Overlay b)
			{
				return a.getPriority() - b.getPriority();
			}
		});
		return list;
	}

	public MyLocationOverlay getMyLocation()
	{
		return myLocation;
	}
}
