/*
 * Tests the results screen under Robolectric by starting it directly with the extras MainActivity
 * would pass, mostly the three draws in TOP3. It then reads back the texts, ball drawables and
 * colours the screen lays out. Search tests type a number or pick a date, click a search button,
 * and poll with MainActivityTest.waitFor until the answer from the shared ResultsService has
 * filled the search row. The service is the static one in MainActivityTest, which this class
 * starts and stops itself, so the class runs alone or in one run with that class.
 */
package com.torbemex.srilottery;

import static com.torbemex.srilottery.MainActivityTest.service;
import static com.torbemex.srilottery.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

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

@RunWith(RobolectricTestRunner.class)
public class ResultsActivityTest {

	/** Three draws as MainActivity hands them on: its reader ends the answer with "\n". */
	static final String TOP3 = "3120@14/12/2026@0,3-7|12|31|44|58|63@eleven~3119@7/12/2026@-2|19|27|40|51|66"
			+ "~3118@30/11/2026@2-9|15|22|38|47|70\n";

	@BeforeClass
	public static void startService() throws Exception {
		// Replaces MainActivityTest.service with a new instance on a free port. The static import
		// reads the field on each use, so these tests see the new instance.
		MainActivityTest.startService();
	}

	@AfterClass
	public static void stopService() {
		MainActivityTest.stopService();
	}

	@Before
	public void pointAppAtService() {
		// lastRequest is not cleared here; each test reads it only after its own request has been
		// answered, which overwrites it.
		MainActivity.domain = ResultsActivity.domain = service.url();
	}

	static ResultsActivity open(String lottype, boolean isSmallBall) {
		return open(TOP3, lottype, isSmallBall);
	}

	/**
	 * Builds the four extras the results screen is expected to get from MainActivity; LotteryName
	 * is fixed, since only the name text is checked against it.
	 */
	static ResultsActivity open(String lotresult, String lottype, boolean isSmallBall) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultsActivity.class)
				.putExtra("lotresult", lotresult).putExtra("lottype", lottype)
				.putExtra("IsSmallBall", isSmallBall).putExtra("LotteryName", "MAHAJANA SAMPATHA");
		ResultsActivity activity = Robolectric.buildActivity(ResultsActivity.class, intent).setup().get();
		// Runs what the activity posted during setup, so the draws are laid out before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static String text(ResultsActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void assertBall(LinearLayout row, int index, String number, int background, int color) {
		TextView ball = (TextView) row.getChildAt(index);
		assertEquals(number, ball.getText().toString());
		// getCreatedFromResId tells which drawable resource the background was made from, and that
		// is how highlighted balls are told apart from plain ones.
		assertEquals(background, shadowOf(ball.getBackground()).getCreatedFromResId());
		assertEquals(color, ball.getCurrentTextColor());
	}

	@Test
	public void showsTheLatestThreeDrawsWithSmallBalls() {
		ResultsActivity activity = open("maha", true);
		assertEquals("MAHAJANA SAMPATHA", text(activity, R.id.txtLotname));
		assertEquals("3120", text(activity, R.id.textViewDrawNo));
		// Each date is expected inside spaces and parentheses, after the draw number in its own
		// view.
		assertEquals(" (14/12/2026) ", text(activity, R.id.textViewDate));
		assertEquals("3119", text(activity, R.id.textViewSecondDrawNo));
		assertEquals(" (7/12/2026) ", text(activity, R.id.textViewSecondDate));
		assertEquals("3118", text(activity, R.id.textViewThirdDrawNo));
		assertEquals(" (30/11/2026) ", text(activity, R.id.textViewThirdDate));

		LinearLayout first = (LinearLayout) activity.findViewById(R.id.LinResults);
		// Traces the first TOP3 draw, 0,3-7|12|31|44|58|63@eleven, which gives six balls and an
		// image. Indexes 0 and 3 before the dash should mark balls 7 and 44 with the first and
		// second highlight, shown in black text. The other balls stay red with white text, and
		// "eleven" picks the image's drawable.
		assertEquals(7, first.getChildCount());
		// The xs drawables follow from IsSmallBall being true; the number-search test opens the
		// screen with false and expects the larger drawables.
		assertBall(first, 0, "7", R.drawable.highlightfirstxs, Color.BLACK);
		assertBall(first, 1, "12", R.drawable.redballxs, Color.WHITE);
		assertBall(first, 3, "44", R.drawable.highlightsecondxs, Color.BLACK);
		assertEquals(R.drawable.eleven, shadowOf(((ImageView) first.getChildAt(6)).getDrawable()).getCreatedFromResId());
		LinearLayout second = (LinearLayout) activity.findViewById(R.id.LinResultsSecond);
		// The second draw has an empty list before the dash and no image segment, so it gives six
		// plain red balls and nothing else.
		assertEquals(6, second.getChildCount());
		assertBall(second, 0, "2", R.drawable.redballxs, Color.WHITE);
		LinearLayout third = (LinearLayout) activity.findViewById(R.id.LinResultsThird);
		assertBall(third, 5, "70", R.drawable.redballxs, Color.WHITE);
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
	}

	@Test
	public void noResultsOnOpeningShowsToast() {
		// A NORESULTS answer is expected to end in a toast, with no balls laid out.
		ResultsActivity activity = open("NORESULTS\n", "supbal", false);
		assertEquals("No Lottery Results Found!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((LinearLayout) activity.findViewById(R.id.LinResults)).getChildCount());
	}

	@Test
	public void numberSearchFillsTheSearchRowAndAnEmptyNumberHidesIt() throws Exception {
		ResultsActivity activity = open("samrekha", false);
		LinearLayout row = (LinearLayout) activity.findViewById(R.id.LinUserSearch);
		EditText number = (EditText) activity.findViewById(R.id.editTextDrawNo);
		number.setText("928");
		// The service finds draw 928 by its first "@" segment and answers with that single draw.
		activity.findViewById(R.id.btnNoSearch).performClick();
		// Waits until the answer has been laid out as balls in the search row.
		waitFor(() -> row.getChildCount() > 0);
		assertEquals("/svc/getresult?lt=samrekha&ltno=928", service.lastRequest);
		assertEquals("928", text(activity, R.id.textViewSearchDrawNo));
		assertEquals(" (26/11/2026) ", text(activity, R.id.textViewSearchDate));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSearchRes).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.LinearSearchResTop).getVisibility());
		assertEquals(6, row.getChildCount());
		assertBall(row, 0, "X", R.drawable.redball, Color.WHITE);
		assertBall(row, 2, "24", R.drawable.highlightfirst, Color.BLACK);
		assertBall(row, 4, "56", R.drawable.highlightsecond, Color.BLACK);

		// An empty number is expected to give the no-results toast and to hide both search layouts
		// that the first search made visible.
		number.setText("");
		activity.findViewById(R.id.btnNoSearch).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("No Lottery Results Found!", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, activity.findViewById(R.id.layoutSearchRes).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.LinearSearchResTop).getVisibility());
	}

	@Test
	public void searchWithoutExtrasStillAsks() throws Exception {
		// Builds the screen with no intent extras at all. The missing lottype is expected in the
		// query as the text null. The service keeps no draws under that code and answers ERROR,
		// for which the app is expected to show the same toast as for no results.
		ResultsActivity activity = Robolectric.buildActivity(ResultsActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.editTextDrawNo)).setText("928");
		activity.findViewById(R.id.btnNoSearch).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("/svc/getresult?lt=null&ltno=928", service.lastRequest);
		assertEquals("No Lottery Results Found!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pickedDateIsShownAndSearched() throws Exception {
		ResultsActivity activity = open("jayod", false);
		Button date = (Button) activity.findViewById(R.id.buttonDate);
		// The button should start on today's date as day/month/year without zero padding; Calendar
		// months count from 0, hence the +1.
		Calendar today = Calendar.getInstance();
		assertEquals(today.get(Calendar.DATE) + "/" + (today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.YEAR),
				date.getText().toString());

		date.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.DECEMBER is month 11 and is shown as 12. The positive button runs the picker's
		// date callback, and idling runs anything that callback posts.
		picker.updateDate(2026, Calendar.DECEMBER, 8);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("8/12/2026", date.getText().toString());

		activity.findViewById(R.id.btnDateSearch).performClick();
		waitFor(() -> ((LinearLayout) activity.findViewById(R.id.LinUserSearch)).getChildCount() > 0);
		// The slashes go into the query unencoded; the service decodes ltdt and answers the first
		// draw whose second segment equals that date.
		assertEquals("/svc/getresult?lt=jayod&ltdt=8/12/2026", service.lastRequest);
		assertEquals("1209", text(activity, R.id.textViewSearchDrawNo));
	}
}
