package com.oa.wikimapia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTestBase
{
	/**
	 * Must match the app's resume prompt word for word; answerResume asserts it.
	 */
	static final String RESUME = "The last download did not finish. Resume it? (No starts over.)";

	// the places 1001..1008 lie in the opening view; ten photos belong to them
	@Test
	public void downloadsTheVisibleAreaWithDescriptionsAndPhotos()
	{
		start();
		Robolectric.buildActivity(DownlCustActivity.class).setup().get().findViewById(R.id.custimg).performClick();
		TwoProgressDialogNew dialog = openDialog();
		ServiceController<DownloadServiceNew> service = runService();
		waitFor(() -> !AppState.isLoaderRunning());
		idle(50);
		// Photos are step 3 of 3, and the count reads 10/10 once all ten are fetched.
		assertEquals("Step 3 from 3. Downloading photos 10/10", notificationText());
		assertEquals("10/10", ((TextView) dialog.findViewById(R.id.progresst1)).getText().toString());
		assertTrue(dialog.isFinishing());
		stop(service);
		assertEquals(8, rows("tobject"));
		assertEquals(8, rows("tdescr"));
		assertTrue(new File(AppState.getStorageDirectory() + "/p/00/00/1003/1_big.jpg").length() > 0);
		// One request per photo, with no repeats.
		assertEquals(10, requests("photos.wikimapia.org"));
		assertEquals("Download finished", notificationText());
		assertEquals("Download finished", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// the next download starts fresh, without asking to resume
		openDialog();
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void cancelKeepsTheStateAndYesResumesFromTheSavedBlock()
	{
		start();
		interruptAtTheFirstPage();

		// cancel as the resumed download starts: it stops before any request and keeps the block
		TwoProgressDialogNew dialog = openDialog();
		answerResume(AlertDialog.BUTTON_POSITIVE);
		// the held transaction keeps the loader from reading the saved state until cancel is pressed
		main.database.beginTransaction();
		ServiceController<DownloadServiceNew> service = runService();
		// Waiting until the service registers itself makes sure the cancel reaches this run.
		waitFor(() -> AppState.downloadService == service.get());
		dialog.findViewById(R.id.progress_btn).performClick();
		// The transaction ends only after the click, so the loader sees the cancel before it can
		// read the state.
		main.database.endTransaction();
		stop(service);
		assertTrue(dialog.isFinishing());
		// Both requests come from the interrupted first run; the cancelled run adds none.
		assertEquals(2, requests("place.getbyarea"));
		assertNull(notificationText());
		assertEquals(RESUME, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		DownloadState state = new DownloadState();
		AppState.loadDownloadState(state);
		// The one saved block is kept, with page 1 still to fetch.
		assertEquals(1, state.blocks.size());
		assertEquals(1, ((DownloadBlock) state.blocks.get(0)).firstPage);

		// yes: the saved block's page is fetched without counting the area again
		openDialog();
		answerResume(AlertDialog.BUTTON_POSITIVE);
		stop(runService());
		// The area count from the first run is not repeated on resume.
		assertEquals(1, requests("count=5"));
		// Page 1 is requested twice: the refused try and the resumed one.
		assertEquals(2, requests("page=1&count=100"));
		assertEquals(8, rows("tobject"));
		assertEquals(8, rows("tdescr"));
		assertEquals("Download finished", notificationText());
	}

	@Test
	public void noClearsTheSavedStateAndStartsOver()
	{
		start();
		interruptAtTheFirstPage();
		openDialog();
		answerResume(AlertDialog.BUTTON_NEGATIVE);
		stop(runService());
		// count=5 appears twice because No discards the saved block and the area is counted again.
		assertEquals(2, requests("count=5"));
		assertEquals(8, rows("tobject"));
		assertEquals("Download finished", notificationText());
	}

	@Test
	public void aDownloadCancelledAfterItsLastDescriptionResumesWithThePhotos()
	{
		start();
		AppState.customImageEnabled = true;
		AppState.saveSettings();
		openDialog();
		DownloadState state = new DownloadState();
		AppState.loadDownloadState(state);
		stop(runService());
		// the row a cancel leaves when pressed during the last description's request
		state.step = 2;
		// Step 2 with current equal to total means all 8 descriptions are done, so the resume goes
		// on to the photos.
		state.current = state.total = 8;
		DownloadServiceNew.saveState(state, main.database);
		openDialog();
		answerResume(AlertDialog.BUTTON_POSITIVE);
		stop(runService());
		// 10 photo requests from the first run and 10 from the resume.
		assertEquals(20, requests("photos.wikimapia.org"));
		assertEquals("Download finished", notificationText());
	}

	@Test
	public void anAreaOverSixtyKilometresIsRefused()
	{
		start();
		// At zoom 9 the view is too high for the 60 km limit, though its width fits.
		main.mapWrapper.moveTo(55.7520, 37.6175, 9, false);
		TwoProgressDialogNew dialog = openDialog();
		// 54 km wide but 64 km high
		assertEquals("The area may be at most 60 x 60 km; this one is 54 x 64 km. Zoom in.", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isFinishing());
		// The area is refused before any service starts and before any state is saved.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertEquals(0, rows("taborteddownl"));
	}

	@Test
	public void aFailingServerEndsTheDownloadWithTheError()
	{
		// Every stub response fails with 503.
		server.failStatus = 503;
		start();
		openDialog();
		stop(runService());
		// five tries of the first request
		assertEquals(5, requests("place.getbyarea"));
		assertEquals("Error: Response code 503", notificationText());
		assertEquals("Error: Response code 503", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// the area stays for a resume
		DownloadState state = new DownloadState();
		AppState.loadDownloadState(state);
		// The area stays saved for a resume, and the error is not kept as the state's message.
		assertTrue(state.lat1 != 0);
		assertEquals("", state.message);
	}

	@Test
	public void areasOverTenThousandPlacesSplitIntoQuadrantsAndPagesOfHundred() throws Exception
	{
		// a place count that grows with the area: 9970 in a quadrant, 39970 in the whole
		DownloadServiceNew service = new DownloadServiceNew()
		{
			@Override
			public int fetchPage(double lat1, double lon1, double lat2, double lon2, int page, int count)
			{
				double width = lon2 < lon1 ? lon2 + 360 - lon1 : lon2 - lon1;
				// Square degrees times 40000, minus 30: the whole 1 x 1 area gives 39970 and a 0.5
				// x 0.5 quadrant gives 9970.
				return (int) Math.round((lat1 - lat2) * width * 40000) - 30;
			}

			@Override
			public void refreshProgress()
			{
			}
		};
		// Each quadrant's 9970 places fit under 10000 and make 100 pages of up to 100 (99.7
		// rounded up).
		assertEquals(39970, service.downloadArea(1, 0, 0, 1, 1));
		assertEquals(5, service.state.blocks.size());
		assertBlock(service.state.blocks.get(0), 1, 0, 0.5, 0.5, 100);
		assertBlock(service.state.blocks.get(3), 0.5, 0.5, 0, 1, 100);
		// the 90 places the quadrants did not give make one page of the whole area
		assertBlock(service.state.blocks.get(4), 1, 0, 0, 1, 1);
		// 4 quadrants of 100 pages, plus the one extra page: 401.
		assertEquals(401, service.state.total);

		// across the date line the middle is taken on the unwrapped longitudes
		service.state.blocks.clear();
		// The whole area is 23970 places, so it is split. The middle is 179.8 + 0.3 = 180.1, which
		// wraps to -179.9. Each quadrant is 0.5 x 0.3 x 40000 - 30 = 5970 places, or 60 pages.
		service.downloadArea(1, 179.8, 0, -179.6, 1);
		assertBlock(service.state.blocks.get(0), 1, 179.8, 0.5, -179.9, 60);
		assertBlock(service.state.blocks.get(1), 1, -179.9, 0.5, -179.6, 60);
	}

	static void assertBlock(Object item, double lat1, double lon1, double lat2, double lon2, int lastPage)
	{
		DownloadBlock block = (DownloadBlock) item;
		assertEquals(lat1, block.lat1, 1e-9);
		assertEquals(lon1, block.lon1, 1e-9);
		assertEquals(lat2, block.lat2, 1e-9);
		assertEquals(lon2, block.lon2, 1e-9);
		assertEquals(1, block.firstPage);
		assertEquals(lastPage, block.lastPage);
	}

	/** Opens the download dialog through the menu, as the system would. */
	TwoProgressDialogNew openDialog()
	{
		shadowOf(main).clickMenuItem(R.id.download);
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(TwoProgressDialogNew.class, intent).setup().get();
	}

	void answerResume(int button)
	{
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RESUME, shadowOf(alert).getMessage().toString());
		// The short idle lets the click's handler run before the caller goes on.
		alert.getButton(button).performClick();
		idle(10);
	}

	/** Runs a download that the key limit stops at its first page, after the area was counted. */
	void interruptAtTheFirstPage()
	{
		// A limit of 1 lets the area count through and refuses the first page.
		server.keyLimit = 1;
		openDialog();
		stop(runService());
		assertEquals("Error: Key limit reached", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Restored so the next download in the test is not limited.
		server.keyLimit = 1000;
	}

	/** Runs the service that the dialog started. */
	ServiceController<DownloadServiceNew> runService()
	{
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(intent);
		// No flags, start id 1.
		return Robolectric.buildService(DownloadServiceNew.class, intent).create().startCommand(0, 1);
	}

	/** Waits for the download's end and destroys the stopped service, as the system would. */
	void stop(ServiceController<DownloadServiceNew> service)
	{
		waitFor(() -> !AppState.isLoaderRunning());
		idle(50);
		// The service must have stopped itself; destroy then stands in for the system.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
	}

	String notificationText()
	{
		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(1);
		// Null when no download notification was posted, as after a cancel before any request.
		return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}
