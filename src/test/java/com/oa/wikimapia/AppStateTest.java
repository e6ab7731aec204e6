/*
 * Robolectric tests that drive the app through AppTestBase's start, load and frame helpers against
 * StubServer, checking the first map load, outline drawing, date-line wrapping in box parsing,
 * state kept across a restart, the key reuse window and the key-limit error.
 */
package com.oa.wikimapia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;

import com.oa.wikimapia.stub.StubServer;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class AppStateTest extends AppTestBase
{
	@Test
	public void freshStartOpensTheSchemeMapAndOutlinesTheObjectsInView()
	{
		start();
		assertEquals("map", AppState.mapName);
		assertNotNull(main.yandexMapView);
		load();
		assertEquals(1, requests("https://apikey.example/jdmcd.php"));
		assertTrue(requests("function=box") >= 1);
		assertTrue(rows("tobject") >= 5);
		// Over 200 red pixels shows outlines were drawn in the default custom colour "red".
		assertTrue(pixels(Color.RED) > 200);
	}

	@Test
	public void anObjectWithoutAnOutlineIsSkippedAndTheOthersAreStillDrawn()
	{
		start();
		// one point inside the view; its area of 0 puts it first in the list that is drawn
		MapObject dot = new MapObject();
		dot.id = 9999;
		dot.name = "Dot";
		dot.url = "http://wikimapia.org/9999/Dot";
		dot.north = dot.south = 55.7520;
		dot.east = dot.west = 37.6170;
		ArrayList<MapObject> list = new ArrayList<MapObject>();
		list.add(dot);
		// Saving needs the column indexes set up first and the insert helper closed after.
		PlaceLoadTask.initColumnIndexes(main.database);
		PlaceLoadTask.saveToDatabase(main.database, list);
		PlaceLoadTask.closeInsertHelper();
		load();
		assertEquals(0, main.visibleObjects.get(0).polygon.size());
		assertTrue(pixels(Color.RED) > 200);
	}

	@Test
	public void longitudesPastTheDateLineWrapByAWholeTurn() throws Exception
	{
		ResponseData r = new ResponseData();
		r.text = "{\"folder\":[{\"id\":\"7\",\"name\":\"Across\",\"url\":\"http://wikimapia.org/7/Across\","
				+ "\"north\":-16.7,\"south\":-16.8,\"east\":180.1,\"west\":179.9,\"polygon\":"
				+ "[{\"x\":179.9,\"y\":-16.7},{\"x\":180.1,\"y\":-16.7},{\"x\":-180.2,\"y\":-16.8}]}]}";
		r.error = "";
		ArrayList<MapObject> places = new ArrayList<MapObject>();
		PlaceLoadTask.parseBoxResults(r, places);
		MapObject m = places.get(0);
		// East 180.1 is above 180, so minus 360 gives -179.9; -180.2 is below -180, so plus 360
		// gives 179.8.
		assertEquals(-179.9, m.east, 1e-9);
		assertEquals(-179.9, m.polygon.get(1).x1, 1e-9);
		assertEquals(179.8, m.polygon.get(2).x1, 1e-9);
	}

	@Test
	public void aRestartKeepsTheSettingsThePlaceAndReportsADownloadThatEndedWhileAway()
	{
		start();
		AppState.mapName = "osm";
		AppState.onlineEnabled = false;
		AppState.saveSettings();
		main.mapWrapper.moveTo(55.7601, 37.6052, 16, false);
		DownloadState finished = new DownloadState();
		finished.lat1 = 55.76;
		finished.finished = true;
		DownloadServiceNew.saveState(finished, main.database);
		controller.pause().stop().destroy();
		// The statics are reset by hand, so the checks after the restart pass only if the values
		// come back from SharedPreferences.
		AppState.mapName = "map";
		AppState.onlineEnabled = true;

		start();
		assertEquals(2, AppState.mapType);
		assertNotNull(main.osmMapView);
		assertFalse(AppState.onlineEnabled);
		frames(1);
		GeoPoint centre = main.mapWrapper.toGeoPoint(main.mapWrapper.getWidth() / 2, main.mapWrapper.getHeight() / 2);
		assertEquals(55.7601, centre.getLat(), 0.001);
		assertEquals(37.6052, centre.getLon(), 0.001);
		assertEquals(16, main.mapWrapper.getZoomScale(), 0.01);
		assertEquals(main.getString(R.string.download_finished), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(main.dialogShowing);
		// Showing a finished download's dialog deletes its row.
		assertEquals(0, rows("taborteddownl"));
	}

	@Test
	public void theKeyIsReusedFor300SecondsThenFetchedAgainAndADeadKeyServerGivesTheAppKey() throws Exception
	{
		start();
		String key = ApiKeyHelper.getApiKey();
		assertTrue(key.startsWith("k"));
		assertEquals(key, ApiKeyHelper.getApiKey());
		assertEquals(1, requests("jdmcd.php"));
		// Moving the fetch time back 301 seconds puts it past the 300-second window, forcing a
		// second fetch.
		ApiKeyHelper.lastFetchSeconds -= 301;
		assertFalse(key.equals(ApiKeyHelper.getApiKey()));
		assertEquals(2, requests("jdmcd.php"));

		server.stop();
		ApiKeyHelper.lastFetchSeconds = 0;
		// With the key server stopped and the fetch time cleared, the fallback AppState.appKey
		// comes back.
		assertEquals(AppState.appKey, ApiKeyHelper.getApiKey());
		server = StubServer.start(Integer.getInteger("http.proxyPort", 18089));
	}

	@Test
	public void theKeyLimitStopsTheLoadAndIsShown()
	{
		// A limit of 0 makes the stub answer with the key-limit error, so nothing is stored and
		// its message is toasted.
		server.keyLimit = 0;
		start();
		load();
		assertEquals(0, rows("tobject"));
		assertEquals("Key limit reached", ShadowToast.getTextOfLatestToast());

		// the next start fetches a new key instead of the used-up one
		server.keyLimit = 1000;
		controller.pause().stop().destroy();
		start();
		load();
		// checkKeyLimit cleared and saved lastFetchSeconds, so the restart fetches once more: two
		// requests in all.
		assertEquals(2, requests("jdmcd.php"));
		assertTrue(rows("tobject") >= 5);
	}
}
