/*
 * Stand-in for the ad service the screen calls. Ads are not part of this build: every call only
 * logs that no ad is shown.
 */
package com.jalnobex.boda;

import android.util.Log;

public final class AdHelper {
	private static final String TAG = "AdHelper";

	private AdHelper() {
	}

	public static void refresh() {
		Log.d(TAG, "refresh: no ad service in this build");
	}

	public static void loadContentAd() {
		Log.d(TAG, "loadContentAd: no ad service in this build");
	}
}
