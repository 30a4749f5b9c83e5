/*
 * Runs the app once to look at it rather than to check it. It uses MainActivityTest's launch and
 * polling helpers, selects the spinner entry named by the lottery property, then prints and
 * renders whichever screen results.
 */
package com.torbemex.srilottery;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import resultsservice.ResultsService;

/**
 * The app's start, no test: starts the results service stand-in, opens the app as Android's launcher
 * does, picks the lottery named by -Dlottery (as the spinner lists it), then prints the screen that
 * results and saves it as target/screen.png. Run: mvn test -Dtest=Start -Dlottery="JAYODA"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void run() throws Exception {
		MainActivityTest.startService();
		MainActivity.domain = ResultsActivity.domain = MainActivityTest.service.url();
		MainActivity main = MainActivityTest.launch();
		Spinner spinner = (Spinner) main.findViewById(R.id.spinLots);
		// Position 0 is skipped because it picks nothing. A missing property or an unmatched name
		// leaves the selection at 0, and if several names match, the last one wins.
		for (int i = 1; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(System.getProperty("lottery")))
				spinner.setSelection(i);
		// The wait ends at once when nothing was selected; otherwise it ends when a results screen
		// is started or a toast, such as the no-internet one, appears.
		MainActivityTest.waitFor(() -> spinner.getSelectedItemPosition() == 0 || shadowOf(main).peekNextStartedActivity() != null
				|| ShadowToast.getLatestToast() != null);
		View screen = main.getWindow().getDecorView();
		Intent results = shadowOf(main).getNextStartedActivity();
		// Robolectric only records the started intent, so the results screen is built from it
		// here; without an intent, the main screen is the one printed.
		if (results != null)
			screen = Robolectric.buildActivity(ResultsActivity.class, results).setup().get().getWindow().getDecorView();
		shadowOf(Looper.getMainLooper()).idle();
		print(screen);
		if (ShadowToast.getLatestToast() != null)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		// The class's NATIVE graphics mode is what lets draw() paint real pixels into this bitmap.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if the target
		// folder does not exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		MainActivityTest.stopService();
	}

	/** Prints the texts shown, a line for each layout of views. */
	private static void print(View view) {
		// A hidden view is skipped together with all of its children.
		if (!view.isShown())
			return;
		// Buttons and EditTexts are TextViews too, so their texts print as well.
		if (view instanceof TextView)
			System.out.print(((TextView) view).getText() + " ");
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i));
			// A group whose first child is not a group, or that has no children at all, ends a
			// line, so each row of leaf views prints on its own line.
			if (!(group.getChildAt(0) instanceof ViewGroup))
				System.out.println();
		}
	}
}
