package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging (the service is gone and not served here): each register
 * call gives a new registration id, or fails as without Play services while a test turns it off.
 */
public class GoogleCloudMessaging {
    public static boolean serviceAvailable = true;

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        if (!serviceAvailable) {
            throw new IOException("Service not available");
        }
        return String.join(",", senderIds) + ":" + UUID.randomUUID();
    }
}
