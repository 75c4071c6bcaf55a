/*
 * Shows the player's friends in a two-page pager, page 0 for inviting friends and page 1 for
 * friends already in the app, with two texts above it: how many friends play and what an invite
 * pays. onCreateView inflates the layout and wires the pager, so every view field is null until it
 * runs, and each open, set and analytics method below relies on it. onStart creates a presenter
 * bound to this fragment if none exists, starts it and asks the request helper for friends in the
 * app, whose count fills the first text; onStop stops the presenter. Each page selection reports
 * which page is open to the social manager.
 */
package com.torromex.vksociallibrary.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.controller.FragmentEvents;
import com.torromex.vksociallibrary.controller.adapter.FriendsFragmentAdapter;
import com.torromex.vksociallibrary.controller.presenter.PresenterFriends;
import com.torromex.vksociallibrary.model.VkBaseInput;
import com.torromex.vksociallibrary.model.VkSocialManager;
import com.torromex.vksociallibrary.model.callback.CallbackVkResponse;
import com.torromex.vksociallibrary.model.helper.VkRequestHelper;
import com.vk.sdk.api.VKError;

import java.text.DecimalFormat;

/**
 * Фрагмент, отображающий друзей.
 */

public class FragmentFriends extends Fragment {

    /**
     * Tag for the log line written when the friends-in-app request fails.
     */
    private static final String LOG_TAG = FragmentFriends.class.getSimpleName();

    //--------views
    private TextView textCountFriendsInGame;
    /**
     * Text about the coin reward for an invite, filled by setMoneyForInviteFriend.
     */
    private TextView textInfoAboutFriendsInGame;
    /**
     * Its current item index serves as the page identity: 0 is the invite page, and any other
     * index counts as the friends-in-app page.
     */
    private ViewPager viewPager;

    //--------adapters
    private FriendsFragmentAdapter friendsFragmentAdapter;

    //--------presenters
    private PresenterFriends presenterFriends;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vk_info, container, false);

        //--------views
        textCountFriendsInGame = view.findViewById(R.id.count_friends_in_game);
        textInfoAboutFriendsInGame = view.findViewById(R.id.info_about_friends_in_game);
        viewPager = view.findViewById(R.id.pager);

        //--------events
        friendsFragmentAdapter = new FriendsFragmentAdapter(getChildFragmentManager());
        // The adapter is built on the child fragment manager, so the page fragments are managed
        // inside this fragment rather than by the activity.
        viewPager.setAdapter(friendsFragmentAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {
                // Only a finished page selection is reported; the scroll callbacks around it are
                // left empty.
                sendInfoOpenedFragmentNumber();
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return view;
    }

    //--------open
    /**
     * Открыть фрагмент приглашения друзей.
     */
    public void openFragmentInvite() {
        // setCurrentItem fires onPageSelected when the page actually changes, so switching here
        // also sends an analytics event.
        viewPager.setCurrentItem(0);
    }

    /**
     * Открыть фрагмент друзей, которые играют в приложение.
     */
    public void openFragmentFriendsInApp() {
        // Index 1 is the friends-in-app page.
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onStart() {
        super.onStart();

        //--------presenters
        if (presenterFriends == null) {
            // The presenter is created once and kept across stop and start cycles, so it is bound
            // to this fragment only on the first start.
            presenterFriends = new PresenterFriends();
            presenterFriends.setFragmentFriends(this);
        }
        // Started on each onStart and stopped in onStop; the friends request below is likewise
        // sent again on each start, which refreshes the count whenever the fragment returns.
        presenterFriends.onStart();

        //---fill all_friends_which_in_game
        VkRequestHelper.getInstance().getFriendsInApp(new CallbackVkResponse<Long[]>() {
            @Override
            public void onComplete(Long[] callbackObject) {
                // The count shown is the number of returned ids, e.g. an array of three ids
                // displays 3.
                // The answer can come after the fragment is gone (log out before it loads), when
                // getString would throw.
                if (isAdded())
                    setCountFriendsInGame(callbackObject.length);
            }

            @Override
            public void onError(VKError error) {
                // On failure the count text keeps whatever it showed before; only a log line is
                // written.
                Log.e(LOG_TAG, "fail load usersIdInApp");
            }
        });
    }

    @Override
    public void onStop() {
        // The presenter is stopped before the base class call, the reverse of onStart where it
        // starts after super.
        presenterFriends.onStop();
        super.onStop();
    }

    //--------set
    /**
     * Установить количество друзей в игре.
     * @param count Текущее число друзей, которые играют в игру.
     */
    public void setCountFriendsInGame(long count) {
        // The count goes into the format string twice: as the number itself and, cast to int, as
        // the quantity from which the current locale's plural rules pick the form of the friend
        // word. The resources come from the pager's context, so the view must already exist.
        textCountFriendsInGame.setText(getString(R.string.count_friends_in_game, count, viewPager.getContext().getResources().getQuantityString(R.plurals.friend , (int)count)));
    }

    /**
     * Установить количество монет, которые выдадут за приглашение друга.
     * @param countCoins Текущее количество монет за приглашение друга.
     */
    public void setMoneyForInviteFriend(double countCoins) {
        // The pattern keeps at most two decimals and drops trailing zeros: 2.5 shows as 2.5, 3.0
        // as 3 and 1.257 as 1.26.
        DecimalFormat decimalFormat = new DecimalFormat("#.##");

        int moneyRes = 0;

        // The currency type is read from the manager's base input on every call, so the label
        // follows its current setting.
        VkBaseInput.TypeMoney typeMoney = VkSocialManager.getInstance().getVkBaseInput().getTypeMoney();

        // GOLD and CRYSTALS each map to their own plural resource for the currency word.
        switch (typeMoney) {
            case GOLD: moneyRes = R.plurals.gold; break;
            case CRYSTALS: moneyRes = R.plurals.crystal; break;
        }

        // The cast truncates the fraction, so 2.5 coins take the word form for 2.
        String moneyName = viewPager.getContext().getResources().getQuantityString(moneyRes, (int)countCoins);
        // Quantity 100 fetches the word form for a large amount, passed as the third format
        // argument next to the form that matches the actual amount.
        String manyMoneyName = viewPager.getContext().getResources().getQuantityString(moneyRes, 100);

        textInfoAboutFriendsInGame.setText(getString(R.string.info_about_friend_in_game, decimalFormat.format(countCoins), moneyName, manyMoneyName));
    }

    //--------analytics communication
    public void sendInfoOpenedFragmentNumber() {
        //---set fragment
        FragmentEvents fragmentEvents = viewPager.getCurrentItem() == 0 ? FragmentEvents.OPENED_FRAGMENT_INVITE_FRIENDS : FragmentEvents.OPENED_FRAGMENT_FRIENDS_IN_APP;

        // Index 0 sends the invite-friends event and every other index the friends-in-app event;
        // the manager publishes it.
        VkSocialManager.getInstance().sendFragmentEventPublish(fragmentEvents);
    }
}
