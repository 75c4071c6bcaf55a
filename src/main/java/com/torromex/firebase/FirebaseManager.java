/*
 * Lazily built singleton that owns a FirebaseAnalyticsManager. Initialize must run first, which
 * GameActivity does in onCreate; until then getInstance returns null. logPurchaseEvent delegates
 * to the analytics wrapper.
 */
package com.torromex.firebase;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.util.Log;

public class FirebaseManager {
	private static FirebaseManager INSTANCE;
	private FirebaseAnalyticsManager analyticsManager;

	public static FirebaseManager getInstance() {
		return INSTANCE;
	}

	public static void Initialize(@NonNull Activity activity) {
		// Repeated calls keep the first instance, so later activities don't replace the analytics
		// manager bound to the first one.
		if (INSTANCE == null) {
			INSTANCE = new FirebaseManager(activity);
		}
	}

	private FirebaseManager(@NonNull Activity activity) {
		analyticsManager = new FirebaseAnalyticsManager(activity);
	}

	public void logPurchaseEvent(@NonNull InAppInfo inAppInfo) {
		Log.d("FirebaseManager", "logPurchaseEvent: " + inAppInfo.price);
		analyticsManager.logPurchaseEvent(inAppInfo);
	}
}
