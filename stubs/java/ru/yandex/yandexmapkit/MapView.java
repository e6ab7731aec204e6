// Plain stand-in for Yandex MapKit's MapView (that library is served by no registry).
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayIRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * The map view: paints the current layer's plain colour (no tiles), then the overlays in
 * ascending priority and the shown balloon. Touches go to the overlays, highest priority first;
 * a drag none of them takes pans the map.
 */
public class MapView extends View
{
	private final MapController mapController;
	private final Paint boxPaint = new Paint();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;
	private boolean zoomButtons;
	private float lastX;
	private float lastY;

	public MapView(Context context)
	{
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		textPaint.setTextSize(14 * density);
		mapController = new MapController(this);
	}

	public MapController getMapController()
	{
		return mapController;
	}

	public void showZoomButtons(boolean show)
	{
		zoomButtons = show;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(mapController.currentLayer.color);
		for (Overlay overlay : mapController.getOverlayManager().getOverlays())
		{
			OverlayIRender irender = overlay.getIRender();
			for (Object o : overlay.prepareDraw())
			{
				if (irender != null) irender.draw(canvas, (OverlayItem) o);
				else drawItem(canvas, (OverlayItem) o);
			}
		}
		if (mapController.balloon != null) drawBalloon(canvas, mapController.balloon);
	}

	private void drawItem(Canvas canvas, OverlayItem item)
	{
		Drawable d = item.getDrawable();
		if (d == null) return;
		ScreenPoint p = mapController.getScreenPoint(item.getGeoPoint());
		int w = Math.max(d.getIntrinsicWidth(), 0);
		int h = Math.max(d.getIntrinsicHeight(), 0);
		int left = (int) p.getX() - w / 2;
		int top = (int) p.getY() - item.getOffsetY() - h / 2;
		d.setBounds(left, top, left + w, top + h);
		d.draw(canvas);
	}

	/** A plain box with the balloon's text, just above its point. */
	private void drawBalloon(Canvas canvas, BalloonItem balloon)
	{
		String text = String.valueOf(balloon.getText());
		ScreenPoint p = mapController.getScreenPoint(balloon.getGeoPoint());
		float pad = 6 * density;
		float w = textPaint.measureText(text) + 2 * pad;
		float h = textPaint.getTextSize() + 2 * pad;
		RectF box = new RectF(p.getX() - w / 2, p.getY() - 32 * density - h, p.getX() + w / 2, p.getY() - 32 * density);
		boxPaint.setStyle(Paint.Style.FILL);
		boxPaint.setColor(Color.WHITE);
		canvas.drawRect(box, boxPaint);
		boxPaint.setStyle(Paint.Style.STROKE);
		boxPaint.setColor(Color.DKGRAY);
		canvas.drawRect(box, boxPaint);
		canvas.drawText(text, box.left + pad, box.bottom - pad - textPaint.descent(), textPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		List<Overlay> overlays = mapController.getOverlayManager().getOverlays();
		boolean taken = false;
		for (int i = overlays.size() - 1; i >= 0 && !taken; i--) taken = overlays.get(i).onTouchEvent(event);
		if (!taken && event.getActionMasked() == MotionEvent.ACTION_MOVE)
		{
			mapController.scrollBy(event.getX() - lastX, event.getY() - lastY);
		}
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// A rebuilt map makes a new view; this one stops asking for locations
		mapController.getOverlayManager().getMyLocation().setEnabled(false);
		super.onDetachedFromWindow();
	}
}
