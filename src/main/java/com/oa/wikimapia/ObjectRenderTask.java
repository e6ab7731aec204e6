/*
 * Background task that queries the local database for objects in a viewport, stores them on the
 * activity and draws their outlines into a new full-view bitmap. doInBackground calls
 * loadObjectsInBounds, then projects each polygon with buildPath using the same longitude and
 * Mercator scaling the overlay renderer uses. It records the rendered bounds, zoom and size on the
 * activity and lowers retryCount. onPostExecute raises renderReady and redraws the map, so
 * ObjectOverlayRenderer.drawOverlay picks up the result on its next frame. mercatorY and buildPath
 * are static and are also called by ObjectOverlayRenderer.
 */
package com.oa.wikimapia;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class ObjectRenderTask extends AsyncTask<Void, Void, Void> {
	
	MainActivity activity;
	ArrayList objects;
	Context appContext;

    String label = "";
	String errorMessage = "";
	
	int viewWidth;
	int viewHeight;
	/**
	 * The retry count at the moment the task was created; renderBitmap subtracts it so that only
	 * retries raised during this render remain.
	 */
	int pendingRenders;
	
	Paint pathPaint;
	
	/**
	 * Pixels per microdegree for this render, computed like lonScale and latScale but from the
	 * Pacific-normalised bounds.
	 */
	double scaleX;
	double scaleY;
	
	/**
	 * Bounds written by loadObjectsInBounds, with westLon and eastLon already shifted in Pacific
	 * mode, then read by renderBitmap for projection.
	 */
	double westLon = 0;
	double southLat = 0;
	double eastLon = 0;
	double northLat = 0;
	
	float zoom;
	GeoPoint topLeft;
	GeoPoint bottomRight;
	int density;

    ObjectRenderTask(MainActivity mapActivity, GeoPoint lt, GeoPoint br, float zoom, int pendingRenders, int viewWidth, int viewHeight, int density) {
        activity = mapActivity;
    	objects = new ArrayList();
    	appContext = activity.getApplicationContext();
    	
    	this.topLeft = lt;
    	this.bottomRight = br;
    	this.zoom = zoom;
    	this.pendingRenders = pendingRenders;
    	this.viewWidth = viewWidth;
    	this.viewHeight = viewHeight;
    	this.density = density;
    	
    	pathPaint = new Paint();
    	pathPaint.setColor(Color.parseColor(AppState.customColor));
    	pathPaint.setAntiAlias(true);
    	pathPaint.setFakeBoldText(true);
    	pathPaint.setStrokeWidth(AppState.customWidth);
    	pathPaint.setStyle(Paint.Style.STROKE);
    }
    
    /**
     * Returns ln(tan(45° + lat / 2)) converted to degrees. Example: lat 0 gives ln 1 = 0, and lat
     * 45 gives ln(tan 67.5°), about 0.881 rad or 50.5°. The value grows without bound toward ±90.
     */
    public static double mercatorY(double latCenter) {
    	return Math.toDegrees(Math.log(Math.tan((Math.PI / 4) + Math.toRadians(latCenter) / 2)));
    }
    
    /**
     * Projects each side's end to pixels as (lon - leftLon) * 1000000 * lonScale. The first side's
     * start becomes moveTo, and each later end becomes lineTo. An end within 5 px on both axes of
     * the last drawn point is skipped, except on the last side, which is always drawn when earlier
     * points exist. An empty polygon, or one whose earlier ends were all skipped, yields null.
     */
    public static Path buildPath(MapObject object, double leftLon, double topMercatorY, double lonScale, double latScale) {
        Path path = new Path();
        
        float sx = 0;
        float sy = 0;
        
        float ex = 0;
        float ey = 0;

        double lon;
        double lat;
        
        boolean hasPoints = false;

        for (int i = 0; i < object.polygon.size(); i++) {
        	if (i == 0) {
        		lon = object.polygon.get(i).x1;
        		lat = object.polygon.get(i).y1;

        		sx = (float) ((lon - leftLon)*1000000*lonScale);
        		sy = (float) ((mercatorY(lat) - topMercatorY)*1000000*latScale);
    	        
            	path.moveTo(sx, sy);
        	}
        	
        	lon = object.polygon.get(i).x2;
    		lat = object.polygon.get(i).y2;

    		ex = (float) ((lon - leftLon)*1000000*lonScale);
    		ey = (float) ((mercatorY(lat) - topMercatorY)*1000000*latScale);
            
            // If last point in Polygon
            if (i == object.polygon.size() - 1) {
            	if (!hasPoints) {
            		return null;
            	}
            } else {
                // Example: with the last drawn point at (100, 100), an end at (104, 97) is
                // skipped, but (106, 97) is drawn.
                if (Math.abs(ex - sx) <= 5 && Math.abs(ey - sy) <= 5) {
                	continue;
                }
            }
            
            path.lineTo(ex, ey);
            
            hasPoints = true;
            // sx and sy track the last drawn point, not the last side end, so many tiny steps
            // accumulate until they move more than 5 px.
            sx = ex;
            sy = ey;
        }
        
        if (!hasPoints) {
        	return null;
        }
        
        return path;
    }
    
	// Request map redraw
	void requestRedraw() {
        // Runs from onPostExecute on the UI thread, after renderBitmap has stored the new bitmap
        // and bounds, so drawOverlay sees a complete result when it reads the flag.
        activity.renderReady = true;
        AppState.mainActivity.mapWrapper.redraw();
	}
	
    @Override
    protected Void doInBackground(Void... params) {
        return renderBitmap(params);
    }
	
    @Override
	protected void onPostExecute(Void result) {
        onLoadFinished(result);
    }
    
    protected void onProgressUpdate(Void... progress) {
        ignoreProgress(progress);
    }
	
	protected void onLoadFinished(Void result) {
        // Show an error message
		if (!errorMessage.equals("")) {
			Toast.makeText(appContext, errorMessage, Toast.LENGTH_SHORT).show();
		}
		
		requestRedraw();
    }
    
    protected void ignoreProgress(Void... progress){}
	
	/**
	 * Replaces activity.visibleObjects with up to 120 objects that intersect the bounds, and sets
	 * activity.pacificMode to whether Pacific normalization applied. On an empty result, both keep
	 * their old values.
	 */
	public void loadObjectsInBounds(GeoPoint lt, GeoPoint br) {
		ArrayList<MapObject> tempObjects = new ArrayList<MapObject>();
        String sql;
        Cursor c;
        int i;
        boolean pacific = false;

    	westLon = lt.getLon();
    	eastLon = br.getLon();

        // If the viewport is in the Pacific, normalize westLon, eastLon
    	if ((90 < westLon && westLon <= 180) || (-180 <= westLon && westLon < -90)) {
        	pacific = true;
        	
    		if (westLon < 0) {
	    		westLon = westLon + 360;
	    	}
    		if (eastLon < 0) {
    			eastLon = eastLon + 360;
    		}
    	}
    	
    	// southLat takes the top edge and northLat the bottom edge. So in the selection, north >
    	// northLat and south < southLat mean the object reaches into the view vertically.
    	southLat = lt.getLat();
    	northLat = br.getLat();
        
    	double maxSquare = 0;
    	double mLat = Math.abs(southLat - northLat);
    	double mLon = Math.abs(eastLon - westLon);
    	
    	// Nine times the view area in square degrees. Example: 0.2° by 0.3° gives 0.06 * 9 = 0.54.
    	// Rows must overlap the view and either have an edge inside it or a square column no
    	// larger than this.
    	maxSquare = (mLat * mLon) * 9;
    	
        // Build the selection for objects in bounds
        if (!pacific) {
        	sql = "north > " + String.valueOf(northLat) +  " and south < " + String.valueOf(southLat) + " and west  < " + String.valueOf(eastLon) + " and east  > " + String.valueOf(westLon) + " and (( north between " + String.valueOf(northLat) + " and " + String.valueOf(southLat) + " or    south between " + String.valueOf(northLat) + " and " + String.valueOf(southLat) + " or    west between " + String.valueOf(westLon) + " and " + String.valueOf(eastLon) + " or    east between " + String.valueOf(westLon) + " and " + String.valueOf(eastLon) + ") or    square <=" + String.valueOf(maxSquare) + ")";
        } else {
            sql = "north > " + String.valueOf(northLat) +  " and south < " + String.valueOf(southLat) + " and westp  < " + String.valueOf(eastLon) + " and eastp  > " + String.valueOf(westLon) + " and (( north between " + String.valueOf(northLat) + " and " + String.valueOf(southLat) + " or    south between " + String.valueOf(northLat) + " and " + String.valueOf(southLat) + " or    westp between " + String.valueOf(westLon) + " and " + String.valueOf(eastLon) + " or    eastp between " + String.valueOf(westLon) + " and " + String.valueOf(eastLon) + ") or    square <=" + String.valueOf(maxSquare) + ")";        	
        }

		long start = System.currentTimeMillis();
        
        // Sorted by square descending and limited to 120 rows, so the largest matching objects are
        // kept.
        c = activity.database.query("tobject", null, sql, null, null, null, "square DESC", "0, 120");
		Log.v("TAG", "Query: " + String.valueOf(System.currentTimeMillis() - start));
		long parcelTime = 0;
        // Iterating from last to first puts the smallest objects first in visibleObjects.
        // findObjectAt then prefers small objects nested inside larger ones.
        if (c.moveToLast()){
            do {
            	MapObject obj = new MapObject();
                i = c.getColumnIndex( "id" );
                obj.id = c.getInt( i );
                i = c.getColumnIndex( "name" );
                obj.name = c.getString( i );
                i = c.getColumnIndex( "url" );
                obj.url = c.getString( i );

                i = c.getColumnIndex("north");
                obj.north = c.getDouble( i );
                i = c.getColumnIndex("south");
                obj.south = c.getDouble( i );
                
                if (!pacific) {
                    i = c.getColumnIndex("east");
                    obj.east = c.getDouble( i );
                    i = c.getColumnIndex("west");
                    obj.west = c.getDouble( i );
                } else {
                    i = c.getColumnIndex("eastp");
                    obj.east = c.getDouble(i);
                    i = c.getColumnIndex("westp");
                    obj.west = c.getDouble(i);
                }
                
                i = c.getColumnIndex("square");
                obj.square = c.getDouble( i );
                                
                start = System.currentTimeMillis();

        		i = c.getColumnIndex("points");
                byte[] blob = c.getBlob(i);
                
                // The points blob is a marshalled Parcel and is rebuilt through
                // ParcelablePolygon.CREATOR; the Parcel is recycled as soon as the polygon is
                // built.
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(blob, 0, blob.length);
                parcel.setDataPosition(0);
                
                ParcelablePolygon polygon = (ParcelablePolygon) ParcelablePolygon.CREATOR.createFromParcel(parcel);
                parcel.recycle();
                
                // ArrayList.clone is shallow, so the point objects are shared with the parsed
                // polygon; only the list itself is new.
                ArrayList<MapObject.point> clone = (ArrayList<MapObject.point>) polygon.points.clone();
                
            	// Normalize all coordinates, that are below zero in Pacific mode only
                if (pacific) {
                	// Points get the same +360 shift as the bounds, so buildPath projects them
                	// against a shifted westLon without a 360° jump.
                	for (i = 0; i < clone.size(); i++) {
                		if (clone.get(i).x1 < 0) {
                    		clone.get(i).x1 = clone.get(i).x1 + 360;
                    	}
                		if (clone.get(i).x2 < 0) {
                    		clone.get(i).x2 = clone.get(i).x2 + 360;
                    	}
                	}
                }
                
                obj.polygon = clone;

                parcelTime += System.currentTimeMillis() - start;
                
                tempObjects.add(obj);
            } while (c.moveToPrevious());
            
	        c.close();
	        Log.v("TAG", "Query parse: " + String.valueOf(parcelTime));
	        
	        activity.visibleObjects = tempObjects;
	        activity.pacificMode = pacific;
        } else {
            c.close();
        }
    }
    
    protected Void renderBitmap(Void... params) {
		long start = SystemClock.uptimeMillis();
    	
		long getStart = SystemClock.uptimeMillis();
    	loadObjectsInBounds(topLeft, bottomRight);
		Log.v("TAG", "Render get from db: " + String.valueOf(SystemClock.uptimeMillis() - getStart));
    	
    	double topMercatorY = mercatorY(topLeft.getLat());
    	
    	// Scales use eastLon - westLon after normalisation, matching the Pacific-shifted polygon
    	// points.
    	scaleX = viewWidth / (1000000 * (eastLon - westLon));
    	scaleY = viewHeight / (1000000 * (mercatorY(bottomRight.getLat()) - topMercatorY));
    	
    	// Create empty bitmap;
    	if (activity.scaledBitmap == null) {
    		// A new bitmap is made for every render; drawOverlay works from its own copy, so
    		// recycling the previous one does not touch the cached bitmap.
    		activity.scaledBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_4444);
    	} else {
    		activity.scaledBitmap.recycle();
			activity.scaledBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_4444);
    	}
    	activity.scaledBitmap.setDensity(density);
		Canvas cStatic = new Canvas(activity.scaledBitmap);
    	
		// visibleObjects still holds the previous list when the query returned no rows, so those
		// objects are drawn again.
		if (activity.visibleObjects != null) {
		    for (int i = 0; i < activity.visibleObjects.size(); i++) {
		        MapObject object = activity.visibleObjects.get(i);
		        
		        // an object with one or fewer edges has no outline; the objects after it are drawn
		        if (object.polygon.size() <= 1 ) {
		        	continue;
		        }
		        
		        Path path = buildPath(object, westLon, topMercatorY, scaleX, scaleY);
		        if (path != null) {
		        	cStatic.drawPath(path, pathPaint);
		        }
		    }
		}

        // Update current retry counter
		activity.retryCount = activity.retryCount - pendingRenders;
        
        // Update parameters
        activity.renderedTopLeft = topLeft;
        // These values let drawOverlay check whether the cached bitmap still matches the view;
        // they are written before onPostExecute raises renderReady.
        activity.renderedBottomRight = bottomRight;
        activity.renderedZoom = zoom;
        activity.renderedWidth = viewWidth;
        activity.renderedHeight = viewHeight;

		Log.v("TAG", "Total render Time: " + String.valueOf(SystemClock.uptimeMillis() - start));
		return null;
    }
}
