package com.oa.wikimapia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;

import com.oa.wikimapia.stub.StubServer;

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
		assertEquals(1, requests("apikey.example/jdmcd.php"));
		assertTrue(requests("function=box") >= 1);
		assertTrue(rows("tobject") >= 5);
		assertTrue(pixels(Color.RED) > 200);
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
		AppState.mapName = "map";
		AppState.onlineEnabled = true;

		start();
		assertEquals(2, AppState.mapType);
		assertNotNull(main.osmMapView);
		assertFalse(AppState.onlineEnabled);
		frames(1);
		GeoPoint centre = main.mapWrapper.toGeoPoint(main.mapWrapper.getZoom() / 2, main.mapWrapper.getMinZoom() / 2);
		assertEquals(55.7601, centre.getLat(), 0.001);
		assertEquals(37.6052, centre.getLon(), 0.001);
		assertEquals(16, main.mapWrapper.getZoomScale(), 0.01);
		assertEquals(main.getString(R.string.download_finished), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(main.dialogShowing);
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
		ApiKeyHelper.lastFetchSeconds -= 301;
		assertFalse(key.equals(ApiKeyHelper.getApiKey()));
		assertEquals(2, requests("jdmcd.php"));

		server.stop();
		ApiKeyHelper.lastFetchSeconds = 0;
		assertEquals(AppState.appKey, ApiKeyHelper.getApiKey());
		server = StubServer.start(Integer.getInteger("http.proxyPort", 18089));
	}

	@Test
	public void theKeyLimitStopsTheLoadAndIsShown()
	{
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
		assertEquals(2, requests("jdmcd.php"));
		assertTrue(rows("tobject") >= 5);
	}
}
