package com.torromex.vksociallibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.torromex.TestHost;
import com.torromex.example.UnityHost;
import com.torromex.vkSocialPlatform.VkSocialUnityConnector;
import com.torromex.vksociallibrary.controller.activity.VkSocialActivity;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import standin.VkLoginStandIn;

/**
 * The launched game with the VK screen opened as Unity opens it, and VK's log-in page.
 */
public abstract class VkScreenHost extends TestHost {
    /**
     * The tests' expected coins are sums of these rewards: 50 for connect, 10 per invite, 20 for
     * the game group 111 and 15 for sharing; the other groups 222 and 333 add nothing in them.
     */
    static final String PARAMS = "{\"money_type\":\"gold\",\"crop_bg_image\":true,\"money_connect\":50,\"money_invite\":10,"
            + "\"money_join_game_group\":20,\"money_share_on_wall\":15,\"game_group_id\":111,\"other_groups\":[222,333],"
            + "\"message_share_on_wall\":\"Come and play!\",\"share_link_photo\":\"https://example.com/p.png\"}";

    VkSocialUnityConnector connector;
    ShadowActivity.IntentForResult opened;
    ActivityController<VkSocialActivity> controller;
    VkSocialActivity screen;

    @Override
    protected void beforeLaunch() {
        // The VK SDK keeps its token in static fields between tests.
        VKSdk.logout();
    }

    /** What Unity calls before it shows the VK screen. */
    @Before
    public void unityCalls() {
        // The connector is initialized with the game activity, so its show() starts the screen
        // from the game, not from the test.
        VkSocialUnityConnector.init(game);
        connector = VkSocialUnityConnector.getInstance();
        connector.setUnityCallback("VkSocialPlugin", "OnVkClosed");
        connector.setBaseParameters(PARAMS);
    }

    void show() {
        connector.show();
        // The intent is read from the game's shadow because the connector started it for result
        // there, and it is kept so resultToGame can return the screen's result against the same
        // request.
        opened = shadowOf(game).getNextStartedActivityForResult();
        // setup() takes the screen through create, start and resume, and idle() then runs the work
        // those steps posted to the main looper.
        controller = Robolectric.buildActivity(VkSocialActivity.class, opened.intent).setup();
        screen = controller.get();
        idle();
    }

    /** VK's log-in page answers the log-in that Connect (or Join) started. */
    void logIn() throws Exception {
        // Connect or Join must already have started the log-in; with no started activity this is
        // null and the next line throws.
        ShadowActivity.IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        VKServiceActivity service = Robolectric.buildActivity(VKServiceActivity.class, login.intent).get();
        service.onActivityResultPublic(10485, Activity.RESULT_OK, VkLoginStandIn.answer());
        shadowOf(screen).receiveResult(login.intent, shadowOf(service).getResultCode(), shadowOf(service).getResultIntent());
        idle();
    }

    /** The screen's result goes back to the game; returns what Unity's callback got. */
    String resultToGame() {
        shadowOf(game).receiveResult(opened.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return UnityHost.lastMessage("OnVkClosed");
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    View view(int id) {
        return screen.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    Fragment content() {
        // The main slot of the screen, which the tests check for FragmentLogIn, FragmentGeneral or
        // FragmentGroups.
        return screen.getSupportFragmentManager().findFragmentById(R.id.vk_content_container);
    }

    static void idle() {
        // Runs only tasks already queued on the main looper; work on background threads needs
        // waitFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        UnityHost.idleUntil(done);
    }
}
