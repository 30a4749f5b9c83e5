/*
 * Drives the app's first screen under Robolectric against a local ResultsService that is started
 * once for the class and shared through the static field with ResultsActivityTest and Start. Each
 * test points both activities at the service's current address and launches the app as the
 * launcher would. It then clicks a button or moves the spinner and polls with waitFor until the
 * background answer reaches the main looper. Finally it checks the request the service logged and
 * the extras of the results screen that was started.
 */
package com.torbemex.srilottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Spinner;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import resultsservice.ResultsService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Every startService call reassigns this field, including the restart at the end of the
	 * service-down test, so its URL must be read again before each test.
	 */
	static ResultsService service;

	@BeforeClass
	public static void startService() throws Exception {
		// Port 0 lets the system pick a free port, so the real port is known only from url() after
		// binding.
		service = new ResultsService(0);
	}

	@AfterClass
	public static void stopService() {
		service.stop();
	}

	@Before
	public void pointAppAtService() {
		// Clearing lastRequest stops a request left over from an earlier test from passing the
		// path assertions.
		MainActivity.domain = ResultsActivity.domain = service.url();
		service.lastRequest = null;
	}

	/** Opens the activity that the manifest names as the launcher, as Android's launcher does. */
	static MainActivity launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Fails if the manifest names a different launcher activity.
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Runs whatever setup posted to the main looper, so the screen has settled before the test
		// acts on it.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Idles the main looper until the background request's answer has come. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The loop runs at most 500 rounds of 20 ms, about ten seconds. The sleep lets the request
		// thread finish, and idle() runs the callback that thread posts to the main looper. The
		// final assert fails the test on time-out.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static Intent waitForResultsScreen(Activity activity) throws InterruptedException {
		// peek leaves the intent in place, so getNextStartedActivity below still gets it.
		// Robolectric only records the start and does not open the screen.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ResultsActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void opensWithLotteryButtonsSpinnerAndMenu() {
		MainActivity activity = launch();
		ViewGroup buttons = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.scrollView1)).getChildAt(0);
		// There are thirteen lottery buttons; the spinner has one entry more, position 0, which
		// picks no lottery.
		assertEquals(13, buttons.getChildCount());
		for (int i = 0; i < 13; i++)
			assertTrue(buttons.getChildAt(i).hasOnClickListeners());
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinLots);
		assertEquals(14, spinner.getCount());
		assertEquals("AIRPORT SUPER DRAW", spinner.getItemAtPosition(1));
		assertEquals("VASANA SAMPATHA", spinner.getItemAtPosition(13));
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
	}

	@Test
	public void lotteryButtonOpensItsLatestThreeDraws() throws Exception {
		MainActivity activity = launch();
		activity.findViewById(R.id.ImageButtonJathSam).performClick();
		// The click is expected to show a progress dialog at once, before the answer comes, and
		// the last assert expects it dismissed once the results screen has been started.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		Intent results = waitForResultsScreen(activity);
		assertEquals("/svc/gettop?lt=jathsam&mod=" + Build.BRAND + "@" + Build.MODEL + "&v=1.0", service.lastRequest);
		// Expects three draws joined by "~", newest first, with the first ending in its image
		// segment "three" and the third in "twelve", followed by a trailing newline.
		assertTrue(results.getStringExtra("lotresult").matches("2880@[^~]*@three~2879@[^~]*~2878@[^~]*@twelve\n"));
		assertEquals("jathsam", results.getStringExtra("lottype"));
		assertTrue(results.getBooleanExtra("IsSmallBall", false));
		assertEquals("JATHIKA SAMPATHA", results.getStringExtra("LotteryName"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void spinnerPositionSendsItsLotteryAndPositionZeroNothing() throws Exception {
		MainActivity activity = launch();
		assertNull(ShadowDialog.getLatestDialog());

		((Spinner) activity.findViewById(R.id.spinLots)).setSelection(7);
		Intent results = waitForResultsScreen(activity);
		assertEquals("maha", results.getStringExtra("lottype"));
		assertEquals("MAHAJANA SAMPATHA", results.getStringExtra("LotteryName"));
	}

	@Test
	public void serviceDownShowsNoInternetOnBothScreens() throws Exception {
		String noInternet = "Internet is required for this feature. Please check the internet connection";
		// With the server stopped, connections to its old port fail, which should give the
		// no-internet toast and start no results screen.
		service.stop();
		try {
			MainActivity activity = launch();
			activity.findViewById(R.id.ImageButtonAirport).performClick();
			waitFor(() -> ShadowToast.getLatestToast() != null);
			assertEquals(noInternet, ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(activity).getNextStartedActivity());

			// Clears the first toast so that the second waitFor waits for a new one from the
			// results screen.
			ShadowToast.reset();
			ResultsActivity results = ResultsActivityTest.open("airp", false);
			results.findViewById(R.id.btnDateSearch).performClick();
			waitFor(() -> ShadowToast.getLatestToast() != null);
			assertEquals(noInternet, ShadowToast.getTextOfLatestToast());
		} finally {
			// Starts a new service on a new free port for the later tests; the next @Before points
			// the app at it, and @AfterClass stops it.
			startService();
		}
	}
}
