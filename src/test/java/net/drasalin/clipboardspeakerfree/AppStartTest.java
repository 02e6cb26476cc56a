/*
 * Robolectric tests of the first start of MainActivity. The first test checks the main views, that
 * an ad banner is the last child of the main layout, and that the speech service was requested. It
 * then accepts the licence and checks that a second start shows no dialog. The second test
 * declines and expects the activity to finish.
 */
package net.drasalin.clipboardspeakerfree;

import static net.drasalin.clipboardspeakerfree.SpeakingTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startShowsMainScreenAndEulaOnce() {
		MainActivity act = Robolectric.setupActivity(MainActivity.class);
		assertTrue(act.findViewById(R.id.et_copied_string) instanceof EditText);
		assertNotNull(act.findViewById(R.id.btn_speak));
		assertNotNull(act.findViewById(R.id.btn_stop));
		assertNotNull(act.findViewById(R.id.btn_share));
		assertTrue(act.findViewById(R.id.translateWebView) instanceof WebView);
		LinearLayout mll = act.findViewById(R.id.mll);
		assertTrue(mll.getChildAt(mll.getChildCount() - 1) instanceof AdView);
		// getNextStartedService pops the start request, so this checks that starting the activity
		// asked for PthTts.
		assertEquals(PthTts.class.getName(), shadowOf(act).getNextStartedService().getComponent().getClassName());

		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.eula), shadowOf(eula).getMessage().toString());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted on the main looper, so the dismiss has happened before
		// isShowing is read.
		idle();
		assertFalse(eula.isShowing());

		// Clearing the dialog record means a null below can only come from the second start, which
		// sees the accepted flag the first start stored.
		ShadowAlertDialog.reset();
		Robolectric.setupActivity(MainActivity.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void decliningEulaClosesActivity() {
		MainActivity act = Robolectric.setupActivity(MainActivity.class);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(act.isFinishing());
	}
}
