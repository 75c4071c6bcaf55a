package com.torromex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingStandIn;
import com.android.vending.billing.PurchaseScreenStandIn;
import com.torromex.dwarfRushDruid.GameActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ServerStandIn;

/**
 * What Android and Play do around the game under Robolectric, shared by the example and the tests:
 * starts the server stand-in, binds the billing stand-in, launches GameActivity, plays Play's
 * purchase screen and reads the messages Unity receives.
 */
public final class UnityHost {
    private UnityHost() {
    }

    public static GameActivity launchGame(BillingStandIn billing) throws Exception {
        ServerStandIn.start();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    /**
     * Shows the purchase screen that the last buy intent opened and hands its answer to the game.
     */
    public static void answerPurchase(Activity game) {
        ShadowActivity.IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
        request.send();
        Intent screenIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(PurchaseScreenStandIn.class, screenIntent).setup().get();
        shadowOf(game).callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for an answer");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Every message Unity received, as "gameObject.method: message".
     */
    public static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * The last message Unity got for the method, without "gameObject.method: ", or null.
     */
    public static String lastMessage(String method) {
        String found = null;
        for (String message : unityMessages()) {
            int colon = message.indexOf(": ");
            if (message.substring(0, colon).endsWith("." + method)) {
                found = message.substring(colon + 2);
            }
        }
        return found;
    }
}
