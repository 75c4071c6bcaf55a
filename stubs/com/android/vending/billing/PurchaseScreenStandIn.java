package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Play's purchase screen: nothing can be paid here, so it answers at once as a user
 * who backs out (RESULT_CANCELED, response code 1, no purchase data).
 */
public class PurchaseScreenStandIn extends Activity {
    private static final int RESULT_USER_CANCELED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("BillingStandIn", "purchase of " + getIntent().getStringExtra("sku") + " not paid");
        setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
        finish();
    }
}
