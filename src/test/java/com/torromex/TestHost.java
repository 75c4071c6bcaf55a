package com.torromex;

import com.torromex.firebase.FirebaseManager;
import com.torromex.sqba.SQBAManager;
import com.torromex.sqba.UnitySQBAConnector;
import com.torromex.vkSocialPlatform.VkSocialUnityConnector;
import com.torromex.vksociallibrary.model.VkSocialManager;
import com.torromex.vksociallibrary.model.helper.VkRequestHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric keeps static fields between tests: each test starts the app's singletons anew.
 */
public final class TestHost {
    private static final Class<?>[] SINGLETONS = {SQBAManager.class, UnitySQBAConnector.class, FirebaseManager.class,
            VkSocialUnityConnector.class, VkSocialManager.class, VkRequestHelper.class};

    public static void reset() throws Exception {
        for (Class<?> type : SINGLETONS) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }
}
