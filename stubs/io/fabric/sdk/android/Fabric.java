package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric (its SDK is not served here): with() only logs each kit that it starts.
 */
public class Fabric {
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", kit + " started");
        }
    }
}
