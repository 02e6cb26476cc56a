/*
 * Robolectric tests of speaking: the Speak and Stop buttons, phone calls, sharing, clips copied to
 * the clipboard, switching off clipboard monitoring, online speech through a media player, and the
 * ongoing notification. The static helpers startService, idle, prefs and setPref are shared with
 * MenuTest and Start. The activity is set up first; then startService builds PthTts from the start
 * request the activity made and reports its engine ready. @After destroys each test's service.
 */
package net.drasalin.clipboardspeakerfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SpeakingTest {
	MainActivity act;
	ServiceController<PthTts> service;

	// the host's part: create the service the activity asked for, and init its TTS as an engine would
	static ServiceController<PthTts> startService(MainActivity act) {
		// Builds the service from the intent the activity asked to start, removing that intent
		// from the queue, then runs create and one start command with start id 1.
		ServiceController<PthTts> service = Robolectric.buildService(PthTts.class, shadowOf(act).getNextStartedService())
				.create().startCommand(0, 1);
		// Reports the engine ready through onInit, then runs whatever that posted.
		service.get().onInit(TextToSpeech.SUCCESS);
		idle();
		return service;
	}

	void start() {
		act = Robolectric.setupActivity(MainActivity.class);
		service = startService(act);
	}

	@After
	public void stopService() {
		// Null when the test never started the service or destroyed it itself.
		if (service != null) service.destroy();
	}

	static void idle() {
		// Runs every task due on the main looper, so work posted by clicks, results and broadcasts
		// has finished before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static SharedPreferences prefs() {
		// The same default preferences the app reads, so values written here reach it.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static void setPref(String key, Object value) {
		SharedPreferences.Editor e = prefs().edit();
		// Only Boolean and String values are handled; any other type fails the String cast.
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putString(key, (String) value);
		e.commit();
	}

	ShadowTextToSpeech tts() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	// the last broadcast the app sent
	Intent lastBroadcast() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Throws if nothing has been broadcast yet, since the index would be -1.
		return sent.get(sent.size() - 1);
	}

	String translated() {
		// Null until the translation view has loaded something.
		return shadowOf((WebView) act.findViewById(R.id.translateWebView)).getLastLoadedUrl();
	}

	void speak(String text, int cursor) {
		EditText et = act.findViewById(R.id.et_copied_string);
		et.setText(text);
		// The cursor decides what is spoken, so it must lie between 0 and the text's length.
		et.setSelection(cursor);
		act.findViewById(R.id.btn_speak).performClick();
		idle();
	}

	@Test
	public void speakSendsTextFromCursorOrWholeAndTranslatesIt() {
		setPref("googleTranslateLang", "fr");
		start();
		// With the cursor at 6 in hello world, only the text from the cursor, world, is spoken. It
		// is broadcast within the app's own package and put into the translation URL with fr, the
		// target language from preferences.
		speak("hello world", 6);
		assertEquals("world", tts().getLastSpokenText());
		assertEquals(act.getPackageName(), lastBroadcast().getPackage());
		assertEquals("http://translate.google.com/m?hl=en&sl=auto&tl=fr&ie=UTF-8&prev=_m&q=world", translated());

		// A cursor at the end (11) speaks the whole text.
		speak("hello world", 11);
		assertEquals("hello world", tts().getLastSpokenText());

		// Cleared first, so that null proves an empty field speaks nothing.
		tts().clearLastSpokenText();
		speak("", 0);
		assertNull(tts().getLastSpokenText());
	}

	// the shadow engine reports each utterance done at once: step the looper only until it is spoken
	void startSpeaking(String text) {
		tts().clearLastSpokenText();
		((EditText) act.findViewById(R.id.et_copied_string)).setText(text);
		act.findViewById(R.id.btn_speak).performClick();
		// Capped at ten tasks, so a text that is never spoken can't loop forever.
		for (int i = 0; i < 10 && !text.equals(tts().getLastSpokenText()); i++) shadowOf(Looper.getMainLooper()).runOneTask();
	}

	@Test
	public void stopAndPhoneCallEndSpeechInProgress() {
		start();
		startSpeaking("hello");
		act.findViewById(R.id.btn_stop).performClick();
		idle();
		// After Stop, the engine's last spoken text is expected to be empty.
		assertEquals("", tts().getLastSpokenText());

		startSpeaking("hello again");
		// A ringing call on the service's telephony manager is expected to end speech the same
		// way.
		shadowOf(service.get().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle();
		assertEquals("", tts().getLastSpokenText());
	}

	@Test
	public void shareOpensChooserWithText() {
		start();
		((EditText) act.findViewById(R.id.et_copied_string)).setText("to share");
		act.findViewById(R.id.btn_share).performClick();
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the send intent as its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("to share", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	// waits until the service has handled the clip and sent it on to the activity
	void copy(String text) throws InterruptedException {
		ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("", text));
		// Polls up to 20 times with 100 ms between, about two seconds; on timeout it returns
		// quietly and the test's asserts fail instead.
		for (int i = 0; i < 20 && !text.equals(lastBroadcast().getStringExtra("ToAddString")); i++) Thread.sleep(100);
	}

	@Test
	public void copiedTextIsSpokenAndShown() throws InterruptedException {
		start();
		copy("copied words");
		idle();
		assertEquals("copied words", tts().getLastSpokenText());
		assertEquals("copied words", ((EditText) act.findViewById(R.id.et_copied_string)).getText().toString());
		// The copied text is URL-encoded in the query, the space as %20.
		assertTrue(translated().endsWith("q=copied%20words"));
		assertEquals(act.getPackageName(), lastBroadcast().getPackage());
	}

	@Test
	public void monitoringTurnedOffSpeaksNothingAfterSecondStart() throws InterruptedException {
		start();
		// A second start command, id 2, so that the settings change applies to a service that has
		// been started twice.
		service.startCommand(0, 2);
		setPref("MonCopyClipPref", false);
		shadowOf(act).clickMenuItem(R.id.action_settings);
		shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivity(), Activity.RESULT_OK, null);
		idle();
		copy("not spoken");
		// Nothing else has been spoken in this test, so null shows that the copied clip wasn't
		// spoken.
		assertNull(tts().getLastSpokenText());
	}

	@Test
	public void onlineSpeechPlaysUrlAndToastsOnErrorThenGoesOn() throws InterruptedException {
		setPref("UseOnlineTts", true);
		setPref("googleTtsLang", "de");
		// A one-slot array lets the create listener, a lambda, hand back the shadow of the latest
		// player.
		final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
		// Media one second long is registered for three queries so their players can be prepared;
		// this URL joins words with + instead of %20.
		String url = "http://translate.google.com/translate_tts?ie=UTF-8&tl=de&q=";
		for (String q : new String[] {"guten+tag", "eins", "drei"})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + q), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Setting this URL as a data source throws, the case where the URL can't be set.
		ShadowMediaPlayer.addException(DataSource.toDataSource(url + "zwei"), new IOException());
		start();
		speak("guten tag", 0);
		// With online speech on, the text goes to a started media player and none reaches the TTS
		// engine.
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		assertNull(tts().getLastSpokenText());

		// Raising the player's error is expected to show this toast.
		player[0].invokeErrorListener(1, 0);
		assertEquals("Failed to use online TTS. Network Error?", ShadowToast.getTextOfLatestToast());

		// a copied clip whose request fails, then one whose URL can't be set, leave later clips spoken
		copy("eins");
		player[0].invokeErrorListener(1, 0);
		copy("zwei");
		copy("drei");
		// The latest player's source is checked against the last clip's URL.
		assertEquals(DataSource.toDataSource(url + "drei"), player[0].getDataSource());
	}

	@Test
	public void notificationOpensAppUntilServiceEnds() {
		start();
		NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service's notification has id 1; it is expected to be ongoing, with a content intent
		// that opens MainActivity.
		Notification n = shadowOf(nm).getNotification(1);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Destroying the service is expected to remove the notification; the field is cleared so
		// @After doesn't destroy it twice.
		service.destroy();
		service = null;
		assertNull(shadowOf(nm).getNotification(1));
	}
}
