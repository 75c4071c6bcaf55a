/*
 * Drives the Play Store billing service bound through this ServiceConnection, which holds its
 * interface in mService. getAvailablePurshaseItems queries prices on a background thread, and
 * purchaseItem starts a buy flow. proccessInAppBilling then handles that flow's activity result,
 * and consume and consumeAll spend purchases. Each purchase carries a random payload saved in
 * "sqba_prefs" against its SKU. A request-code map and a payload-to-callback map lead the activity
 * result back to the caller's callback. mService is null before onServiceConnected and after
 * onServiceDisconnected.
 */
package com.torromex.sqba;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.torromex.sqba.helpers.Security;
import com.torromex.sqba.helpers.SharedPreferencesHelper;
import com.torromex.sqba.helpers.StringHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

class InAppServiceConnection implements ServiceConnection {
    static final int API_VERSION = 3;
    /**
     * First request code handed to startIntentSenderForResult; incrementRequestCode counts upward
     * from here.
     */
    static final int REQUEST_CODE = 91411616;
    static final String INTENT_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    static final String INTENT_DEST_PACKAGE = "com.android.vending";
    private static final String IN_APP_TYPE = "inapp";
    private static final String SKU_ID_LIST_KEY = "ITEM_ID_LIST";
    private static final String RESPONCE_CODE_KEY = "RESPONSE_CODE";
    private static final String DETAILS_LIST_KEY = "DETAILS_LIST";
    private static final String INAPP_PURCHASE_DATA_KEY = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE_KEY = "INAPP_DATA_SIGNATURE";
    private static final String BUY_INTENT_KEY="BUY_INTENT";
    /**
     * volatile because the connection callbacks set it on the main thread while the SKU query
     * thread reads it.
     */
    private volatile IInAppBillingService mService;
    /**
     * Stops a second SKU query from starting while one is running.
     */
    private volatile Boolean mIsPurshaseItemsIsOnLoading = false;
    private String mBase64Key = null;
    /**
     * Callers waiting on the current SKU query, drained by the success or error handler.
     */
    private ConcurrentLinkedQueue<AnswerBlock<ArrayList<PurshaseItem>>> mAvailablePurshaseItemsCallbacks = new ConcurrentLinkedQueue<>();
    private int mCanceledInAppCount = 0;
    /**
     * Pending purchase callbacks keyed by payload, removed when a result arrives or when starting
     * the flow fails.
     */
    private Map<String, CancelableAnswerBlock<String>> mPayloadToPurshaseCallback = new HashMap<>();
    /**
     * Links each in-flight request code to its payload so the activity result can be matched to a
     * purchase.
     */
    private Map<Integer, String> mRequestsCodeToPayload = new HashMap<>();
    private int mCurrentRequestCode;

    InAppServiceConnection(String base64Key) {
        mBase64Key = base64Key;
        this.mCurrentRequestCode = InAppServiceConnection.REQUEST_CODE;
    }


    boolean isPurshaseItemsOnLoading() {
        synchronized (mIsPurshaseItemsIsOnLoading) {
            return mIsPurshaseItemsIsOnLoading;
        }
    }

    private void setPurshaseItemsOnLoading(boolean value) {
        synchronized (mIsPurshaseItemsIsOnLoading) {
            mIsPurshaseItemsIsOnLoading = value;
        }
    }

    /**
     * Queues the callback and, if no query is running, starts one thread that calls getSkuDetails
     * for skuList. A call made while a query is in flight is answered with that query's result,
     * whatever skuList it passed. Callbacks run on the worker thread, not on the caller's thread.
     */
    void getAvailablePurshaseItems(final ArrayList<String> skuList, final Context context, AnswerBlock<ArrayList<PurshaseItem>> callback) {
        if (context == null) {
            throw new IllegalArgumentException("Context must be not a null");
        }
        if (skuList == null || skuList.isEmpty()) {
            throw new IllegalArgumentException("SKU list is empty.");
        }

        if (callback == null) {
            throw new IllegalArgumentException("Callback must be not a null");
        }
        // Queued before the flag check so a query already running also answers this caller.
        mAvailablePurshaseItemsCallbacks.add(callback);

        if (!isPurshaseItemsOnLoading()) {
            setPurshaseItemsOnLoading(true);
            final Bundle querySkus = new Bundle();
            querySkus.putStringArrayList(SKU_ID_LIST_KEY, skuList);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A null mService, for example before the service binds, ends in the
                        // NullPointerException branch.
                        Bundle skuDetails = mService.getSkuDetails(API_VERSION, context.getPackageName(), IN_APP_TYPE, querySkus);
						int responceCode = skuDetails.getInt(RESPONCE_CODE_KEY);
						// 0 means OK; any other code fails every waiting callback with that number
						// in the message.
						if ( responceCode == 0 ) {
							ArrayList<String> responceList = skuDetails.getStringArrayList(DETAILS_LIST_KEY);
							ArrayList<PurshaseItem> items = generateAvailableItemsList(responceList);
							onPurshaseItemsIsGettedSuccess(items);
                        } else {
							onPurshaseItemsIsGettedWithError(String.format("GooglePlay is answer with code %d", responceCode));
                        }
                    } catch (NullPointerException ex) {
						Log.e("SQBAManager", "InAppService getSkuDetails() error. Maybe you launch in emulator?", ex);
						onPurshaseItemsIsGettedWithError("InAppService getSkuDetails() error");
						return ;
                    } catch (RemoteException e) {
						Log.e("SQBAManager", "InAppService getSkuDetails() error", e);
						onPurshaseItemsIsGettedWithError(e.getMessage());
						return ;
                    } finally {
						// Runs on every exit, the early returns included, so the next call can
						// start a new query.
						setPurshaseItemsOnLoading(false);
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * Builds a PurshaseItem from each JSON details string's productId and price. Null entries and
     * entries that fail to parse or lack either field are skipped, and a null list gives an empty
     * result.
     */
    private ArrayList<PurshaseItem> generateAvailableItemsList(ArrayList<String> responceList) {
        final ArrayList<PurshaseItem> result = new ArrayList<>();
        Log.i("!!!!! ", "startGenerate");
        if (responceList != null) {
            Log.i("!!!!! ", "count + " + responceList.size());
            for (String s : responceList) {
                Log.i("!!!!! ", "value " + s);
                if ( s != null ) {
                    try {
                        JSONObject obj = new JSONObject(s);
                        String sku = obj.getString("productId");
                        String price = obj.getString("price");
                        PurshaseItem item = new PurshaseItem(sku, price);
                        result.add(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Starts a buy flow for sku. A null callback throws, while a blank sku or null activity goes
     * to callback.onFail. The payload, "payload: " plus a random UUID, is stored in prefs against
     * the sku so proccessInAppBilling can later check that the returned developerPayload belongs
     * to this sku.
     */
    void purchaseItem(String sku, Activity activity, CancelableAnswerBlock<String> callback) throws IllegalArgumentException {
        if (callback == null) {
            throw new IllegalArgumentException("Callback must be not a null");
        }
        if (StringHelper.isNullOrEmpty(sku)) {
            callback.onFail(new IllegalArgumentException("Sku must be not a null."));
        } else if (activity == null) {
            callback.onFail(new IllegalArgumentException("Activity must be not a null."));
        } else {
            String payload = String.format("payload: %s", UUID.randomUUID().toString());
            boolean isSuccess = SharedPreferencesHelper.putString(payload, sku, activity, "sqba_prefs");
            if (!isSuccess) {
                Log.e("SQBAManager", "Can't put into SharedPreferences");
            } else {
                try {
                    Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, activity.getPackageName(), sku, IN_APP_TYPE, payload);
					int responceCode = buyIntentBundle.getInt(RESPONCE_CODE_KEY);
					if (responceCode != 0 ) {
						// A non-zero response means no flow started, so the saved payload is
						// dropped before failing.
						SharedPreferencesHelper.removeValue(payload, activity, "sqba_prefs");
						callback.onFail(new Exception(String.format("Intent bundle answer with error code: %d", responceCode)));
					} else {
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT_KEY);
                        try {
                            // Both maps are filled before the flow starts so the later result can
                            // find its callback. reqCode is read before incrementing, so the first
                            // purchase gets 91411616 and the next 91411617.
                            mPayloadToPurshaseCallback.put(payload, callback);
                            int reqCode = this.mCurrentRequestCode;
                            mRequestsCodeToPayload.put(reqCode, payload);
                            incrementRequestCode();
                            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                    reqCode, new Intent(), 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                            SharedPreferencesHelper.removeValue(payload, activity, "sqba_prefs");
                            mPayloadToPurshaseCallback.remove(payload);
                            // values().remove deletes the entry whose value is this payload,
                            // undoing the put above.
                            mRequestsCodeToPayload.values().remove(payload);
                            callback.onFail(e);
                        }
                    }
                } catch (RemoteException | NullPointerException e) {
                    e.printStackTrace();
                    SharedPreferencesHelper.removeValue(payload, activity, "sqba_prefs");
                    callback.onFail(e);
                }
            }
        }
    }



    /**
     * Fetches owned in-app purchases page by page and consumes each one by its token. token is the
     * continuation token, null for the first page, and a non-zero response is only logged.
     */
    void consumeAll(Context context, String token) {
        if (context == null) {
            throw new IllegalArgumentException("Context must be not a null");
        }

        Log.i("SQBAManager", "Start consuming");
        try {
            Bundle ownedItems = mService.getPurchases(API_VERSION, context.getPackageName(), IN_APP_TYPE, token);
            int responceCode = ownedItems.getInt(RESPONCE_CODE_KEY);
            if (responceCode != 0) {
                Log.e("SQBAManager", String.format("Test cosuming error %d", responceCode));
            } else {
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                for (String purchaseData : purchaseDataList) {
                    JSONObject o = new JSONObject(purchaseData);
                    // Prefers a "token" field, falls back to "purchaseToken", and yields "" if
                    // neither exists.
                    String purchaseToken = o.optString("token", o.optString("purchaseToken"));
                    consume(context, purchaseToken);
                }
                String ct = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                if (ct != null) {
                    // Recurses once per continuation token until the service returns none.
                    consumeAll(context, ct);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the activity's result handler tell whether requestCode came from purchaseItem.
     */
    boolean isResultForInAppBilling(int requestCode) {
        return mRequestsCodeToPayload.containsKey(requestCode);
    }

    /**
     * Handles only request codes this object issued. With no purchase data the user backed out, so
     * the code's entries are removed and onCancel is called. With data, the callback is found by
     * the developerPayload inside the JSON. Success needs RESULT_OK, response 0, a stored SKU
     * matching the payload and a valid signature.
     */
    void proccessInAppBilling(int requestCode, int resultCode, Intent data, Context context) {
        if (this.isResultForInAppBilling(requestCode)) {
            if (data == null) {
                throw new IllegalArgumentException("Data must be not a null.");
            }

            // A missing RESPONSE_CODE extra counts as 0.
            int responceCode = data.getIntExtra(RESPONCE_CODE_KEY, 0);
            String data_json = data.getStringExtra(INAPP_PURCHASE_DATA_KEY);
            if (data_json == null) {
                String payload = mRequestsCodeToPayload.get(requestCode);
                CancelableAnswerBlock<String> callback = mPayloadToPurshaseCallback.get(payload);
                mRequestsCodeToPayload.remove(requestCode);
                mPayloadToPurshaseCallback.remove(payload);
                if (callback != null) {
                    callback.onCancel(new Exception("Canceled"));
                }
            } else {
                String data_signature = data.getStringExtra(INAPP_DATA_SIGNATURE_KEY);
                // Only the request-code entry goes here; the callback entry is removed below, once
                // the payload has been read from the JSON.
                mRequestsCodeToPayload.remove(requestCode);


                try {
                    JSONObject jObject = new JSONObject(data_json);
                    String sku = jObject.getString("productId");
                    String DevPayload = jObject.getString("developerPayload");
                    String PurchaseToken = jObject.getString("purchaseToken");
                    Log.i("SQBAManager", String.format("Buying %s", sku));

                    CancelableAnswerBlock<String> callback = mPayloadToPurshaseCallback.get(DevPayload);
                    mPayloadToPurshaseCallback.remove(DevPayload);

                    if (callback != null) {
                        Log.i("SQBAManager", String.format("Callback is not a null. Good. %s", sku));
                        if ((resultCode == Activity.RESULT_OK) && (responceCode == 0)) {

                            // isCorrectPayload compares the SKU stored at purchase time with the
                            // returned one, and Security.verifyPurchase checks the signature
                            // against mBase64Key.
                            if (this.isCorrectPayload(sku, DevPayload, context) && Security.verifyPurchase(mBase64Key, data_json, data_signature)) {

                                SharedPreferencesHelper.removeValue(DevPayload, context, "sqba_prefs");
                                callback.onSuccess(sku);
                                // Consumed right after success so the same SKU can be bought
                                // again.
                                consume(context, PurchaseToken);
                            } else {
                                callback.onFail(new Exception("Payload is incorrect."));
                            }
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            callback.onCancel(new Exception(String.format("Buy is canceled. Code: %d", resultCode)));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Consumes one purchase token; the context supplies the package name, and a RemoteException is
     * only printed.
     */
    void consume(Context context, String purchaseToken){
        try {
            mService.consumePurchase(API_VERSION, context.getPackageName(), purchaseToken);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts one cancel and lets checkCanceledInApps decide whether every pending purchase is now
     * cancelled.
     */
    private void onCancelInApp() {
        mCanceledInAppCount++;
        checkCanceledInApps();
    }

    private void checkCanceledInApps() {
        // Fires once the cancels reach the number of pending purchase callbacks, for example two
        // pending and two cancels. Every pending callback then gets onCancel and the count resets.
        if (mCanceledInAppCount != 0 && mCanceledInAppCount >= mPayloadToPurshaseCallback.size()) {
            Collection<CancelableAnswerBlock<String>> callbacks = mPayloadToPurshaseCallback.values();
            for (CancelableAnswerBlock<String> callback : callbacks) {
                if (callback != null) {
                    callback.onCancel(new Exception("Canceled by user."));
                }
            }
            // Clearing the values view empties mPayloadToPurshaseCallback itself.
            callbacks.clear();
            mCanceledInAppCount = 0;
        }
    }

    /**
     * Returns false for a blank sku. Because null is passed as the default, a payload with no
     * stored SKU compares unequal.
     */
    private boolean isCorrectPayload(String sku, String devPayload, Context context) {
		if ( StringHelper.isNullOrEmpty(sku) ) {
			return false;
		}

		String value = SharedPreferencesHelper.getString(devPayload, null, context, "sqba_prefs");
		return sku.equals(value);
    }

	/**
	 * Drains the waiting queue, giving each callback the same list. poll can return null if
	 * another thread empties the queue first, hence the check.
	 */
	private void onPurshaseItemsIsGettedSuccess(ArrayList<PurshaseItem> responceList) {
		while (!mAvailablePurshaseItemsCallbacks.isEmpty()) {
			AnswerBlock<ArrayList<PurshaseItem>> callback = mAvailablePurshaseItemsCallbacks.poll();
			if (callback!=null) {
				callback.onSuccess(responceList);
			}
		}
	}
	
	/**
	 * One shared Exception carrying the message goes to every waiting callback.
	 */
	private void onPurshaseItemsIsGettedWithError(String message) {
		Exception e = new Exception(message);
		while (!mAvailablePurshaseItemsCallbacks.isEmpty()) {
			AnswerBlock<ArrayList<PurshaseItem>> callback = mAvailablePurshaseItemsCallbacks.poll();
			if (callback!=null) {
				callback.onFail(e);
			}
		}
	}

    /**
     * Advances the request code. When ++ overflows past Integer.MAX_VALUE to a negative value, the
     * check below resets it to REQUEST_CODE.
     */
    private void incrementRequestCode() {
        this.mCurrentRequestCode++;
        this.mCurrentRequestCode = (this.mCurrentRequestCode >= InAppServiceConnection.REQUEST_CODE) ? this.mCurrentRequestCode : InAppServiceConnection.REQUEST_CODE;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i("SQBAManager", "MarketBillingService connected");
        // The interface is stored before SQBAManager is told, so calls made from that notification
        // find a service.
        mService = IInAppBillingService.Stub.asInterface(service);
		SQBAManager.onServiceConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Later calls meet a null mService until the service reconnects.
        mService = null;
    }
}
