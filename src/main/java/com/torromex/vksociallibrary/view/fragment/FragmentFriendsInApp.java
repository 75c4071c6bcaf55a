/*
 * Shows the user's friends who already use the app. Creating the view asks VkRequestHelper for
 * friends with inApp set to true, inflates one row per friend with the invite button hidden, and
 * appends it to the list. It then posts COUNT_FRIEND_IN_APP with the number of rows through
 * VkSocialManager. A failed request is only logged, which leaves the list empty.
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
import com.torromex.vksociallibrary.controller.FragmentEvents;
import com.torromex.vksociallibrary.model.VkSocialManager;
import com.torromex.vksociallibrary.model.callback.CallbackVkResponse;
import com.torromex.vksociallibrary.model.helper.VkRequestHelper;
import com.vk.sdk.api.VKError;

import org.json.JSONObject;

import java.util.List;

/**
 * Фрагмент друзей, которые играют в игру.
 */

public class FragmentFriendsInApp extends Fragment {

    private static final String LOG_TAG = FragmentFriendsInApp.class.getSimpleName();

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends_page, container, false);

        final LinearLayout friendsList = view.findViewById(R.id.friends_list);

        // The request is sent every time the view is created, so a recreated view loads the list
        // again from scratch.
        VkRequestHelper.getInstance().getFriends(true, new CallbackVkResponse<List<JSONObject>>() {
            @Override
            public void onComplete(List<JSONObject> callbackObject) {
                for (JSONObject friend : callbackObject) {
                    // Inflated without attaching so the list's layout params apply, then added
                    // explicitly.
                    View friendView = inflater.inflate(R.layout.item_friend, friendsList, false);
                    ((TextView) friendView.findViewById(R.id.friend_name)).setText(friend.optString("first_name") + " " + friend.optString("last_name"));
                    // These friends already play, so there is nothing to invite them to.
                    friendView.findViewById(R.id.button_invite).setVisibility(View.GONE);
                    friendsList.addView(friendView);
                }

                // PresenterFriends shows the count.
                VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.COUNT_FRIEND_IN_APP.setObjects((long) callbackObject.size(), false));
            }

            @Override
            public void onError(VKError error) {
                Log.e(LOG_TAG, "fail load friends in app");
            }
        });

        return view;
    }
}
