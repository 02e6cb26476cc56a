/*
 * Robolectric tests of the menu and settings of MainActivity and PrefActivity: the engine and
 * language lists, applying changed settings when the settings screen returns, the speech-rate
 * slider, help, the store link with its web fallback, exit, the rating prompt, hardware keys,
 * interstitial ads and the translation error page. Tests borrow the service start, looper and
 * preference helpers from SpeakingTest, and leave any started service for the @After hook to
 * destroy.
 */
package net.drasalin.clipboardspeakerfree;

import static net.drasalin.clipboardspeakerfree.SpeakingTest.idle;
import static net.drasalin.clipboardspeakerfree.SpeakingTest.prefs;
import static net.drasalin.clipboardspeakerfree.SpeakingTest.setPref;
import static net.drasalin.clipboardspeakerfree.SpeakingTest.startService;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	ActivityController<MainActivity> controller;
	MainActivity act;
	/**
	 * Set only by tests that start the service; stopService checks it for null.
	 */
	ServiceController<PthTts> service;

	void launch() {
		// setup() drives the activity through create, start and resume, and the controller is kept
		// so a test can destroy the activity later.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		act = controller.get();
	}

	@After
	public void stopService() {
		if (service != null) service.destroy();
	}

	@Test
	public void settingsListEnginesAndServiceReloadsOnReturn() {
		// A fake engine registered for the TTS service intent, so the engine list has one
		// installed entry besides the default.
		ResolveInfo engine = new ResolveInfo();
		engine.serviceInfo = new ServiceInfo();
		engine.serviceInfo.packageName = "org.example.tts";
		engine.serviceInfo.name = "Engine";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
		launch();
		service = startService(act);

		shadowOf(act).clickMenuItem(R.id.action_settings);
		Intent settings = shadowOf(act).getNextStartedActivity();
		PrefActivity pref = Robolectric.buildActivity(PrefActivity.class, settings).setup().get();
		ListPreference engines = (ListPreference) pref.findPreference("ttsPackagePref");
		// The values are the default choice followed by the package of each engine found, here the
		// one registered above.
		assertEquals(Arrays.asList("Use default", "org.example.tts"), Arrays.asList(engines.getEntryValues()));
		assertEquals(13, ((ListPreference) pref.findPreference("ttsLangPref")).getEntries().length);

		Preference tts = pref.findPreference("changeDefaultTts");
		// Calls the click listener directly; it is expected to start the system TTS settings
		// action.
		tts.getOnPreferenceClickListener().onPreferenceClick(tts);
		assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(pref).getNextStartedActivity().getAction());

		setPref("ttsPackagePref", "org.example.tts");
		setPref("ttsLangPref", "fr_FR");
		setPref("bShowTranslation", false);
		// Returning RESULT_OK for the settings intent makes the activity reload the three values
		// just written: the engine switches to the French locale and the translation view is
		// hidden.
		shadowOf(act).receiveResult(settings, Activity.RESULT_OK, null);
		idle();
		assertEquals(Locale.FRANCE, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());
		WebView web = act.findViewById(R.id.translateWebView);
		assertEquals(View.GONE, web.getVisibility());
		((EditText) act.findViewById(R.id.et_copied_string)).setText("not translated");
		act.findViewById(R.id.btn_speak).performClick();
		// With translation off, speaking loads no URL into the hidden view.
		assertNull(shadowOf(web).getLastLoadedUrl());

		Preference reset = pref.findPreference("default");
		// The reset entry is expected to remove the language key and set the translation flag back
		// to true, while the engine list keeps its two entries.
		reset.getOnPreferenceClickListener().onPreferenceClick(reset);
		assertFalse(prefs().contains("ttsLangPref"));
		assertTrue(prefs().getBoolean("bShowTranslation", false));
		engines = (ListPreference) pref.findPreference("ttsPackagePref");
		assertEquals(2, engines.getEntryValues().length);
	}

	@Test
	public void speechRateSliderStepsByTwoWithinBounds() {
		PrefActivity pref = Robolectric.buildActivity(PrefActivity.class).setup().get();
		Preference rate = pref.findPreference("speechRatePref");
		// getView with no view to reuse builds the row; child 1 is the minus button, 2 the bar and
		// 3 the plus button.
		ViewGroup row = (ViewGroup) rate.getView(null, new LinearLayout(pref));
		Button down = (Button) row.getChildAt(1);
		SeekBar bar = (SeekBar) row.getChildAt(2);
		Button up = (Button) row.getChildAt(3);
		// With no rate saved, the bar shows 100.
		assertEquals(100, bar.getProgress());

		// Each button press moves the rate by 2 and saves it: 100 becomes 102.
		up.performClick();
		assertEquals(102, prefs().getInt("speechRatePref", 0));
		// An odd value is moved up to the next even one, on the bar and in preferences: 51 becomes
		// 52.
		bar.setProgress(51);
		assertEquals(52, bar.getProgress());
		assertEquals(52, prefs().getInt("speechRatePref", 0));
		// From 199, a step up ends at 200, so the bar never passes 200.
		bar.setProgress(199);
		up.performClick();
		assertEquals(200, bar.getProgress());
		// From 1, a step down ends at 0, the floor; the default of -1 keeps a missing key from
		// passing as 0.
		bar.setProgress(1);
		down.performClick();
		assertEquals(0, prefs().getInt("speechRatePref", -1));
	}

	@Test
	public void helpShowsHowToUse() {
		launch();
		shadowOf(act).clickMenuItem(R.id.action_help);
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("How to use", shadowOf(help).getTitle().toString());
		// The help dialog reuses the licence text as its message.
		assertEquals(act.getString(R.string.eula), shadowOf(help).getMessage().toString());
	}

	@Test
	public void tryOpensStoreOrWebPage() {
		launch();
		shadowOf(act).clickMenuItem(R.id.action_try);
		// While Robolectric doesn't check whether activities resolve, the first choice is the
		// store app's market URI.
		assertEquals(Uri.parse("market://details?id=net.drasalin.ownvocabbuilder"), shadowOf(act).getNextStartedActivity().getData());

		Uri web = Uri.parse("https://play.google.com/store/apps/details?id=net.drasalin.ownvocabbuilder");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), new ResolveInfo());
		// checkActivities(true) makes startActivity throw for intents that nothing resolves; only
		// the web URI resolves, so the activity is expected to fall back to the web page.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(act).clickMenuItem(R.id.action_try);
		assertEquals(web, shadowOf(act).getNextStartedActivity().getData());
	}

	@Test
	public void exitClosesActivityAndStopsService() {
		launch();
		// The service start request is popped now so it can be compared with the stop request.
		Intent started = shadowOf(act).getNextStartedService();
		shadowOf(act).clickMenuItem(R.id.action_exit);
		assertTrue(act.isFinishing());
		// Robolectric doesn't run onDestroy on finish(), so the controller destroys the activity
		// before the stop request is read.
		controller.destroy();
		assertEquals(started, shadowOf(act).getNextStoppedService());
	}

	AlertDialog rateDialogAtStart() {
		// Clearing the dialog record first means a dialog from an earlier launch can't be taken
		// for one from this launch.
		ShadowAlertDialog.reset();
		launch();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog appeared or when the latest one is another dialog, such as the
		// licence.
		return d != null && "Rate this App".equals(shadowOf(d).getTitle().toString()) ? d : null;
	}

	void answer(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Runs the work the click posted, such as storing the answer or starting the store
		// activity.
		idle();
	}

	@Test
	public void rateAskedEveryTwentiethStartUntilAnswered() {
		// With 18 stored, the next launch is quiet and the one after asks, so the prompt comes at
		// the twentieth start; the neutral answer only postpones it, so start 21 is quiet.
		prefs().edit().putInt("usedNum", 18).commit();
		assertNull(rateDialogAtStart());
		answer(rateDialogAtStart(), DialogInterface.BUTTON_NEUTRAL);
		assertNull(rateDialogAtStart());
		// From 39 the next start is the 40th and asks; the positive answer opens the app's store
		// page, and start 60 stays quiet.
		prefs().edit().putInt("usedNum", 39).commit();
		answer(rateDialogAtStart(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://details?id=net.drasalin.clipboardspeakerfree"), shadowOf(act).getNextStartedActivity().getData());
		prefs().edit().putInt("usedNum", 59).commit();
		assertNull(rateDialogAtStart());

		// With userRated cleared, start 80 asks; after the negative answer, start 100 is expected
		// not to ask either.
		prefs().edit().putBoolean("userRated", false).putInt("usedNum", 79).commit();
		answer(rateDialogAtStart(), DialogInterface.BUTTON_NEGATIVE);
		prefs().edit().putInt("usedNum", 99).commit();
		assertNull(rateDialogAtStart());
	}

	@Test
	public void volumeKeysStepMusicAndBackMovesToBackground() {
		launch();
		AudioManager audio = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// onKeyUp is called directly; each volume key moves the music stream one step, from 5 to 6
		// and back to 5.
		act.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		act.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Back is expected to move the task to the background rather than finish the activity.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(act).isTaskMovedToBack());
		assertFalse(act.isFinishing());
	}

	@Test
	public void interstitialShownAfterSpeakingSoonerOrLater() {
		launch();
		((EditText) act.findViewById(R.id.et_copied_string)).setText("words");
		// Six presses of Speak are expected to be enough for the interstitial to show; its dialog
		// carries the message Ad.
		for (int i = 0; i < 6; i++) act.findViewById(R.id.btn_speak).performClick();
		assertEquals("Ad", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void translationErrorShowsErrorPage() throws Exception {
		launch();
		WebView web = act.findViewById(R.id.translateWebView);
		// Calls the error callback of the view's client directly; the view is expected to load the
		// bundled error page.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "http://translate.google.com/m");
		assertEquals("file:///android_asset/myerrorpage.html", shadowOf(web).getLastLoadedUrl());
		// Opening the asset throws if the page isn't bundled, so this checks that the file exists.
		act.getAssets().open("myerrorpage.html").close();
	}
}
