/*
 * Covers the settings list reached from the cust menu item. Its rows open download options, view
 * options and about, and the fourth row, when shown, starts a purchase that removes ads. openCust,
 * openRow and open walk from the menu to CustActivity and on to the row's screen, building each
 * activity from the intent the one before it started. Tests then check what was written to the
 * "settings" preferences and how the map, the server requests and the ad banners react.
 * BillingClient's test hooks decide whether ads count as bought.
 */
package com.oa.wikimapia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.adnetwork.ads.AdView;
import com.billing.service.BillingClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class SettingsTest extends AppTestBase
{
	@Test
	public void downloadOptionsSaveTextAndImagesAndTextOffForcesImagesOff()
	{
		start();
		DownlCustActivity screen = openRow(0, DownlCustActivity.class);
		CheckBox text = screen.findViewById(R.id.custtext);
		CheckBox images = screen.findViewById(R.id.custimg);
		assertTrue(text.isChecked());
		assertFalse(images.isChecked());
		// A click saves at once; no separate save step is needed.
		images.performClick();
		assertTrue(settings().getBoolean("customImageEnabled", false));

		// Turning text off also writes images as off, unchecks and disables the image box and
		// greys its label custt2.
		text.performClick();
		assertFalse(settings().getBoolean("customTextEnabled", true));
		assertFalse(settings().getBoolean("customImageEnabled", true));
		assertFalse(images.isChecked());
		assertFalse(images.isEnabled());
		assertEquals(Color.GRAY, ((TextView) screen.findViewById(R.id.custt2)).getCurrentTextColor());
	}

	@Test
	public void viewOptionsAreSavedAndTheOverlayAndNextRequestsUseThem()
	{
		start();
		load();
		// The red pixel and box request counts are taken as a baseline before the options change.
		int red = pixels(Color.RED);
		int boxes = requests("function=box");
		assertTrue(red > 200);
		ViewCustActivity screen = openRow(1, ViewCustActivity.class);
		// Spinner positions map to saved values: colour 1 gives "blue", width 3 gives 4 and
		// language 2 gives "de".
		select(screen, R.id.color_spinner, 1);
		select(screen, R.id.width_spinner, 3);
		select(screen, R.id.lan_spinner, 2);
		screen.findViewById(R.id.touch).performClick();
		SharedPreferences settings = settings();
		assertEquals("blue", settings.getString("customColor", ""));
		assertEquals(4, settings.getInt("customWidth", 0));
		assertEquals("de", settings.getString("language", ""));
		assertFalse(settings.getBoolean("touchEnabled", true));

		// back on the map, moved onto the Kremlin Senate
		main.mapWrapper.moveTo(55.7524, 37.6189, 15, false);
		load();
		assertTrue(requests("function=box") > boxes);
		// Every box request made after the change carries language=de.
		assertEquals(requests("function=box") - boxes, requests("language=de"));
		assertEquals(0, pixels(Color.RED));
		// Blue must exceed one and a half times the earlier red, in integer arithmetic; with red
		// at 300, blue must be over 450.
		assertTrue(pixels(Color.BLUE) > red * 3 / 2);
		// fixed mode: the object under the crosshair is selected without a tap
		assertEquals("Kremlin Senate", main.selectedObject.name);
	}

	@Test
	public void aboutShowsTheManifestVersion()
	{
		start();
		AboutActivity screen = openRow(2, AboutActivity.class);
		assertEquals("Version: 1.0", ((TextView) screen.findViewById(R.id.AboutText2)).getText().toString());
	}

	@Test
	public void adsShowUntilBoughtAndTheFourthRowsPurchaseStaysUnpaid()
	{
		start();
		// Before any purchase, both the map and the web screen hold an AdView as the first child
		// of their banner slot.
		assertTrue(((ViewGroup) main.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);
		assertTrue(((ViewGroup) openWeb().findViewById(R.id.adView_web)).getChildAt(0) instanceof AdView);

		CustActivity cust = openCust();
		ListView rows = cust.findViewById(R.id.CustList);
		assertEquals(4, rows.getAdapter().getCount());
		// Row 3 starts the purchase for a result with REQUEST_REMOVE_ADS and the sku "remove_ads".
		// Returning RESULT_OK alone does not mark it bought, so ads still show and the list keeps
		// four rows.
		rows.performItemClick(rows.getChildAt(3), 3, 3);
		ShadowActivity.IntentForResult purchase = shadowOf(cust).getNextStartedActivityForResult();
		assertEquals(AdManager.REQUEST_REMOVE_ADS, purchase.requestCode);
		assertEquals("remove_ads", purchase.intent.getStringExtra("sku"));
		shadowOf(cust).receiveResult(purchase.intent, Activity.RESULT_OK, new Intent());
		assertTrue(main.adHelper.shouldShowAds());
		assertEquals(4, ((ListView) openCust().findViewById(R.id.CustList)).getAdapter().getCount());

		// once bought, the fourth row and the banners go
		BillingClient.markPurchasedForTest("remove_ads");
		assertEquals(3, ((ListView) openCust().findViewById(R.id.CustList)).getAdapter().getCount());
		assertEquals(View.GONE, openWeb().findViewById(R.id.adView_web).getVisibility());
	}

	private CustActivity openCust()
	{
		shadowOf(main).clickMenuItem(R.id.cust);
		return open(shadowOf(main).getNextStartedActivity(), CustActivity.class);
	}

	/** Taps a row of the settings list and opens the screen it starts. */
	private <T extends Activity> T openRow(int row, Class<T> screen)
	{
		CustActivity cust = openCust();
		ListView rows = cust.findViewById(R.id.CustList);
		// getChildAt needs the list laid out; open idles 50 ms after building CustActivity, which
		// provides that.
		rows.performItemClick(rows.getChildAt(row), row, row);
		return open(shadowOf(cust).getNextStartedActivity(), screen);
	}

	private <T extends Activity> T open(Intent intent, Class<T> screen)
	{
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle(50);
		return activity;
	}

	private WebActivity openWeb()
	{
		return Robolectric.buildActivity(WebActivity.class, new Intent(main, WebActivity.class).putExtra("content", "<p>text</p>")).setup().get();
	}

	/** Picks a spinner entry as a user does; the listener hears of it on the next layout. */
	private static void select(Activity screen, int spinner, int position)
	{
		((Spinner) screen.findViewById(spinner)).setSelection(position);
		idle(50);
	}

	private SharedPreferences settings()
	{
		// Uses main's context, so it needs start to have run first, unlike MapScreenTest's static
		// helper.
		return main.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}
}
