/*
 * Draws a map overlay of object outlines plus a highlighted, labelled selection on top of the map
 * view. Each drawOverlay call first runs updateViewport to refresh the projection. It reuses a
 * cached full-view bitmap of outlines while that bitmap's bounds, zoom and size still match the
 * view, and otherwise starts an ObjectRenderTask to render a fresh one. It then draws the cache at
 * its geographic offset, paints the highlight and label into a per-frame overlay bitmap, and
 * starts a PlaceLoadTask when the loaded data segment no longer matches the viewport.
 * updateViewport sets the projection fields (leftLon, topMercatorY, lonScale, latScale) that
 * isPointInside and drawLabel read, so it must run before either of them.
 */
package com.oa.wikimapia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import java.util.ArrayList;

import ru.yandex.yandexmapkit.overlay.OverlayIRender;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class ObjectOverlayRenderer extends OverlayIRender {
	
	/**
	 * A new render task is started only when this is null or has finished, so at most one render
	 * runs at a time from this renderer.
	 */
	ObjectRenderTask renderTask = null;
	/**
	 * Same rule as renderTask: a new load starts only when the previous one is null or finished.
	 */
	PlaceLoadTask loadTask = null;
	
	/**
	 * Scratch bitmap for the highlight, label and crosshair; drawOverlay recycles the old one and
	 * allocates a new one on every frame.
	 */
	Bitmap overlayBitmap;
	
	Paint crosshairPaint;
	Paint highlightPaint;
    TextPaint labelPaint;
    Paint labelBackgroundPaint;
    Paint labelBorderPaint;
    
    /**
     * View corners in geographic coordinates; wrapDateline may rewrite topLeft and bottomRight
     * when an edge reports exactly 180.
     */
    GeoPoint topLeft;
    GeoPoint bottomRight;
    GeoPoint center;
    
    /**
     * Copies of the corners taken before wrapDateline changes them; used for the dateline test and
     * for comparison with the loaded data segment.
     */
    GeoPoint renderTopLeft;
    GeoPoint renderBottomRight;
    
    /**
     * Mercator y, in degrees, of the top and bottom edges, as produced by
     * ObjectRenderTask.mercatorY.
     */
    double topMercatorY;
    double bottomMercatorY;
    
    /**
     * Pixels per microdegree of longitude and per microdegree of Mercator y. Example: a 1000 px
     * wide view spanning 2° gives 1000 / (1000000 * 2) = 0.0005, so a point 0.5° right of leftLon
     * lands at 500000 * 0.0005 = 250 px.
     */
    double lonScale;
    double latScale;
    
    double leftLon;
    double rightLon;
    /**
     * Geographic touch position, kept so that drawLabel can reproject it each frame and the label
     * follows the map as it pans.
     */
    double selectedLon;
    double selectedLat;
    
    int viewWidth;
    int viewHeight;
    
    /**
     * Pixel centre of the view; used as the selection point and label anchor when touch selection
     * is off.
     */
    int centerX;
    int centerY;
    
    MainActivity activity;
    
    long timerN;
    long timerO;
    long timerP;
    long timerQ;
    
    public ObjectOverlayRenderer(MainActivity activity) {
    	super();
        this.activity = activity;
    	
    	crosshairPaint = new Paint();
    	crosshairPaint.setColor(Color.BLACK);
    	crosshairPaint.setAntiAlias(true);
    	crosshairPaint.setStrokeWidth(1);
    	crosshairPaint.setStyle(Paint.Style.STROKE);
    	
    	highlightPaint = new Paint();
    	highlightPaint.setColor(Color.parseColor(AppState.customColor));
    	// The alpha is set after the colour because setColor replaces the alpha too; 50 of 255
    	// leaves the map visible under the fill.
    	highlightPaint.setAlpha(50);
    	highlightPaint.setAntiAlias(true);
    	highlightPaint.setStrokeWidth(1);
    	highlightPaint.setStyle(Paint.Style.FILL);
    	
    	labelPaint = new TextPaint();
    	labelPaint.setARGB(255, 0, 0, 0);
        final float scale = AppState.mainActivity.appContext.getResources().getDisplayMetrics().density;
    	// Converts 13 dp to pixels, rounding with +0.5; at density 2.0 this gives 26 px.
    	labelPaint.setTextSize((int) (13 * scale + 0.5f));
    	labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
    	
    	labelBackgroundPaint = new Paint();
    	labelBackgroundPaint.setColor(Color.parseColor("#FFF0F8FF"));
    	labelBackgroundPaint.setStyle(Paint.Style.FILL);
    	
    	labelBorderPaint = new Paint();
    	labelBorderPaint.setColor(Color.BLACK);
    	labelBorderPaint.setStyle(Paint.Style.STROKE);
    }

    public void updateViewport() {
    	AppState.mainActivity.mapWrapper.clearOverlays();
    	
    	// Recomputes view size, corners and projection from the map's current state; every caller
    	// depends on these fields being fresh.
    	viewWidth = AppState.mainActivity.mapWrapper.getWidth();
    	viewHeight = AppState.mainActivity.mapWrapper.getHeight();
    	
    	topLeft = AppState.mainActivity.mapWrapper.toGeoPoint(0, 0);
    	bottomRight = AppState.mainActivity.mapWrapper.toGeoPoint(viewWidth, viewHeight);
    	center = AppState.mainActivity.mapWrapper.toGeoPoint(viewWidth / 2, viewHeight / 2);

        // The copies are taken before wrapDateline, which changes topLeft and bottomRight in
        // place.
        renderTopLeft = new GeoPoint(topLeft.getLat(), topLeft.getLon());
        renderBottomRight = new GeoPoint(bottomRight.getLat(), bottomRight.getLon());
    	
    	wrapDateline(topLeft, bottomRight, viewWidth);
    	
    	topMercatorY = ObjectRenderTask.mercatorY(topLeft.getLat());
    	bottomMercatorY = ObjectRenderTask.mercatorY(bottomRight.getLat());
    	
    	leftLon = topLeft.getLon();
    	rightLon = bottomRight.getLon();
    	
        // In Pacific mode, shift negative longitudes by 360
    	if (activity.pacificMode) {
	        if (leftLon < 0) {
	        	leftLon = leftLon + 360;
	        }
	        if (rightLon < 0) {
	        	rightLon = rightLon + 360;
	        }
    	}

    	lonScale = viewWidth / (1000000 * (rightLon - leftLon));
    	// Mercator y grows northward, so bottomMercatorY - topMercatorY is negative and latScale
    	// is negative. Multiplying it by the negative offset of any point below the top edge
    	// yields a positive pixel y that grows downward.
    	latScale = viewHeight / (1000000 * (bottomMercatorY - topMercatorY));
    	
    	centerX = viewWidth / 2;
        centerY = viewHeight / 2;
    }
    
    // Find object under touch point
    public void selectObjectAt(float x, float y) {
    	// With touch selection off, a tap only opens the description of the object currently
    	// selected at the view centre.
    	if (!AppState.touchEnabled) {
    		activity.showDescription();
    	} else {
	    	// isPointInside projects polygons with the fields that updateViewport sets, so they
	    	// must match the current view before hit testing.
	    	updateViewport();
	    	
	    	final int touchX = (int) x;
	        final int touchY = (int) y;
	        
	        GeoPoint touchPoint = AppState.mainActivity.mapWrapper.toGeoPoint(touchX, touchY);
	        
	        // Check selection
	        MapObject oldSelection = activity.selectedObject;
	        findObjectAt(touchPoint, touchX, touchY);
	        
	        // If the same object is touched again, show its description
	        if (oldSelection != null && activity.selectedObject != null && oldSelection.id == activity.selectedObject.id) {
	        	activity.showDescription();
	        } else {
		        // The touch point is stored and a redraw is requested even when findObjectAt found
		        // nothing, so drawLabel then draws no label.
		        selectedLon = touchPoint.getLon();
		        selectedLat = touchPoint.getLat();
		        AppState.mainActivity.mapWrapper.redraw();
	        }
    	}
    }
    
	public void drawOverlay(Canvas c) {
        timerN = 0;
        timerO = 0;
        timerP = 0;
        timerQ = 0;

        updateViewport();
        
        // The colour is reread each frame so that changes to AppState.customColor take effect; the
        // alpha must be reapplied because setColor resets it.
        highlightPaint.setColor(Color.parseColor(AppState.customColor));
        highlightPaint.setAlpha(50);

        // Recycle old drawing bitmap if any
        if (overlayBitmap != null) {
        	overlayBitmap.recycle();
        }
        // Allocate new drawing bitmap according to new viewport
        overlayBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_4444);
        overlayBitmap.setDensity(c.getDensity());
        
    	// The renderReady flag is raised by ObjectRenderTask.requestRedraw after a render finishes.
    	// The fresh scaledBitmap is copied, together with the bounds and size it was rendered for,
    	// so it can be validated below.
    	if(activity.renderReady) {
	    	// Copy current scaledBitmap for caching
	    	activity.cachedBitmap = activity.scaledBitmap.copy(activity.scaledBitmap.getConfig(), true);
	        // Set flag to false when new scaled bitmap rendered
	    	activity.renderReady = false;
	        
	        // New GeoPoints are made so that later changes to the rendered corners cannot alter
	        // the bounds the cache is checked against.
	        activity.topLeft = new GeoPoint(activity.renderedTopLeft.getLat(), activity.renderedTopLeft.getLon());
	        activity.bottomRight = new GeoPoint(activity.renderedBottomRight.getLat(), activity.renderedBottomRight.getLon());
	        activity.lastZoom = activity.renderedZoom;
	        activity.lastWidth = activity.renderedWidth;
			activity.lastHeight = activity.renderedHeight;
    	}
    	
    	// A cache drawn at another zoom has the wrong pixel scale, so it is dropped and the check
    	// below forces a new render.
    	if (activity.lastZoom != AppState.mainActivity.mapWrapper.getZoomScale()) {
    		activity.cachedBitmap = null;
    	}
        
    	// If no object bitmap scaled for current screen bound, or do retry redraw or canvas has been changed
    	if (activity.cachedBitmap == null
    			|| activity.topLeft.getLat() != topLeft.getLat()
    			|| activity.topLeft.getLon() != topLeft.getLon()
    			|| activity.bottomRight.getLat() != bottomRight.getLat() 
    			|| activity.bottomRight.getLon() != bottomRight.getLon()
    			|| activity.retryCount > 0
    			|| activity.lastHeight != viewHeight
    			|| activity.lastWidth != viewWidth
			) {
        	// A render starts only when the loader is idle and no render is running. Otherwise
        	// retryCount is raised so the check keeps failing and a render is retried on a later
        	// frame. renderBitmap subtracts the count it started with. Example: a task starts with
        	// 3, two busy frames raise the count to 5, and after that render 5 - 3 = 2 remain, so
        	// the next frame renders again.
        	if (!AppState.isLoaderRunning() && (renderTask == null || renderTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
        		Log.v("TAG", "Render: " + String.valueOf(topLeft.getLon()) + " " + String.valueOf(bottomRight.getLon()));
    	        renderTask = new ObjectRenderTask(activity, topLeft, bottomRight, AppState.mainActivity.mapWrapper.getZoomScale(), activity.retryCount, viewWidth, viewHeight, c.getDensity());
    	        // On later versions, executeOnExecutor with the thread pool lets the render run
    	        // alongside other AsyncTasks instead of queuing behind them.
    	        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
    		        renderTask.execute();
    	        } else {
        	        renderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	        }
        	} else {
        		activity.retryCount++;
        	}
    	}
    	
    	// If there is a cached bitmap, start drawing it at its map offset
    	if (activity.cachedBitmap != null) {
    		ScreenPoint imageOffset = null;
			// When the live left edge sits at 180 or west of 0 while the cache starts at a
			// positive longitude, the cache corner lies across the dateline. In that case the
			// offset is derived from the longitude difference instead of from toScreenPoint of the
			// corner.
			if ((renderTopLeft.getLon() == 180 || renderTopLeft.getLon() < 0) && activity.topLeft.getLon() > 0) {
    			ScreenPoint offsetStart = AppState.mainActivity.mapWrapper.toScreenPoint(activity.topLeft.getLat(), 0);
    			ScreenPoint offsetTen = AppState.mainActivity.mapWrapper.toScreenPoint(activity.topLeft.getLat(), 10);
    			// Pixels per microdegree, measured from the screen width of a 10° span at the
    			// cache's top latitude.
    			double pixelsPerMicrodegree = (offsetTen.getX() - offsetStart.getX()) / (float) (1000000 * 10);
    			
    			double left = topLeft.getLon();
    			double right = activity.topLeft.getLon();
    			
    			// Negative longitudes are shifted by 360 so the difference is taken across the
    			// dateline. Example: left -175 and right 178 become 185 and 178, so the cache
    			// starts 7° worth of pixels left of the view.
    			if (left < 0) {
    				left = left + 360;
    			}
    			if (right < 0) {
    				right = right + 360;
    			}

    			imageOffset = new ScreenPoint((float) ((right - left) * pixelsPerMicrodegree * 1000000), offsetStart.getY());
    		} else {
    			imageOffset = AppState.mainActivity.mapWrapper.toScreenPoint(activity.topLeft.getLat(), activity.topLeft.getLon());
    		}
			// Both the cache and the overlay bitmap are drawn relative to the map's centre offset,
			// so it is removed here and added back in the target rect.
			imageOffset.setX(imageOffset.getX() - AppState.mainActivity.mapWrapper.getCenterX());
			imageOffset.setY(imageOffset.getY() - AppState.mainActivity.mapWrapper.getCenterY());
    		
			// Example: a cache corner at offset (30, -20) gives startX -30, startY 20 and endX
			// viewWidth - 30. After clamping, the source is (0, 20, viewWidth - 30, viewHeight)
			// and the target is (30, 0, viewWidth, viewHeight - 20), plus the centre offset.
			int startX = 0 - (int) imageOffset.getX();
			int startY = 0 - (int) imageOffset.getY();

			int endX = viewWidth + startX;
			int endY = viewHeight + startY;

			// Render only visible regions
			if (startX > viewWidth || startY > viewHeight || endX < 0 || endY < 0) {

			} else {
				// The deltas are taken before clamping, so the target keeps the full shift while
				// the source shrinks to the visible part. A cache lying wholly outside the view
				// draws nothing.
				int deltaX = 0 - startX;
				int deltaY = 0 - startY;
				
				if (startX < 0) {startX = 0;}
				if (startY < 0) {startY = 0;}
				if (endX > viewWidth) {endX = viewWidth;}
				if (endY > viewHeight) {endY = viewHeight;}
				
		        Rect source = new Rect(startX, startY, endX, endY);
		        Rect target = new Rect(startX + deltaX + (int) AppState.mainActivity.mapWrapper.getCenterX(), startY + deltaY + (int) AppState.mainActivity.mapWrapper.getCenterY(), endX + deltaX + (int) AppState.mainActivity.mapWrapper.getCenterX(), endY + deltaY + (int) AppState.mainActivity.mapWrapper.getCenterY());
		        c.drawBitmap(activity.cachedBitmap, source, target, null);
			}
    	}
	    
		// Erase old overlays bitmap
        overlayBitmap.eraseColor(Color.TRANSPARENT);    
        // The canvas wraps the freshly erased overlay bitmap, so the label and crosshair from the
        // previous frame do not remain.
        Canvas cStatic = new Canvas(overlayBitmap);
        
	    // In fixed mode the selection follows the view centre on every frame, replacing any
	    // earlier selection.
	    if (!AppState.touchEnabled) {
	    	// Find object in Fixed mode at every frame
	        findObjectAt(center, centerX, centerY);
	    }

	    // Draw highlighted object
        drawLabel(cStatic);
        
        // Draw crosshair for map type 1
        if (AppState.mapType == 1) {
        	// drawCrosshair also draws only when touch selection is off.
        	drawCrosshair(cStatic);
        }

        // Draw current cycle overlay bitmap
        c.drawBitmap(overlayBitmap, AppState.mainActivity.mapWrapper.getCenterX(), AppState.mainActivity.mapWrapper.getCenterY(), null);

        // If not database segment for current viewport, get database segment according to current viewport bounds
        if (AppState.onlineEnabled && !AppState.isLoaderRunning() && (activity.startPoint == null || activity.endPoint == null || activity.startPoint.getLat() != renderTopLeft.getLat() || activity.startPoint.getLon() != renderTopLeft.getLon() || activity.endPoint.getLat() != renderBottomRight.getLat() || activity.endPoint.getLon() != renderBottomRight.getLon())) {
        	// The data segment is compared with the unadjusted corners renderTopLeft and
        	// renderBottomRight, so any pan or zoom triggers a load once the loader is idle; only
        	// one PlaceLoadTask runs at a time.
        	if (loadTask == null || loadTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
        		loadTask = new PlaceLoadTask(activity, renderTopLeft, renderBottomRight);
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    loadTask.execute(new Void[0]);
                } else {
                    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                }
        	}
        }
	}
    
    // Find object from visibleObjects under the given coordinates
    public void findObjectAt(GeoPoint point, int x, int y) {
        // Clearing first means an empty list, or a point inside no polygon, leaves selectedObject
        // null. The first hit in list order wins.
        activity.selectedObject = null;
        
        ArrayList<MapObject> objects = activity.visibleObjects;
        
        for (int i = 0; i < objects.size(); i++) {
        	MapObject object = objects.get(i);

            if (isPointInside(point, x, y, object, object.polygon)) {
            	activity.selectedObject = object;
            	break;
            }
        }
    }
    
    // If viewport cross dateline, adjust to edge start
    public void wrapDateline(GeoPoint lt, GeoPoint br, int viewWidth) {
    	// When the left edge reports exactly 180, it is set to -180 and that meridian's screen x
    	// is measured. From the pixels and degrees between it and the right edge, a
    	// pixels-per-microdegree rate is derived. The px pixels left of the dateline are converted
    	// to degrees and subtracted from 180. Example: width 1000, px 200, right edge 10 gives a
    	// 190° span over 800 px, so 200 px covers 47.5° and the left edge becomes 132.5.
    	if (lt.getLon() == 180) {
    		lt.setLon(-180);
    		int px = (int) AppState.mainActivity.mapWrapper.toScreenPoint(lt.getLat(), lt.getLon()).getX();
        	lt.setLon(180 - (px / ((viewWidth - px) / (1000000 * (Math.abs(br.getLon() - lt.getLon()))))) / 1000000);
    	}

    	if (br.getLon() == 180) {
    		// Mirror case for the right edge. Example: width 1000, left edge 170, and the 180
    		// meridian at px 500 gives 10° over 500 px, so the remaining 500 px add 10° and the
    		// right edge becomes -170.
    		int px = (int) AppState.mainActivity.mapWrapper.toScreenPoint(br.getLat(), br.getLon()).getX();
    		br.setLon(-180 + ((viewWidth - px) / (px / (1000000 * (Math.abs(br.getLon() - lt.getLon()))))) / 1000000);
    	}
    }

    // Check if given coordinates within edge ray path cross count, given in GeoPoint and screen coords
    boolean isPointInside(GeoPoint point, int x, int y, MapObject object, ArrayList<MapObject.point> pointList) {
    	// Even-odd ray test in screen pixels: counts the polygon sides that a rightward ray from
    	// (x, y) crosses, after a cheap geographic bounding-box rejection.
    	int hitCount = 0;
    	
        float sx = 0;
        float sy = 0;
        float ex = 0;
        float ey = 0;
    	
        double pLat = point.getLat();
        double pLon = point.getLon();
        
        // The point is shifted the same way as the Pacific-normalised east and west bounds and
        // polygon points, so the comparisons stay consistent.
        if (activity.pacificMode) {
        	// If negative
            if (pLon < 0) {
            	pLon = pLon + 360;
            }
        }
        
        if (object.west > pLon || object.east < pLon || object.north < pLat  || object.south > pLat) {
        	return false;
        } 
        
        // For each sides
        for (int j = 0; j < pointList.size(); j++) {
        	// Get side start-end points coords
        	MapObject.point p;
        	
        	// A side's start reuses the previous side's end. It is projected from x1 and y1 only
        	// when ex is 0, which holds on the first side and whenever the previous end landed on
        	// pixel column 0. Projected values are cast to int, so they are whole pixels.
        	if (ex == 0) {
	        	p = pointList.get(j);
	        	sx = (int) ((p.x1 - leftLon)*1000000*lonScale);
	        	sy = (int) ((ObjectRenderTask.mercatorY(p.y1) - topMercatorY)*1000000*latScale);
        	} else {
        		sx = ex;
        		sy = ey;
        	}
        	
        	p = pointList.get(j);
        	ex = (int) ((p.x2 - leftLon)*1000000*lonScale);
        	ey = (int) ((ObjectRenderTask.mercatorY(p.y2) - topMercatorY)*1000000*latScale);
        	
        	float maxX;
        	float minX;
        	float maxY;
        	float minY;
        	
        	// Get bounding box of the side
        	if (sx > ex) {
        		maxX = sx;
        		minX = ex;
        	} else {
        		maxX = ex;
        		minX = sx;
        	}
        	if (sy > ey) {
        		maxY = sy;
        		minY = ey;
        	} else {
        		maxY = ey;
        		minY = sy;
        	}
        	
	        // Skip horizontal sides and sides that do not span y
        	if (!(maxY > y && minY <= y && (maxY - minY) != 0)) {
        		continue;
        	}
        	
        	// If vertical, count the side when it lies right of x
        	if (maxX - minX == 0) {
        		if (minX > x) {
        			hitCount++;
	        	}
        	// If not vertical, get parametrized side equation
        	} else {
        		// Slope and intercept of y = a * x + b in pixels; sx never equals ex here because
        		// vertical sides were handled above.
        		double a = (sy - ey)/(sx - ex);
	        	double b = sy - sx * a;
	        	
	        	// If point lies on the side, treat it as outside
	        	if (y == a * x + b) {
	        		if (minY <= y && y <= maxY && minX <= x && x <= maxX) {
	        			return false;
	        		}
	        	}
	        	
	        	// Get x where the side crosses the horizontal line through y
	        	long px = Math.round((y - b) / a);
	        	// If the crossing is right of the point - count
	        	if (minX <= px && px <= maxX && px > x) {
	        		hitCount++;
	        	}
        	}
            }
        	
        // In edge ray path cross even number -> point outside. Odd -> inside
        if (hitCount > 0 && hitCount % 2 != 0) {
        	return true;
        }
        
        return false;
    }
    
    public void drawCrosshair(Canvas c) {
    	// Draws 15-pixel arms around the view centre, only in fixed mode where the centre is the
    	// selection point.
    	if (!AppState.touchEnabled) {
    		float x = AppState.mainActivity.mapWrapper.getWidth() / 2;
    		float y = AppState.mainActivity.mapWrapper.getHeight() / 2;
    		c.drawLine(x - 15, y, x + 15, y, crosshairPaint);
    		c.drawLine(x, y - 15, x, y + 15, crosshairPaint);
    	}
    }
    
    public void drawLabel(Canvas c) {
    	// Highlight object outline and draw label
        MapObject selected = activity.selectedObject;

        // Nothing is drawn when no object is selected.
        if (selected != null) {
        	int startX;
        	int startY;
        	
        	// In fixed mode the label is anchored at the view centre; in touch mode the stored
        	// touch point is reprojected each frame so the label moves with the map.
        	if (!AppState.touchEnabled) {
            	startX = centerX;
                startY = centerY;
        	} else {
        		ScreenPoint start = AppState.mainActivity.mapWrapper.toScreenPoint(selectedLat, selectedLon);
            	startX = (int) (start.getX() - AppState.mainActivity.mapWrapper.getCenterX());
                startY = (int) (start.getY() - AppState.mainActivity.mapWrapper.getCenterY());
        	}
        	
            // buildPath returns null for outlines that collapse to no drawable segment; then
            // neither the highlight nor the label is drawn.
            Path path = ObjectRenderTask.buildPath(selected, leftLon, topMercatorY, lonScale, latScale);
            
            if (path != null) {
		        c.drawPath(path, highlightPaint);
        	
	            // The name wraps at one third of the canvas width.
	            StaticLayout staticLayout = new StaticLayout(selected.name, labelPaint, (c.getWidth() / 3), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
	            // The label's bottom edge sits 20 px above the anchor, with its left edge 20 px to
	            // the right of it.
	            float textStartX = startX + 20;
		        float textStartY = startY - staticLayout.getHeight() - 20;
		        // The canvas is translated so the box and text draw at the origin with 5 px
		        // padding, then translated back so later drawing on this canvas is unaffected.
		        c.translate(textStartX, textStartY);
	            c.drawRect(-5, -5, staticLayout.getWidth() + 5, staticLayout.getHeight() + 5, labelBackgroundPaint);
	            c.drawRect(-5, -5, staticLayout.getWidth() + 5, staticLayout.getHeight() + 5, labelBorderPaint);
	            staticLayout.draw(c);
	            c.translate(-textStartX, -textStartY);
            }
        }
    }
}
