package com.oa.wikimapia;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.billing.service.BillingClient;
import com.oa.wikimapia.stub.StubServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs the app in Robolectric against the stub server, which the proxy settings of the test JVM
 * (pom.xml) point every request at.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase
{
	StubServer server;
	ActivityController<MainActivity> controller;
	MainActivity main;
	Bitmap screen;

	@Before
	public void startServer() throws Exception
	{
		// The stub listens on the JVM's proxy port, or on 18089 when the property is unset, so
		// every proxied request reaches it.
		server = StubServer.start(Integer.getInteger("http.proxyPort", 18089));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the sandbox keeps statics from test to test
		ApiKeyHelper.apiKey = "";
		ApiKeyHelper.lastFetchSeconds = 0;
		// Cleared so that a loader, service or dialog left by an earlier test is not taken as
		// current.
		AppState.loaderThread = null;
		AppState.downloadService = null;
		TwoProgressDialogNew.instance = null;
		BillingClient.clearPurchasesForTest();
	}

	@After
	public void stopServer()
	{
		// Pending tasks finish before the server stops, so none is still running when the next
		// test starts.
		waitFor(() -> !busy());
		server.stop();
	}

	MainActivity start()
	{
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		return main;
	}

	/** Draws the window n times, as the screen would, letting the main looper and tasks run. */
	void frames(int n)
	{
		View root = main.getWindow().getDecorView();
		// Sized once from the decor view. pixels() reads whatever was drawn here last, so it needs
		// at least one frames() call first.
		if (screen == null) screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < n; i++)
		{
			root.draw(new Canvas(screen));
			idle(50);
		}
	}

	/** Draws frames until the objects in view are loaded and rendered. */
	void load()
	{
		// Drawing starts the load, the wait lets it finish, and the next frames draw what was
		// loaded. Two rounds cover a second load started by the first result.
		frames(2);
		waitFor(() -> !busy());
		frames(3);
		waitFor(() -> !busy());
		frames(2);
	}

	boolean busy()
	{
		// Before the overlay renderer exists, only the loader can be running.
		if (main == null || main.overlayRenderer == null) return AppState.isLoaderRunning();
		return running(main.overlayRenderer.loadTask) || running(main.overlayRenderer.renderTask) || running(main.descriptionTask) || AppState.isLoaderRunning();
	}

	static boolean running(AsyncTask task)
	{
		return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
	}

	static void idle(long ms)
	{
		try
		{
			// The real sleep lets background threads make progress. The main looper is then
			// advanced by the same time, so work posted to it runs.
			Thread.sleep(ms);
		} catch (InterruptedException e)
		{
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static void waitFor(BooleanSupplier condition)
	{
		// At most 300 tries of 50 ms, about 15 s. On timeout it returns quietly and the asserts
		// that follow report the failure.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			idle(50);
	}

	int rows(String table)
	{
		Cursor c = main.database.rawQuery("select count(*) from " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	int requests(String part)
	{
		int n = 0;
		// The stub adds requests from its own threads, so the list is read under its lock.
		synchronized (server.requests)
		{
			for (String r : server.requests)
				if (r.contains(part)) n++;
		}
		return n;
	}

	/** Counts the screen's pixels of a colour, e.g. the outlines' red. */
	int pixels(int color)
	{
		int n = 0;
		for (int y = 0; y < screen.getHeight(); y++)
			for (int x = 0; x < screen.getWidth(); x++)
				if ((screen.getPixel(x, y) & 0xFFFFFF) == (color & 0xFFFFFF)) n++;
		return n;
	}
}
