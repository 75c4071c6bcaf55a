/*
 * Entry point for purchase reports from Unity: onPurchase parses a JSON string, takes its price
 * and hands an InAppInfo to the FirebaseManager singleton.
 */
package com.torromex.firebase;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseUnityWrapper {
	private String gameObjectCallbackName;

	public FirebaseUnityWrapper(String gameObjectCallbackName) {
		this.gameObjectCallbackName = gameObjectCallbackName;
	}

	public void onPurchase(String json) {
		Log.d("FirebaseWrapper", "onPurchase() called with: purchaseData = [" + json + "]");
		try {

			JSONObject data = new JSONObject(json);
			// optString returns "" when "price" is absent, so a missing price still logs an event,
			// with an empty price.
			String price = data.optString("price");

			InAppInfo inAppInfo = new InAppInfo(price);
			// Needs FirebaseManager.Initialize to have run, since getInstance is null before that.
			FirebaseManager.getInstance().logPurchaseEvent(inAppInfo);

		} catch (JSONException e) {
			// Malformed JSON is only printed, and no event is sent.
			e.printStackTrace();
		}
	}

}
