package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics (not served here): logEvent logs the event with its parameters
 * under the tag "FirebaseAnalytics".
 */
public final class FirebaseAnalytics {
    public static final class Param {
        public static final String PRICE = "price";
        public static final String CURRENCY = "currency";
    }

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder(name);
        for (String key : params.keySet()) {
            text.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i("FirebaseAnalytics", text.toString());
    }
}
