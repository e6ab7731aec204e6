/*
 * Drives the map screen end to end through the shared base. Each test starts MainActivity and then
 * moves or taps the map. It draws frames so loading and rendering can run, then checks the
 * activity's fields, rows in its database, requests the stub server saw and counts of coloured
 * pixels on the drawn screen. The helpers convert between screen pixels and geo points with
 * mapWrapper, so taps and made-up shapes land where a test expects them. A few tests skip the UI
 * and call the renderer or the page parser directly.
 */
package com.oa.wikimapia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.RadioButton;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapScreenTest extends AppTestBase
{
	@Test
	public void tapsHighlightAnObjectThenOpenItsCachedDescriptionWithLocalPhotos() throws Exception
	{
		start();
		load();
		// inside looks for object 1003 among visibleObjects, so load must have run first; if the
		// object is not there, inside throws AssertionError.
		ScreenPoint p = inside(1003);
		// The first tap only selects the object; the second tap at 448 opens its description, and
		// the third at 455 opens it again.
		tap(p);
		assertEquals("Cathedral Square", main.selectedObject.name);
		// A frame is drawn after the selection so the bitmap holds the highlight before pixels
		// counts it.
		frames(1);
		assertTrue(pixels(0xF0F8FF) > 100); // the label box
		tap(p);
		// The description comes from a background task that busy tracks through descriptionTask,
		// so waiting here lets the started activity and the tdescr row appear.
		waitFor(() -> !busy());
		String content = shadowOf(main).getNextStartedActivity().getStringExtra("content");
		assertTrue(content.startsWith("<div id=\"placeinfo\">"));
		assertTrue(content.contains("three cathedrals"));
		assertFalse(content.contains("footer"));
		assertEquals(1, rows("tdescr"));
		tap(p);
		Intent web = shadowOf(main).getNextStartedActivity();
		// The third tap gives the same content while the server saw one request for the page, so
		// the second opening was served from the tdescr row.
		assertEquals(content, web.getStringExtra("content"));
		assertEquals(1, requests("wikimapia.org/1003/"));

		// An empty file is placed where photo 0 of object 1003 would be stored; the page then
		// points that image at the local file, while photo 1, which has no file, keeps its remote
		// address.
		String dir = AppState.getStorageDirectory();
		File photo = new File(dir + "/p/00/00/1003/0_big.jpg");
		photo.getParentFile().mkdirs();
		assertTrue(photo.createNewFile());
		WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
		String html = shadowOf(page.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("src=\"file://" + dir + "/p/00/00/1003/0_big.jpg\""));
		assertTrue(html.contains("src=\"http://photos.wikimapia.org/p/00/00/1003/1_big.jpg\""));
	}

	@Test
	public void aChosenOsmMapIsSavedRebuiltAtTheSamePlaceAndOutlinesTheObjects()
	{
		start();
		// The move comes before the layer change so that assertPlace can later check that the
		// rebuilt map kept this centre and zoom.
		main.mapWrapper.moveTo(55.7560, 37.6250, 16, false);
		frames(1);
		shadowOf(main).clickMenuItem(R.id.layers);
		MapSelActivity sel = Robolectric.buildActivity(MapSelActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = (ListView) sel.findViewById(R.id.mapsellist);
		// Row 0 is checked as the current map at start and row 5 is not; clicking row 5 saves
		// "osm", sets mapType to 2 and builds osmMapView.
		assertTrue(((RadioButton) list.getAdapter().getView(0, null, list).findViewById(R.id.mapsel_mark)).isChecked());
		assertFalse(((RadioButton) list.getAdapter().getView(5, null, list).findViewById(R.id.mapsel_mark)).isChecked());
		list.performItemClick(list.getAdapter().getView(5, null, list), 5, 5);
		assertTrue(sel.isFinishing());
		assertEquals("osm", settings().getString("mapName", ""));
		assertEquals(2, AppState.mapType);
		assertNotNull(main.osmMapView);
		frames(1);
		// The frame is drawn first so the new map view has laid out before its centre is read.
		assertPlace(55.7560, 37.6250, 16);
		load();
		assertTrue(rows("tobject") >= 3);
		assertTrue(pixels(Color.RED) > 200);
	}

	@Test
	public void offlineModeStopsFetchingAndTheMenuOffersOnline()
	{
		start();
		load();
		// Box requests are counted before the switch, so the later comparison isolates what
		// offline mode fetches.
		int boxes = requests("function=box");
		shadowOf(main).clickMenuItem(R.id.mode);
		assertFalse(AppState.onlineEnabled);
		assertFalse(settings().getBoolean("onlineEnabled", true));
		// A fresh RoboMenu is created and prepared so the item's title reflects the state after
		// the toggle; reading the online string means the menu now offers going back online.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		assertEquals(main.getString(R.string.online), menu.findItem(R.id.mode).getTitle().toString());
		// Moving the centre and loading again would normally request new boxes; the unchanged
		// count at 508 shows that nothing was fetched.
		main.mapWrapper.setCenter(55.7570, 37.6300);
		load();
		assertEquals(boxes, requests("function=box"));
	}

	@Test
	public void findMeToastsNoLocationThenMovesToTheFix()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The permissions are granted before start; the first find-me press then toasts no_loc
		// because no fix has arrived yet.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		start();
		main.findViewById(R.id.ymk_find_me).performClick();
		assertEquals(main.getString(R.string.no_loc), ShadowToast.getTextOfLatestToast());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(55.7600);
		fix.setLongitude(37.6300);
		fix.setTime(System.currentTimeMillis());
		// simulateLocation delivers the fix, and after a 50 ms idle the second press centres the
		// map on it at zoom 17.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle(50);
		main.findViewById(R.id.ymk_find_me).performClick();
		frames(1);
		assertPlace(55.7600, 37.6300, 17);
	}

	@Test
	public void zoomButtonsZoomTheOsmMap()
	{
		// mapName is written before start, so the activity opens straight on the osm map and
		// osmMapView exists.
		settings().edit().putString("mapName", "osm").commit();
		start();
		main.mapWrapper.moveTo(55.7520, 37.6175, 15, false);
		frames(1);
		int zoom = main.osmMapView.getZoomLevel(false);
		main.findViewById(R.id.zoom_in).performClick();
		// The zoom changes asynchronously, so the test waits for the level to move by one. waitFor
		// gives up after 300 rounds of 50 ms, about 15 s, and the assertEquals then fails.
		waitFor(() -> main.osmMapView.getZoomLevel(false) == zoom + 1);
		assertEquals(zoom + 1, main.osmMapView.getZoomLevel(false));
		main.findViewById(R.id.zoom_out).performClick();
		waitFor(() -> main.osmMapView.getZoomLevel(false) == zoom);
		assertEquals(zoom, main.osmMapView.getZoomLevel(false));
	}

	@Test
	public void exitAndStopSaveThePlaceThatTheNextStartRestores()
	{
		start();
		main.mapWrapper.moveTo(55.7600, 37.6300, 16, false);
		frames(1);
		shadowOf(main).clickMenuItem(R.id.exit);
		// Confirming exit writes the place into tlocation; idle(0) runs the main looper's pending
		// work without moving its clock.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		Cursor c = main.database.query("tlocation", null, null, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(55.7600, c.getDouble(c.getColumnIndex("lat")), 1e-4);
		assertEquals(37.6300, c.getDouble(c.getColumnIndex("lon")), 1e-4);
		assertEquals(16, c.getFloat(c.getColumnIndex("zoom")), 0);
		c.close();

		main.mapWrapper.moveTo(55.7450, 37.6050, 14, false);
		frames(1);
		// The old activity goes through pause, stop and destroy after a second move to zoom 14.
		// The new start must restore that place rather than the one saved at exit with zoom 16.
		controller.pause().stop().destroy();
		start();
		frames(1);
		assertPlace(55.7450, 37.6050, 14);
	}

	@Test
	public void pointInPolygonHitsTheShapeAndMissesItsNotch()
	{
		start();
		frames(1);
		// a U in screen pixels: two arms joined by a bar at the top
		MapObject u = shape(100, 100, 220, 100, 220, 250, 180, 250, 180, 150, 140, 150, 140, 250, 100, 250);
		// The viewport is refreshed before the hit tests, which pass both the geo point and the
		// screen pixel to the renderer.
		main.overlayRenderer.updateViewport();
		// The left arm spans x 100 to 140 and the right arm x 180 to 220, with y 150 to 250; the
		// bar spans y 100 to 150. The notch point (160, 200) lies between the arms, and (300, 200)
		// is right of the whole shape.
		assertTrue(hit(u, 120, 200));
		assertTrue(hit(u, 200, 200));
		assertTrue(hit(u, 160, 120));
		assertFalse(hit(u, 160, 200));
		assertFalse(hit(u, 300, 200));
	}

	@Test
	public void acrossTheDateLineObjectsAreOutlinedAndSelectedInPacificMode()
	{
		start();
		// At longitude 179.95 the view spans both sides of the 180° line, so pacificMode is
		// expected to be on.
		main.mapWrapper.moveTo(-16.79, 179.95, 11, false);
		load();
		assertTrue(main.pacificMode);
		assertTrue(pixels(Color.RED) > 20);
		// The tap at the mean of object 1014's vertices must select that object even though the
		// view straddles the date line.
		tap(inside(1014));
		assertEquals(1014, main.selectedObject.id);
	}

	@Test
	public void aPageWithoutThePlaceinfoBlockOrItsEndGivesTheirErrors()
	{
		start();
		ResponseData page = new ResponseData();
		page.text = "<html><body><div id=\"header\">Map</div><!-- comments end --></body></html>";
		page.error = "";
		PlaceLoadTask.formatPlaceDescription(page, "http://wikimapia.org/1/x");
		// A page with no placeinfo div sets error to the tags string; the second page has the div
		// but does not contain what the parser takes as the block's end, so it gets tage.
		assertEquals(main.getString(R.string.tags), page.error);
		page.text = "<div id=\"placeinfo\"><h1>x</h1></div>";
		page.error = "";
		PlaceLoadTask.formatPlaceDescription(page, "http://wikimapia.org/1/x");
		assertEquals(main.getString(R.string.tage), page.error);
	}

	/**
	 * Reads the app's "settings" file through the application context, so it works before start,
	 * as the osm zoom test needs.
	 */
	static android.content.SharedPreferences settings()
	{
		return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	/** Taps the Yandex map and lets the gesture detector confirm the single tap. */
	void tap(ScreenPoint p)
	{
		// Both events share one down time and the UP comes 50 ms later, so together they form a
		// tap. The 400 ms idle lets the gesture detector's double-tap wait pass, so it reports a
		// single tap.
		long t = SystemClock.uptimeMillis();
		main.yandexMapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.getX(), p.getY(), 0));
		main.yandexMapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.getX(), p.getY(), 0));
		idle(400);
	}

	/** The screen point at the mean of a loaded object's vertices (inside a convex outline). */
	ScreenPoint inside(int id)
	{
		for (MapObject m : main.visibleObjects)
		{
			// The mean uses only each edge's start point, because each edge ends where the next
			// one starts. For example, a square with corners (0,0), (0,2), (2,2) and (2,0) gives
			// (1,1).
			if (m.id != id) continue;
			double lon = 0, lat = 0;
			for (MapObject.point e : m.polygon)
			{
				lon += e.x1;
				lat += e.y1;
			}
			return main.mapWrapper.toScreenPoint(lat / m.polygon.size(), lon / m.polygon.size());
		}
		throw new AssertionError("object " + id + " not loaded");
	}

	/** An object whose outline joins the given screen points (x, y pairs). */
	MapObject shape(int... xy)
	{
		MapObject m = new MapObject();
		// The bounds start inverted, so the first vertex sets all four through max and min.
		m.north = -90;
		m.south = 90;
		m.east = -180;
		m.west = 180;
		for (int i = 0; i < xy.length; i += 2)
		{
			GeoPoint a = main.mapWrapper.toGeoPoint(xy[i], xy[i + 1]);
			// Each edge runs from the current pair to the next one, and the modulo closes the
			// outline. With 16 ints, i = 14 takes b from indices 0 and 1, the first point.
			GeoPoint b = main.mapWrapper.toGeoPoint(xy[(i + 2) % xy.length], xy[(i + 3) % xy.length]);
			MapObject.point e = new MapObject.point();
			e.x1 = a.getLon();
			e.y1 = a.getLat();
			e.x2 = b.getLon();
			e.y2 = b.getLat();
			m.polygon.add(e);
			m.north = Math.max(m.north, a.getLat());
			m.south = Math.min(m.south, a.getLat());
			m.east = Math.max(m.east, a.getLon());
			m.west = Math.min(m.west, a.getLon());
		}
		return m;
	}

	boolean hit(MapObject m, int x, int y)
	{
		return main.overlayRenderer.isPointInside(main.mapWrapper.toGeoPoint(x, y), x, y, m, m.polygon);
	}

	void assertPlace(double lat, double lon, float zoom)
	{
		// The middle pixel is converted back to a geo point; the zoom must match exactly as a
		// float.
		GeoPoint c = main.mapWrapper.toGeoPoint(main.mapWrapper.getWidth() / 2f, main.mapWrapper.getHeight() / 2f);
		assertEquals(lat, c.getLat(), 1e-4);
		assertEquals(lon, c.getLon(), 1e-4);
		assertEquals(zoom, main.mapWrapper.getZoomScale(), 0);
	}
}
