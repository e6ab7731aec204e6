/*
 * Map gesture callback: a confirmed single tap, one not followed by a second tap, asks the
 * renderer to select the object at those screen pixels and consumes the event.
 */
package com.oa.wikimapia;

import android.view.GestureDetector;
import android.view.MotionEvent;

class TapGestureListener extends GestureDetector.SimpleOnGestureListener
{

	final MapTouchOverlay overlay;

	TapGestureListener(MapTouchOverlay overlay)
	{
		super();
		this.overlay = overlay;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		AppState.mainActivity.overlayRenderer.selectObjectAt(e.getX(), e.getY());
		return true;
	}
}
