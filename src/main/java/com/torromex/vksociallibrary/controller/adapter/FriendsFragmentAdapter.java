/*
 * Gives a pager its two friend pages and makes a new fragment whenever the pager asks for one.
 */
package com.torromex.vksociallibrary.controller.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.torromex.vksociallibrary.view.fragment.FragmentFriendsInApp;
import com.torromex.vksociallibrary.view.fragment.FragmentInviteFriends;

/**
 * Страницы друзей: 0 - приглашение друзей, 1 - друзья в игре.
 */

public class FriendsFragmentAdapter extends FragmentPagerAdapter {

    public FriendsFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentFriends treats page 0 as the invite page.
        return position == 0 ? new FragmentInviteFriends() : new FragmentFriendsInApp();
    }

    @Override
    public int getCount() {
        // Fixed at two pages; any position other than 0 gets the friends-in-app page.
        return 2;
    }
}
