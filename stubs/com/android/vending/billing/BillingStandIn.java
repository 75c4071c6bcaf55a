package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Play billing service (Play is not available here). It prices the skus of the
 * catalog its creator gives, hands out a buy intent for PurchaseScreenStandIn, which answers
 * unpaid, lists owned items (none unless a test's own addOwned call adds one) and consumes them.
 */
public class BillingStandIn extends IInAppBillingService.Stub {
    private static final String TAG = "BillingStandIn";
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String> catalog;
    private final Map<String, String> ownedByToken = new LinkedHashMap<>();

    /**
     * @param catalog sku to its price string
     */
    public BillingStandIn(Context context, Map<String, String> catalog) {
        this.context = context;
        this.catalog = catalog;
    }

    public synchronized void addOwned(String sku) throws JSONException {
        String token = UUID.randomUUID().toString();
        ownedByToken.put(token, new JSONObject().put("productId", sku).put("purchaseToken", token).toString());
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalog.containsKey(sku)) {
                try {
                    // Each detail here holds only productId, type and price; Play's detail JSON
                    // also carries title, description and price_amount_micros.
                    details.add(new JSONObject().put("productId", sku).put("type", type).put("price", catalog.get(sku)).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle answer = answer(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!catalog.containsKey(sku)) {
            return answer(RESULT_ITEM_UNAVAILABLE);
        }
        Intent purchaseScreen = new Intent(context, PurchaseScreenStandIn.class).putExtra("sku", sku);
        Bundle answer = answer(RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = answer(RESULT_OK);
        // The continuation token is ignored, and only the data list is filled; Play's answer also
        // carries INAPP_PURCHASE_ITEM_LIST and INAPP_DATA_SIGNATURE_LIST.
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedByToken.values()));
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        if (ownedByToken.remove(purchaseToken) == null) {
            return RESULT_ITEM_NOT_OWNED;
        }
        Log.i(TAG, "consumed " + purchaseToken);
        return RESULT_OK;
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }
}
