/*
 * Hosts the Unity game and ties several services to its lifecycle. onCreate starts Firebase,
 * Crashlytics through Fabric and SQBAManager. onResume initialises the VK connector. onDestroy and
 * onActivityResult pass the activity's events on to SQBAManager and the VK connector.
 */
package com.torromex.dwarfRushDruid;

import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.torromex.firebase.FirebaseManager;
import com.torromex.sqba.SQBAManager;
import com.torromex.vkSocialPlatform.VkSocialUnityConnector;

import io.fabric.sdk.android.Fabric;

public class GameActivity extends UnityPlayerActivity {
    private static final String PROJECT_NUMBER = "YOUR_PROJECT_NUMBER";
    private static final String VK_ID = "YOUR_VK_APP_ID";
    private static final String OPEN_KEY = "YOUR_BASE64_PUBLIC_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseManager.Initialize(this);
        Fabric.with(this, new Crashlytics());
        // Hands SQBAManager the Unity player, the key and project number constants, two
        // notification icons and two raw resources.
        SQBAManager.Initialize(this, mUnityPlayer, OPEN_KEY, PROJECT_NUMBER,
                R.drawable.small_notif_icon,
                R.drawable.app_icon,
                R.raw.configuration,
                R.raw.levels);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not once in onCreate.
        VkSocialUnityConnector.init(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // SQBAManager is told before super.onDestroy tears the activity down.
        SQBAManager.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both handlers without any requestCode filtering here.
        SQBAManager.onActivityResult(requestCode, resultCode, data, this);
        VkSocialUnityConnector.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
