// Stand-in for the ad service's banner size (no ad service is rebuilt here).
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}
