package com.torromex.vksociallibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.torromex.example.UnityHost;
import com.torromex.vksociallibrary.controller.FragmentEvents;
import com.torromex.vksociallibrary.model.VkBaseInput;
import com.torromex.vksociallibrary.model.VkSocialManager;
import com.torromex.vksociallibrary.model.VkStatisticManager;
import com.torromex.vksociallibrary.view.fragment.FragmentGeneral;
import com.torromex.vksociallibrary.view.fragment.FragmentGroups;
import com.torromex.vksociallibrary.view.fragment.FragmentLogIn;
import com.vk.sdk.VKSdk;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import standin.ServerStandIn;

/**
 * Unity's parameters, connect, log-out and closing, then the rules of money type, rewards and
 * events.
 */
public class VkSocialTest extends VkScreenHost {

    @Test
    public void parametersReachTheInputAndMalformedOnesAreIgnored() {
        VkBaseInput input = VkSocialManager.getInstance().getVkBaseInput();
        assertTrue(input.getCropBackgroundImage());
        // The four rewards are compared as one sum: 50 + 10 + 20 + 15 = 95.
        assertEquals(50 + 10 + 20 + 15, input.getMoneyForConnect() + input.getMoneyForInviteFriend()
                + input.getMoneyForJoinGameGroup() + input.getMoneyForShareOnWall(), 0);
        assertEquals(111, input.getIdGameGroup());
        assertArrayEquals(new long[]{222, 333}, input.getOtherGroups());
        assertEquals("Come and play!", input.getMessageShareOnWall());
        assertEquals("https://example.com/p.png", input.getShareLinkPhoto());

        // Truncated JSON leaves the earlier parameters in place: the manager keeps the same input
        // object.
        connector.setBaseParameters("{\"money_type\":");
        assertSame(input, VkSocialManager.getInstance().getVkBaseInput());
    }

    @Test
    public void connectLogsInToTheGeneralScreenWithTheConnectReward() throws Exception {
        show();
        click(R.id.button_connect);
        logIn();
        assertTrue(VKSdk.isLoggedIn());
        assertTrue(content() instanceof FragmentGeneral);
        screen.onBackPressed();
        assertEquals("{\"money_recieved\":50}", resultToGame());
    }

    @Test
    public void logOutReturnsToTheLogInScreenWithoutTheRewardRow() throws Exception {
        show();
        click(R.id.button_connect);
        synchronized (ServerStandIn.class) {
            // VK's answers come only after the log-out.
            logIn();
            click(R.id.button_log_out);
        }
        waitFor(() -> ShadowLog.getLogsForTag("ServerStandIn").toString().contains("friends.getAppUsers"));
        Thread.sleep(200);
        idle();
        assertFalse(VKSdk.isLoggedIn());
        assertTrue(content() instanceof FragmentLogIn);
        // After log-out the log-in page comes back without the reward row it showed on the first
        // opening.
        assertEquals(View.GONE, view(R.id.coins_layout).getVisibility());
    }

    @Test
    public void closingHandsUnityTheCoinsOfTheVisitOnly() {
        show();
        click(R.id.button_not_now);
        assertTrue(screen.isFinishing());
        // "Not now" closes the screen at once, and Unity gets 0 coins.
        assertEquals("{\"money_recieved\":0}", resultToGame());

        int messages = UnityHost.unityMessages().size();
        // A second result reaching the connector after the screen's own sends Unity no further
        // message.
        connector.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(messages, UnityHost.unityMessages().size());
    }

    @Test
    public void moneyTypeIsCrystalsOnlyForCrystals() {
        VkBaseInput input = new VkBaseInput();
        String[] types = {"crystals", "gold", "silver", "", null};
        for (String type : types) {
            input.setTypeMoney(type);
            // Only the exact string "crystals" gives CRYSTALS; "gold", "silver", the empty string
            // and null all give GOLD.
            assertEquals(type, "crystals".equals(type) ? VkBaseInput.TypeMoney.CRYSTALS : VkBaseInput.TypeMoney.GOLD, input.getTypeMoney());
        }
    }

    @Test
    public void eachRewardIsGivenOnceAndRemembered() throws Exception {
        // First pass: 105 = 50 for log-in + 20 for game group 111 + 15 for sharing + 10 each for
        // friends 1002 and 1004, while group 222 earns nothing and the repeat loop adds nothing.
        // Second pass, with the preferences kept: only the new friend 1003 earns 10.
        for (String expected : new String[]{"105", "10"}) {
            show();
            VkStatisticManager rewards = VkSocialManager.getInstance().getVkStatisticManager();
            for (int i = 0; i < 2; i++) {
                rewards.setBonusLogIn();
                rewards.setBonusJoinInGroup(222L);
                rewards.setBonusJoinInGroup(111L);
                rewards.setBonusShareOnWall();
                rewards.setBonusInviteFriend(1002);
                rewards.setBonusInviteFriend(expected.equals("10") ? 1003 : 1004);
            }
            assertTrue(rewards.isLogInInPast());
            screen.onBackPressed();
            assertEquals("{\"money_recieved\":" + expected + "}", resultToGame());
            // As in a new process: the singletons anew, the preferences kept.
            reset();
            unityCalls();
        }
    }

    @Test
    public void replayedEventsAreSkippedOnceOpened() {
        show();
        click(R.id.button_vk_groups);
        screen.onBackPressed();
        // Stopping and starting the screen replays the fragment events already sent, but the
        // groups event was handled before, so the log-in page stays.
        controller.pause().stop();
        controller.start().resume();
        idle();
        assertTrue(content() instanceof FragmentLogIn);

        controller.pause().stop();
        // An event sent while the screen is stopped is new, so the screen opens the groups page
        // once it resumes.
        VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.OPEN_FRAGMENT_GROUPS.setObjects(null, false));
        controller.start().resume();
        idle();
        assertTrue(content() instanceof FragmentGroups);
    }
}
