package com.torromex.dwarfRushDruid;

import android.app.Application;

import com.vk.sdk.VKSdk;

/**
 * Application of the game. VKSdk must be initialized here: it checks that it is called from
 * Application.onCreate, and reads the app id from the integer resource com_vk_sdk_AppId.
 */
public class GameApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        VKSdk.initialize(this);
    }
}
