// Stand-in for the ad service's interstitial: loading makes a plain placeholder ready,
// show() puts it in a dialog, and closing that dialog tells the listener. No ad service behind it.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class InterstitialAd {
	private final Context mContext;
	private AdListener mListener = new AdListener() {};
	private boolean mLoaded;

	public InterstitialAd(Context context) {
		mContext = context;
	}

	public void setAdUnitId(String id) {}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		mLoaded = true;
		mListener.onAdLoaded();
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public void show() {
		mLoaded = false;
		mListener.onAdOpened();
		new AlertDialog.Builder(mContext).setMessage("Ad").setOnDismissListener(
				new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						mListener.onAdClosed();
					}
				}).show();
	}
}
