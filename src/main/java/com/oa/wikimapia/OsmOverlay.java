package com.oa.wikimapia;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Puts the object outlines (ObjectOverlayRenderer) on the osmdroid map and passes taps to it.
 */
public class OsmOverlay extends Overlay
{
	public OsmOverlay(Context context)
	{
		super(context);
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		// Skipping the shadow pass draws the outlines once per frame.
		if (!shadow) AppState.mainActivity.overlayRenderer.drawOverlay(canvas);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView)
	{
		// Touch coordinates match the projection pixels that ObjectOverlayRenderer uses.
		AppState.mainActivity.overlayRenderer.selectObjectAt(e.getX(), e.getY());
		// Consumes the tap so overlays below do not get it.
		return(true);
	}
}
