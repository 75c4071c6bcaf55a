/*
 * Checks that onPurchase ignores malformed JSON and logs a valid price to FirebaseAnalytics once,
 * with USD as the currency.
 */
package com.torromex.firebase;

import static org.junit.Assert.assertEquals;

import com.torromex.TestHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class FirebaseUnityWrapperTest extends TestHost {

    @Test
    public void purchaseReachesAnalyticsWithPriceInUsdAndMalformedJsonLogsNothing() {
        new FirebaseUnityWrapper("Firebase").onPurchase("not json");
        new FirebaseUnityWrapper("Firebase").onPurchase("{\"price\":\"0.99\"}");

        // A count of 1 shows the "not json" call logged nothing.
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
        assertEquals("InApp_Purchase price=0.99 currency=USD", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
    }
}
