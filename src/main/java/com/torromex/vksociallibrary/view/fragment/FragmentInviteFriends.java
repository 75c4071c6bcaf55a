/*
 * Lists friends who don't use the app yet, each row with an invite button. Creating the view
 * requests friends with inApp set to false and adds one row per friend. Clicking a row's button
 * sends apps.sendRequest with the localized invite text. On success, the friend's id is recorded
 * with the statistic manager and that button turns into a disabled "invited" label. Errors are
 * only logged.
 */
package com.torromex.vksociallibrary.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.model.VkSocialManager;
import com.torromex.vksociallibrary.model.callback.CallbackVkResponse;
import com.torromex.vksociallibrary.model.helper.VkRequestHelper;
import com.vk.sdk.api.VKError;

import org.json.JSONObject;

import java.util.List;

/**
 * Фрагмент приглашения друзей, которые ещё не играют в игру.
 */

public class FragmentInviteFriends extends Fragment {

    private static final String LOG_TAG = FragmentInviteFriends.class.getSimpleName();

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends_page, container, false);

        final LinearLayout friendsList = view.findViewById(R.id.friends_list);

        // false selects friends who are not in the app's user list.
        VkRequestHelper.getInstance().getFriends(false, new CallbackVkResponse<List<JSONObject>>() {
            @Override
            public void onComplete(List<JSONObject> callbackObject) {
                for (JSONObject friend : callbackObject)
                    friendsList.addView(getFriendView(inflater, friendsList, friend));
            }

            @Override
            public void onError(VKError error) {
                Log.e(LOG_TAG, "fail load friends");
            }
        });

        return view;
    }

    private View getFriendView(LayoutInflater inflater, ViewGroup parent, JSONObject friend) {
        View view = inflater.inflate(R.layout.item_friend, parent, false);

        // optLong yields 0 when "id" is missing, and that 0 would then be the invite target.
        final long friendId = friend.optLong("id");
        ((TextView) view.findViewById(R.id.friend_name)).setText(friend.optString("first_name") + " " + friend.optString("last_name"));

        //---invite
        final TextView buttonInvite = view.findViewById(R.id.button_invite);
        buttonInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The invite text is read from resources through the button's context at click
                // time.
                VkRequestHelper.getInstance().inviteFriend(friendId, buttonInvite.getContext().getString(R.string.invite_message), new CallbackVkResponse<Integer>() {
                    @Override
                    public void onComplete(Integer callbackObject) {
                        VkSocialManager.getInstance().getVkStatisticManager().setBonusInviteFriend(friendId);

                        // Disabling the button stops a second invite from the same row; on error
                        // it stays enabled, so the user can try again.
                        buttonInvite.setText(R.string.invited);
                        buttonInvite.setEnabled(false);
                    }

                    @Override
                    public void onError(VKError error) {
                        Log.e(LOG_TAG, "fail invite friend " + friendId);
                    }
                });
            }
        });

        return view;
    }
}
