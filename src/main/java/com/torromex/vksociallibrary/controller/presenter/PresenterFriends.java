/*
 * Presenter for the friends fragment. setFragmentFriends stores the fragment and passes it the
 * invite reward from the base input. Between onStart and onStop it listens to VkSocialManager's
 * fragment events and forwards four of them to that fragment. setFragmentFriends must be called
 * before any of those events arrive, because the handlers call the fragment directly.
 */
package com.torromex.vksociallibrary.controller.presenter;

import android.support.annotation.NonNull;

import com.torromex.vksociallibrary.controller.FragmentEvents;
import com.torromex.vksociallibrary.controller.interfaces.ViewPresenterAdapter;
import com.torromex.vksociallibrary.model.VkSocialManager;
import com.torromex.vksociallibrary.view.fragment.FragmentFriends;

import rx.Subscriber;
import rx.functions.Action1;
import rx.observers.Subscribers;

public class PresenterFriends extends ViewPresenterAdapter {

    private static final String LOG_TAG = PresenterFriends.class.getSimpleName();

    private Subscriber<FragmentEvents> fragmentEventsSubscriber;
    private FragmentFriends fragmentFriends;

    public void setFragmentFriends(FragmentFriends fragmentFriends){
        this.fragmentFriends = fragmentFriends;

        // The value is "money_invite" as parsed by setBaseParameters, or NaN if that key was
        // missing.
        this.fragmentFriends.setMoneyForInviteFriend(VkSocialManager.getInstance().getVkBaseInput().getMoneyForInviteFriend());

    }


    @Override
    public void onStart() {
        // A fresh subscriber is needed on each start, because one that was unsubscribed in onStop
        // stays unsubscribed.
        fragmentEventsSubscriber = getFragmentEventsSubscriber();
        VkSocialManager.getInstance().getFragmentsEventObservable().subscribe(fragmentEventsSubscriber);
    }

    @Override
    public void onStop() {
        fragmentEventsSubscriber.unsubscribe();
    }


    @NonNull
    private Subscriber<FragmentEvents> getFragmentEventsSubscriber() {
        return Subscribers.create(new Action1<FragmentEvents>() {
            @Override
            public void call(FragmentEvents fragmentEvents) {

                // Events already claimed, for example by VkSocialActivity's subscriber, are
                // skipped. Events not listed below are left unclaimed for other subscribers.
                if (fragmentEvents.isOpened())
                    return;

                switch (fragmentEvents){
                    case OPEN_FRAGMENT_INVITE:

                        fragmentEvents.open();

                        fragmentFriends.openFragmentInvite();

                        break;

                    case OPEN_FRAGMENT_FRIENDS_IN_APP:

                        fragmentEvents.open();

                        fragmentFriends.openFragmentFriendsInApp();

                        break;

                    case OPENED_FRAGMENT_FRIENDS:

                        fragmentEvents.open();

                        fragmentFriends.sendInfoOpenedFragmentNumber();

                        break;

                    case COUNT_FRIEND_IN_APP:

                        fragmentEvents.open();

                        // The count arrives as the event's object; any type other than Long throws
                        // ClassCastException.
                        Long count = (Long) fragmentEvents.getObject();

                        fragmentFriends.setCountFriendsInGame(count);


                        break;
                }
            }
        });
    }

}
