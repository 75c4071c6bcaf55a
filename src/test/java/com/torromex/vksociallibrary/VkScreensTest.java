package com.torromex.vksociallibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torromex.vksociallibrary.view.fragment.FragmentFriendsInApp;
import com.torromex.vksociallibrary.view.fragment.FragmentGeneral;
import com.torromex.vksociallibrary.view.fragment.FragmentGroups;
import com.torromex.vksociallibrary.view.fragment.FragmentInviteFriends;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ServerStandIn;

/**
 * The log-in, groups, friends and share screens of the VK screen that Unity opens.
 */
public class VkScreensTest extends VkScreenHost {

    @Test
    public void logInScreenShowsTheConnectReward() {
        show();
        assertEquals(View.VISIBLE, view(R.id.coins_layout).getVisibility());
        // "50" is money_connect from PARAMS; money type gold gives the gold icon, and
        // crop_bg_image true gives the centre-crop welcome image.
        assertEquals("50", text(R.id.count_coins));
        assertEquals(R.drawable.icon_gold, shadowOf(((ImageView) view(R.id.image_money)).getDrawable()).getCreatedFromResId());
        ImageView welcome = (ImageView) view(R.id.image_welcome);
        assertEquals(ImageView.ScaleType.CENTER_CROP, welcome.getScaleType());
        assertEquals(R.drawable.vk_log_in_image, shadowOf(welcome.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void groupsAreListedAndJoinedWithTheGameGroupReward() throws Exception {
        show();
        click(R.id.button_vk_groups);
        RecyclerView groups = (RecyclerView) view(R.id.recycler);
        waitFor(() -> groups.getChildCount() == 3);
        // Row 0 is the game group, as the row click below opens club111.
        assertEquals(Arrays.asList("Game community", "Studio news", "Players club"), texts(groups, R.id.group_name));

        // Not logged in: VK's log-in first, then the join.
        groups.getChildAt(2).findViewById(R.id.button_join).performClick();
        // While logged out, the Join click only starts VK's log-in; the join on row 2 finishes
        // after logIn, so only that row reads "Joined".
        idle();
        logIn();
        waitFor(() -> texts(groups, R.id.button_join).equals(Arrays.asList("Join", "Join", "Joined")));
        // Row 0 is game group 111, whose join earns money_join_game_group; its button is disabled
        // once the join is done.
        groups.getChildAt(0).findViewById(R.id.button_join).performClick();
        waitFor(() -> !groups.getChildAt(0).findViewById(R.id.button_join).isEnabled());

        // A click on the row itself, not its button, opens the group's vk.com page in another
        // activity.
        groups.getChildAt(0).performClick();
        idle();
        assertEquals("https://vk.com/club111", shadowOf(screen).getNextStartedActivity().getDataString());
        // The first back leaves the groups page for the general screen, and the second back closes
        // the screen.
        screen.onBackPressed();
        idle();
        assertTrue(content() instanceof FragmentGeneral);
        screen.onBackPressed();
        // 70 = 50 for connect (the log-in during the join) + 20 for game group 111; the join of
        // row 2 adds nothing.
        assertEquals("{\"money_recieved\":70}", resultToGame());
    }

    @Test
    public void failedGroupsLoadOffersReloadAndExit() throws Exception {
        show();
        ServerStandIn.stop();
        click(R.id.button_vk_groups);
        AlertDialog dialog = retryDialog(null);
        ServerStandIn.start();
        // The positive button reloads; the server is running again, so the three rows arrive.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView groups = (RecyclerView) view(R.id.recycler);
        waitFor(() -> groups.getChildCount() == 3);

        ServerStandIn.stop();
        ((FragmentGroups) content()).reload();
        // Passing the first dialog makes retryDialog wait for a new one instead of taking the old
        // dialog, which may still be the latest. The negative button exits and finishes the
        // screen.
        retryDialog(dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
        ServerStandIn.start();
    }

    @Test
    public void friendsAreCountedInvitedAndPagedByTabs() throws Exception {
        show();
        click(R.id.button_connect);
        logIn();
        // Two friends already play the game; the invite text is built from money_invite 10 and the
        // gold money type.
        waitFor(() -> text(R.id.count_friends_in_game).equals("2 friends in the game"));
        assertEquals("Invite a friend and get 10 gold coins. More friends, more gold coins!", text(R.id.info_about_friends_in_game));

        ViewGroup invite = page(FragmentInviteFriends.class);
        waitFor(() -> invite.getChildCount() == 2);
        assertEquals(Arrays.asList("Olga Smirnova", "Anna Volkova"), texts(invite, R.id.friend_name));
        for (int i = 0; i < 2; i++) {
            // Each invite click ends with its button reading "Invited" and adds money_invite.
            invite.getChildAt(i).findViewById(R.id.button_invite).performClick();
        }
        waitFor(() -> texts(invite, R.id.button_invite).equals(Arrays.asList("Invited", "Invited")));

        ViewPager pager = (ViewPager) view(R.id.pager);
        assertTrue(view(R.id.tab_invite).isSelected());
        click(R.id.tab_friends_in_app);
        // The in-app friends tab shows pager item 1 and the invite tab item 0; each tab's selected
        // state follows the page shown.
        assertEquals(1, pager.getCurrentItem());
        assertTrue(view(R.id.tab_friends_in_app).isSelected());
        assertFalse(view(R.id.tab_invite).isSelected());
        assertEquals(Arrays.asList("Ivan Petrov", "Pavel Sokolov"), texts(page(FragmentFriendsInApp.class), R.id.friend_name));
        click(R.id.tab_invite);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(view(R.id.tab_invite).isSelected());

        screen.onBackPressed();
        // 70 = 50 for connect + 2 invites × 10.
        assertEquals("{\"money_recieved\":70}", resultToGame());
    }

    @Test
    public void shareOnWallPostsTheMessageWithThePhotoAndRewards() throws Exception {
        show();
        click(R.id.button_connect);
        logIn();
        click(R.id.button_share);
        // The share_on_wall flag in the "vk_statistic" preferences is set once the post is done,
        // so waiting on it waits for the post.
        waitFor(() -> screen.getSharedPreferences("vk_statistic", 0).getBoolean("share_on_wall", false));
        assertTrue(ShadowLog.getLogsForTag("ServerStandIn").stream().anyMatch(call -> call.msg.startsWith("wall.post")
                && call.msg.contains("attachments=https://example.com/p.png") && call.msg.contains("message=Come and play!")));
        screen.onBackPressed();
        // 65 = 50 for connect + 15 for sharing.
        assertEquals("{\"money_recieved\":65}", resultToGame());
    }

    private AlertDialog retryDialog(AlertDialog previous) throws InterruptedException {
        // A null previous accepts any dialog; otherwise only one shown after previous is returned.
        waitFor(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private ViewGroup page(Class<? extends Fragment> type) {
        // Friends pages sit two levels down: the content fragment holds the friends_container
        // fragment, whose child manager holds the pager's pages.
        Fragment friends = content().getChildFragmentManager().findFragmentById(R.id.friends_container);
        for (Fragment page : friends.getChildFragmentManager().getFragments()) {
            if (type.isInstance(page)) {
                return page.getView().findViewById(R.id.friends_list);
            }
        }
        // Reached when no page of the asked type has been added yet.
        throw new AssertionError(type + " not shown");
    }

    private static List<String> texts(ViewGroup rows, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Every row must hold a TextView with this id; otherwise the cast or the null view
            // throws.
            texts.add(((TextView) rows.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }
}
