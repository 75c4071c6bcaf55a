/*
 * Base for the Robolectric tests. Before each test, reset nulls the self-typed static fields of
 * the listed singleton classes. A BillingStandIn that sells two items is then built, and the
 * beforeLaunch hook runs before UnityHost launches the game with that billing. The order matters:
 * reset must come before anything touches a singleton, and beforeLaunch follows the default
 * billing so subclasses can add to it or replace it.
 */
package com.torromex;

import com.android.vending.billing.BillingStandIn;
import com.torromex.dwarfRushDruid.GameActivity;
import com.torromex.example.UnityHost;
import com.torromex.firebase.FirebaseManager;
import com.torromex.sqba.SQBAManager;
import com.torromex.sqba.UnitySQBAConnector;
import com.torromex.vkSocialPlatform.VkSocialUnityConnector;
import com.torromex.vksociallibrary.model.VkSocialManager;
import com.torromex.vksociallibrary.model.helper.VkRequestHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Each test launches the game anew with its stand-ins. Robolectric keeps static fields between
 * tests, so reset() first clears the app's singletons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestHost {
    /**
     * Classes whose static self-reference reset clears, such as VkRequestHelper.instance.
     */
    private static final Class<?>[] SINGLETONS = {SQBAManager.class, UnitySQBAConnector.class, FirebaseManager.class,
            VkSocialUnityConnector.class, VkSocialManager.class, VkRequestHelper.class};

    protected BillingStandIn billing;
    protected GameActivity game;

    @Before
    public void launchGame() throws Exception {
        reset();
        // gold_10 at $0.99 and gold_50 at $3.99; tests compare Unity messages against these
        // prices.
        billing = new BillingStandIn(RuntimeEnvironment.getApplication(), Map.of("gold_10", "$0.99", "gold_50", "$3.99"));
        beforeLaunch();
        game = UnityHost.launchGame(billing);
    }

    protected void beforeLaunch() throws Exception {
    }

    public static void reset() throws Exception {
        for (Class<?> type : SINGLETONS) {
            for (Field field : type.getDeclaredFields()) {
                // Only static, non-final fields of the class's own type are cleared; LOG_TAG-style
                // finals are skipped, and Field.set would refuse a static final anyway.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }
}
