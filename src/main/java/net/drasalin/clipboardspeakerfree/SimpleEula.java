/*
 * Shows the licence in a dialog that can't be cancelled, unless the default shared preferences
 * already hold the accepted flag. Accept stores that flag with a synchronous commit, so later
 * calls to show() return at once. Decline finishes the activity given to the constructor and
 * stores nothing, so the dialog comes back on the next start.
 */
package net.drasalin.clipboardspeakerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

// shows the licence on first start; accepting is remembered, declining closes the activity
public class SimpleEula {

	private static final String EULA_ACCEPTED = "eulaAccepted";
	private Activity mActivity;

	public SimpleEula(Activity context) {
		mActivity = context;
	}

	public void show() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// A missing key reads as false, so a fresh install always sees the dialog.
		if (prefs.getBoolean(EULA_ACCEPTED, false)) return;

		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.app_name)
				.setMessage(R.string.eula)
				.setCancelable(false)
				.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(EULA_ACCEPTED, true).commit();
						dialog.dismiss();
					}
				})
				.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mActivity.finish();
					}
				})
				.show();
	}
}
