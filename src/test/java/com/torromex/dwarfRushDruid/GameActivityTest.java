/*
 * Checks game startup and teardown. Owning gold_10 before launch lets the first test assert that
 * startup created the Firebase, SQBA and VK singletons, logged the Crashlytics line, consumed the
 * owned purchase, and that onDestroy unbinds one service. The second test checks that path
 * requests made after destroy fail, and that a relaunched game sends purchases from its new
 * activity.
 */
package com.torromex.dwarfRushDruid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.torromex.TestHost;
import com.torromex.example.UnityHost;
import com.torromex.firebase.FirebaseManager;
import com.torromex.sqba.SQBAManager;
import com.torromex.sqba.UnitySQBAConnector;
import com.torromex.vkSocialPlatform.VkSocialUnityConnector;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class GameActivityTest extends TestHost {

    @Override
    protected void beforeLaunch() throws Exception {
        // Runs after TestHost built the billing and before launch, so the item is already owned
        // when the game starts.
        billing.addOwned("gold_10");
    }

    @Test
    public void startBindsBillingConsumesOwnedItemsAndUnbindsOnDestroy() throws Exception {
        assertNotNull(FirebaseManager.getInstance());
        assertEquals("Crashlytics crash reporting started", ShadowLog.getLogsForTag("Fabric").get(0).msg);
        assertTrue(SQBAManager.isInitialized());
        // An empty purchase list shows startup consumed the owned gold_10.
        assertTrue(billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
        assertNotNull(VkSocialUnityConnector.getInstance());

        // onDestroy is called directly, without driving the activity lifecycle.
        ReflectionHelpers.callInstanceMethod(game, "onDestroy");
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void pathsAskedAfterDestroyFailAndAGameStartedAgainSellsThroughItsNewActivity() throws Exception {
        UnitySQBAConnector.Init();
        ReflectionHelpers.callInstanceMethod(game, "onDestroy");
        UnitySQBAConnector.GetDefaultPath();
        UnitySQBAConnector.GetLevelPath();
        // After destroy, SQBAManager is no longer initialized, so both path requests answer on
        // their fail callbacks.
        assertEquals("{\"error\":\"SQBAManager is not initialized.\"}", UnityHost.lastMessage("OnDefaultPathFail"));
        assertNotNull(UnityHost.lastMessage("OnLevelPathFail"));

        GameActivity again = UnityHost.launchGame(billing);
        UnitySQBAConnector.Init();
        UnitySQBAConnector.BuyInApp("gold_10");
        // The purchase intent lands on the new activity, so Init bound the connector to the
        // relaunched game.
        assertNotNull(shadowOf(again).getLastIntentSenderRequest());
    }
}
