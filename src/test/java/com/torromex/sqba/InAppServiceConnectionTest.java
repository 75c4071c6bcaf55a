/*
 * Tests InAppServiceConnection. The first test blocks getSkuDetails on a latch so a second price
 * request arrives while the first query is still running. It then checks that both callers receive
 * the first query's answer, exactly once each. The second test signs purchase data with a freshly
 * generated RSA key and checks that success needs the stored payload, the same sku and a valid
 * signature, while an unknown payload gets no answer at all.
 */
package com.torromex.sqba;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.BillingStandIn;
import com.torromex.TestHost;
import com.torromex.example.UnityHost;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class InAppServiceConnectionTest extends TestHost {
    /**
     * Held at 1 so getSkuDetails waits until the test counts down, keeping the first query open
     * while the second call comes in.
     */
    private final CountDownLatch playAnswers = new CountDownLatch(1);
    private final List<String> answers = new ArrayList<>();

    @Override
    protected void beforeLaunch() {
        // Replaces the default billing; beforeLaunch runs before the launch, so the game binds to
        // this instance.
        billing = new BillingStandIn(RuntimeEnvironment.getApplication(), Map.of("gold_10", "$0.99", "gold_50", "$3.99")) {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                try {
                    playAnswers.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.getSkuDetails(apiVersion, packageName, type, skus);
            }
        };
    }

    @Test
    public void callersQueuedDuringASkuQueryAllGetItsAnswerOnce() throws Exception {
        UnitySQBAConnector.Init();
        UnitySQBAConnector.GetItemsPrice("[\"gold_10\"]");
        UnitySQBAConnector.GetItemsPrice("[\"gold_50\"]");
        playAnswers.countDown();
        // Waits for two messages, then sleeps 200 ms so that a late third answer would show up and
        // break the equality below.
        UnityHost.idleUntil(() -> UnityHost.unityMessages().size() == 2);
        Thread.sleep(200);

        // Both answers list gold_10 even though the second call asked for gold_50, showing the
        // queued caller received the running query's result.
        assertEquals(List.of("UnitySQBAPlugin.OnPricesGetSuccess: {\"prices\":{\"gold_10\":\"$0.99\"}}",
                "UnitySQBAPlugin.OnPricesGetSuccess: {\"prices\":{\"gold_10\":\"$0.99\"}}"), UnityHost.unityMessages());
    }

    @Test
    public void onlyAStoredPayloadForTheSameSkuWithAValidSignatureSucceeds() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        // The connection verifies signatures with the Base64 of this generated public key.
        InAppServiceConnection connection = new InAppServiceConnection(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT));
        // Connects the billing directly as the service binder, without going through a real bind.
        connection.onServiceConnected(null, billing);

        // Cases in order: all valid; paid for a different sku; signature from another key; a
        // payload that was never stored, which answers nothing.
        assertEquals("success gold_10", purchase(connection, keys, "gold_10", "gold_10", true, false));
        assertEquals("fail Payload is incorrect.", purchase(connection, keys, "gold_10", "gold_50", true, false));
        assertEquals("fail Payload is incorrect.", purchase(connection, keys, "gold_10", "gold_10", false, false));
        assertEquals("none", purchase(connection, keys, "gold_10", "gold_10", true, true));
    }

    private String purchase(InAppServiceConnection connection, KeyPair keys, String bought, String paid, boolean signedByPlay,
                            boolean unknownPayload) throws Exception {
        answers.clear();
        connection.purchaseItem(bought, game, new CancelableAnswerBlock<String>() {
            public void onSuccess(String sku) {
                answers.add("success " + sku);
            }

            public void onFail(Exception error) {
                answers.add("fail " + error.getMessage());
            }

            public void onCancel(Exception error) {
                answers.add("cancel");
            }
        });
        String payload = "unknown";
        // Uses the key purchaseItem stored in sqba_prefs, or keeps "unknown"; the prefs are
        // cleared at the end of each call, so only this purchase's key is present.
        for (String stored : game.getSharedPreferences("sqba_prefs", 0).getAll().keySet()) {
            payload = unknownPayload ? payload : stored;
        }
        String data = new JSONObject().put("productId", paid).put("developerPayload", payload).put("purchaseToken", "token").toString();
        Signature signature = Signature.getInstance("SHA1withRSA");
        // A signature from a fresh, unrelated key does not verify against the connection's public
        // key.
        signature.initSign(signedByPlay ? keys.getPrivate() : KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        signature.update(data.getBytes("UTF-8"));
        Intent result = new Intent().putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signature.sign(), Base64.DEFAULT));
        // Uses the request code of the intent just sent, so the result is matched to this
        // purchase.
        connection.proccessInAppBilling(shadowOf(game).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, result, game);
        game.getSharedPreferences("sqba_prefs", 0).edit().clear().commit();
        // "none" means no callback was called.
        return answers.isEmpty() ? "none" : answers.get(0);
    }
}
