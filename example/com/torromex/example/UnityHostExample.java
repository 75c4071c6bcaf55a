package com.torromex.example;

import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.BillingStandIn;
import com.torromex.dwarfRushDruid.GameActivity;
import com.torromex.firebase.FirebaseUnityWrapper;
import com.torromex.sqba.UnitySQBAConnector;
import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.controller.activity.VkSocialActivity;
import com.torromex.vkSocialPlatform.VkSocialUnityConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

/**
 * Starts the game as Android would and makes Unity's calls in order, printing every message Unity
 * receives and every log line. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Log lines print as they happen, including the messages Unity receives under the Unity
        // tag.
        ShadowLog.stream = System.out;
        // These are the ids asked for in GetItemsPrice and bought in BuyInApp.
        BillingStandIn billing = new BillingStandIn(RuntimeEnvironment.getApplication(),
                Map.of("gold_10", "$0.99", "gold_50", "$3.99"));
        GameActivity game = UnityHost.launchGame(billing);

        UnitySQBAConnector.Init();
        UnitySQBAConnector.GetDefaultPath();
        UnitySQBAConnector.GetLevelPath();
        UnitySQBAConnector.GetItemsPrice("[\"gold_10\",\"gold_50\"]");
        // The purchase starts only after the prices answer has reached Unity.
        UnityHost.idleUntil(() -> UnityHost.lastMessage("OnPricesGetSuccess") != null);
        UnitySQBAConnector.BuyInApp("gold_10");
        // Replays the last buy intent sender and returns the purchase screen's result, so it has
        // to follow BuyInApp.
        UnityHost.answerPurchase(game);
        UnitySQBAConnector.RegisterForPushes();
        UnityHost.idleUntil(() -> UnityHost.lastMessage("OnTokenUpdate") != null);
        UnitySQBAConnector.AddLocalNotification(1, 3600, "Your gold mine is full", "Gold", "Gold is waiting", 1);
        new FirebaseUnityWrapper("FirebasePlugin").onPurchase("{\"price\":\"0.99\"}");

        VkSocialUnityConnector vk = VkSocialUnityConnector.getInstance();
        vk.setUnityCallback("VkSocialPlugin", "OnVkSocialClosed");
        vk.setBaseParameters("{\"money_type\":\"gold\",\"money_connect\":50,\"money_invite\":10,"
                + "\"money_join_game_group\":20,\"money_share_on_wall\":15,\"game_group_id\":111,"
                + "\"other_groups\":[222,333],\"message_share_on_wall\":\"Come and play!\","
                + "\"share_link_photo\":\"photo1000_1\"}");
        vk.show();
        // Android opens the VK screen; "Not now" closes it and its result goes back to the game.
        ShadowActivity.IntentForResult opened = shadowOf(game).getNextStartedActivityForResult();
        // Built from the intent the game started, so the screen sees exactly what the game sent.
        VkSocialActivity vkScreen = Robolectric.buildActivity(VkSocialActivity.class, opened.intent).setup().get();
        vkScreen.findViewById(R.id.button_not_now).performClick();
        UnityHost.idleUntil(vkScreen::isFinishing);
        // receiveResult finds the request code from the opening intent, which closes the round
        // trip the way Android would.
        shadowOf(game).receiveResult(opened.intent, shadowOf(vkScreen).getResultCode(), shadowOf(vkScreen).getResultIntent());
    }
}
