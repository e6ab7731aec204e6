/*
 * Exercises both search modes against the stub server. A place search lists its results in
 * SearchRespActivity, and a tapped row recentres the map. An address search puts geocoder markers
 * on the Yandex overlay. search fills the dialog from the menu, openList builds the result
 * activity from the intent MainActivity started, and assertCentre reads the geo point at the map's
 * middle pixel. Results arrive from background requests, so each test waits for a visible effect
 * before it asserts.
 */
package com.oa.wikimapia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class SearchTest extends AppTestBase
{
	@Test
	public void placeSearchListsTheResultsAndATapRecentresTheMapAndShowsHistory()
	{
		start();
		search("a", false);
		// The list activity starts only after the response arrives, so peek waits without
		// consuming it, and getNextStartedActivity takes it at 717.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		// The query carries the search text and the map centre's latitude.
		assertEquals(1, requests("function=place.search&q=a&lat=55.75"));
		ListView list = openList(shadowOf(main).getNextStartedActivity());
		// all 14 places, nearest to the map centre first
		assertEquals(14, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("Kremlin Senate", ((TextView) row.findViewById(R.id.search_title)).getText().toString());
		assertEquals("building, government", ((TextView) row.findViewById(R.id.search_tags)).getText().toString());
		assertEquals("96 m", ((TextView) row.findViewById(R.id.search_distance)).getText().toString());

		// No view is passed, only position 11; the map recentres on that place, and the list
		// activity starts MainActivity to go back.
		list.performItemClick(null, 11, 11);
		assertCentre(55.75795, 37.6269);
		Intent back = shadowOf((SearchRespActivity) list.getContext()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		View history = main.findViewById(R.id.show_history);
		assertEquals(View.VISIBLE, history.getVisibility());

		// show_history reopens the list scrolled to the row tapped last
		history.performClick();
		ListView again = openList(shadowOf(main).getNextStartedActivity());
		// A first visible row above 0 and a last one at 11 or later show that the list was
		// scrolled so row 11 is in view.
		assertTrue(again.getFirstVisiblePosition() > 0);
		assertTrue(again.getLastVisiblePosition() >= 11);
	}

	@Test
	public void noResultToastsAndHidesHistoryAndAnApiErrorIsShownInADialog()
	{
		start();
		View history = main.findViewById(R.id.show_history);
		// History is made visible first, so the test can see an empty result hide it.
		history.setVisibility(View.VISIBLE);
		search("nowhere", false);
		// The toast comes from the background request, so the test waits for its text before
		// asserting.
		waitFor(() -> main.getString(R.string.search_empty).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(main.getString(R.string.search_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, history.getVisibility());

		// With keyLimit 0 the stub refuses the next request; the error appears in an alert, and no
		// result list is started.
		server.keyLimit = 0;
		search("park", false);
		waitFor(() -> "Key limit reached".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertEquals("Key limit reached", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void addressSearchPutsMarkersWithBalloonsOnTheMapAndMovesToTheFirst()
	{
		start();
		search("Tverskaya", true);
		// The overlay's list is taken once and polled, so waitFor relies on it being the same live
		// list that is filled later.
		List items = main.yandexOverlay.getOverlayItems();
		waitFor(() -> !items.isEmpty());
		// The geocoder request carries the text, JSON format, lang en-US and an ll that starts
		// with the centre longitude, 37.61.
		assertEquals(1, requests("geocode-maps.yandex.ru/1.x/?geocode=Tverskaya&format=json&lang=en-US&ll=37.61"));
		assertEquals(2, items.size());
		OverlayItem first = (OverlayItem) items.get(0);
		assertEquals("Tverskaya Street 1", first.getBalloonItem().getText());
		assertEquals("Tverskaya Street 7", ((OverlayItem) items.get(1)).getBalloonItem().getText());
		// After the markers are added, the map is centred on the first address.
		assertCentre(55.7570, 37.6140);
	}

	/** Opens the search dialog from the menu, types the text, picks the option and presses OK. */
	private void search(String text, boolean address)
	{
		shadowOf(main).clickMenuItem(R.id.search);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.search)).setText(text);
		// Place search needs no radio change; only address search sets radio_address.
		if (address) ((RadioButton) dialog.findViewById(R.id.radio_address)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(50);
	}

	private ListView openList(Intent intent)
	{
		assertEquals(SearchRespActivity.class.getName(), intent.getComponent().getClassName());
		ListView list = Robolectric.buildActivity(SearchRespActivity.class, intent).setup().get().findViewById(R.id.resp_list);
		// The idle lets the list lay out its rows, which getChildAt relies on in the tests.
		idle(50);
		return list;
	}

	private void assertCentre(double lat, double lon)
	{
		// Width and height are halved in integer arithmetic, so the centre pixel is rounded down.
		GeoPoint centre = main.mapWrapper.toGeoPoint(main.mapWrapper.getWidth() / 2, main.mapWrapper.getHeight() / 2);
		assertEquals(lat, centre.getLat(), 0.0001);
		assertEquals(lon, centre.getLon(), 0.0001);
	}
}
