/*
 * Prints what one start of the app leaves on screen: the activity's title and the service's class,
 * the view tree under the main layout, and the latest dialog's title and message when there is
 * one. The service is built through SpeakingTest.startService and destroyed at the end.
 */
package net.drasalin.clipboardspeakerfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

// Starts the app in its host, Robolectric (mvn -q test -Dtest=Start); the test suite leaves it out.
@RunWith(RobolectricTestRunner.class)
public class Start {

	static void print(View v, String indent) {
		// TextView subclasses, such as buttons and edit fields, also print their text in quotes.
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + text);
		// Walks the tree depth first, indenting each level two more spaces.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}

	@Test
	public void start() {
		MainActivity act = Robolectric.setupActivity(MainActivity.class);
		ServiceController<PthTts> service = SpeakingTest.startService(act);

		System.out.println(act.getTitle() + " started, with its service " + service.get().getClass().getSimpleName());
		print(act.findViewById(R.id.mll), "  ");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// getLatestAlertDialog is null when no dialog was shown, so nothing is printed then.
		if (dialog != null) System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
		service.destroy();
	}
}
