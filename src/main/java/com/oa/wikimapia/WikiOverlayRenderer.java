/*
 * Overlay renderer that forwards every draw call to the main activity's overlay renderer. Each
 * call draws the whole overlay whatever item is passed, and the constructor ignores all its
 * arguments.
 */
package com.oa.wikimapia;

import android.graphics.Canvas;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayIRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;

public class WikiOverlayRenderer extends OverlayIRender {
	public WikiOverlayRenderer(Overlay overlay, MapView mapView,
			MapController mapController, MainActivity ma) {
	}

	@Override
	public void draw(Canvas canvas, OverlayItem overlayItem) {
		AppState.mainActivity.overlayRenderer.drawOverlay(canvas);
	}
}
