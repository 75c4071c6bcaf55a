/*
 * Hosts the screen for a signed-in user. On view creation it adds FragmentFriends to the friends
 * container only if none is there, and wires the tabs and buttons to send FragmentEvents through
 * VkSocialManager; the share button posts to the wall instead. Between onStart and onStop it
 * subscribes to the fragment event stream and keeps the two tabs' selection in step with
 * OPENED_FRAGMENT_INVITE_FRIENDS and OPENED_FRAGMENT_FRIENDS_IN_APP events. onStart also announces
 * OPENED_FRAGMENT_FRIENDS so the child fragment can answer with its current page.
 */
package com.torromex.vksociallibrary.view.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.controller.FragmentEvents;
import com.torromex.vksociallibrary.model.VkBaseInput;
import com.torromex.vksociallibrary.model.VkSocialManager;
import com.torromex.vksociallibrary.model.callback.CallbackVkResponse;
import com.torromex.vksociallibrary.model.helper.VkRequestHelper;
import com.vk.sdk.api.VKError;

import rx.Subscriber;
import rx.functions.Action1;
import rx.observers.Subscribers;

/**
 * Фрагмент для авторизованного пользователя: друзья, группы, пост на стене и выход.
 */

public class FragmentGeneral extends Fragment {

    private static final String LOG_TAG = FragmentGeneral.class.getSimpleName();

    //--------views
    private TextView tabInvite;
    private TextView tabFriendsInApp;

    /**
     * Built anew in each onStart and unsubscribed in onStop; an RxJava Subscriber stays dead once
     * unsubscribed, so it cannot be reused.
     */
    private Subscriber<FragmentEvents> fragmentEventsSubscriber;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_general, container, false);

        //--------friends
        if (getChildFragmentManager().findFragmentById(R.id.friends_container) == null)
            getChildFragmentManager().beginTransaction().replace(R.id.friends_container, new FragmentFriends()).commit();

        //--------tabs
        tabInvite = view.findViewById(R.id.tab_invite);
        // Each tab or button only sends its event; the tab highlight changes later, when an
        // OPENED_ event comes back.
        tabInvite.setOnClickListener(getSendEventListener(FragmentEvents.OPEN_FRAGMENT_INVITE));

        tabFriendsInApp = view.findViewById(R.id.tab_friends_in_app);
        tabFriendsInApp.setOnClickListener(getSendEventListener(FragmentEvents.OPEN_FRAGMENT_FRIENDS_IN_APP));

        //--------buttons
        view.findViewById(R.id.button_groups).setOnClickListener(getSendEventListener(FragmentEvents.OPEN_FRAGMENT_GROUPS));
        view.findViewById(R.id.button_log_out).setOnClickListener(getSendEventListener(FragmentEvents.LOG_OUT));
        view.findViewById(R.id.button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOnWall();
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        fragmentEventsSubscriber = getFragmentEventsSubscriber();
        VkSocialManager.getInstance().getFragmentsEventObservable().subscribe(fragmentEventsSubscriber);

        // FragmentFriends starts after this fragment and gets the event replayed; it answers with
        // the page it shows.
        VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.OPENED_FRAGMENT_FRIENDS.setObjects(null, false));
    }

    @Override
    public void onStop() {
        // Unsubscribes before super.onStop so no event updates the tabs once the fragment has
        // stopped.
        fragmentEventsSubscriber.unsubscribe();
        super.onStop();
    }

    //--------share
    private void shareOnWall() {
        // The message and the photo link come from VkBaseInput; the link goes out as the post's
        // attachments.
        VkBaseInput input = VkSocialManager.getInstance().getVkBaseInput();

        VkRequestHelper.getInstance().postOnWall(input.getMessageShareOnWall(), input.getShareLinkPhoto(), new CallbackVkResponse<Integer>() {
            @Override
            public void onComplete(Integer callbackObject) {
                // The share bonus is recorded only after VK confirms the post; a failure is just
                // logged.
                VkSocialManager.getInstance().getVkStatisticManager().setBonusShareOnWall();
            }

            @Override
            public void onError(VKError error) {
                Log.e(LOG_TAG, "fail share on wall");
            }
        });
    }

    //--------tabs
    private void setTabInviteSelected(boolean selected) {
        // The two tabs are kept mutually exclusive: exactly one of them is selected.
        tabInvite.setSelected(selected);
        tabFriendsInApp.setSelected(!selected);
    }

    @NonNull
    private View.OnClickListener getSendEventListener(final FragmentEvents fragmentEvents) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures one constant and resends it on every click with
                // setObjects(null, false), the same form onStart uses.
                VkSocialManager.getInstance().sendFragmentEvent(fragmentEvents.setObjects(null, false));
            }
        };
    }

    @NonNull
    private Subscriber<FragmentEvents> getFragmentEventsSubscriber() {
        return Subscribers.create(new Action1<FragmentEvents>() {
            @Override
            public void call(FragmentEvents fragmentEvents) {

                // Events already marked opened are ignored; of the rest, only the two cases below
                // change anything.
                if (fragmentEvents.isOpened())
                    return;

                // These come through the publish subject only, so they are never replayed; they
                // stay unopened, since showing the selected tab again does no harm.
                switch (fragmentEvents) {
                    case OPENED_FRAGMENT_INVITE_FRIENDS:
                        setTabInviteSelected(true);
                        break;

                    case OPENED_FRAGMENT_FRIENDS_IN_APP:
                        setTabInviteSelected(false);
                        break;
                }
            }
        });
    }
}
