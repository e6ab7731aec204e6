// Plain stand-in for Yandex MapKit's Overlay (that library is served by no registry).
package ru.yandex.yandexmapkit.overlay;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

/**
 * A layer of items over the map. The map draws overlays in ascending priority (the items of
 * prepareDraw, through the OverlayIRender when one is set) and offers touches highest first.
 */
public class Overlay implements Comparable
{
	private static final Comparator<OverlayItem> BY_PRIORITY = new Comparator<OverlayItem>()
	{
		@Override
		public int compare(OverlayItem a, OverlayItem b)
		{
			return a.getPriority() - b.getPriority();
		}
	};

	protected final MapController mapController;
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();
	private final List<OverlayItem> prepareDrawList = new ArrayList<OverlayItem>();
	private OverlayIRender irender;
	private byte priority;

	public Overlay(MapController mapController)
	{
		this.mapController = mapController;
	}

	public void setIRender(OverlayIRender irender)
	{
		this.irender = irender;
	}

	public OverlayIRender getIRender()
	{
		return irender;
	}

	public void addOverlayItem(OverlayItem item)
	{
		items.add(item);
	}

	public void clearOverlayItems()
	{
		items.clear();
	}

	public List getOverlayItems()
	{
		return items;
	}

	public byte getPriority()
	{
		return priority;
	}

	public void setPriority(byte priority)
	{
		this.priority = priority;
	}

	/** Fills the prepare-draw list with the items sorted by priority and returns it. */
	public List prepareDraw()
	{
		prepareDrawList.clear();
		prepareDrawList.addAll(items);
		Collections.sort(prepareDrawList, BY_PRIORITY);
		return prepareDrawList;
	}

	public List getPrepareDrawList()
	{
		return prepareDrawList;
	}

	/** Returns true when the overlay consumed the touch; this base takes none. */
	public boolean onTouchEvent(MotionEvent event)
	{
		return false;
	}

	@Override
	public int compareTo(Object other)
	{
		return priority - ((Overlay) other).priority;
	}
}
