// Plain stand-in for Yandex MapKit's OverlayIRender (that library is served by no registry).
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;

/** Draws the items of an overlay in place of their drawables; this base draws nothing. */
public class OverlayIRender
{
	public OverlayIRender()
	{
	}

	public void draw(Canvas canvas, OverlayItem item)
	{
	}
}
