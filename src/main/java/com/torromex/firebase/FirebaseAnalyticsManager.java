/*
 * Binds a FirebaseAnalytics instance to the activity and turns an InAppInfo into an
 * "InApp_Purchase" analytics event.
 */
package com.torromex.firebase;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

class FirebaseAnalyticsManager {

	private FirebaseAnalytics firebaseAnalytics;

	FirebaseAnalyticsManager(@NonNull Activity activity) {
		firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
	}

	void logPurchaseEvent(InAppInfo inAppInfo) {
		Log.d("Analytics", "logPurchaseEvent: " + inAppInfo.price);

		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.PRICE, inAppInfo.price);
		// The currency is fixed to "USD" whatever the price string contains, and the price is sent
		// as the raw string.
		params.putString(FirebaseAnalytics.Param.CURRENCY, "USD");

		firebaseAnalytics.logEvent("InApp_Purchase", params);
	}
}
