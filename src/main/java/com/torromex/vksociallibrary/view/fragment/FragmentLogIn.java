/*
 * Offers the user sign-in to VKontakte together with the coin reward for connecting, and turns
 * each of its three buttons into an event sent to the social manager. All the work happens in
 * onCreateView: it finds the views, hides the reward block when the statistics manager reports a
 * sign-in in the past, wires the buttons, then fills the reward amount and the currency image. The
 * fragment keeps no other state, so the reward text is set once per view creation.
 */
package com.torromex.vksociallibrary.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torromex.vksociallibrary.Common;
import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.controller.FragmentEvents;
import com.torromex.vksociallibrary.model.VkSocialManager;

import java.text.DecimalFormat;

/**
 * Фрагмент, осуществляющий предложение пользователю авторизоваться в VKontakte.
 */

public class FragmentLogIn extends Fragment {

    private static final String LOG_TAG = FragmentLogIn.class.getSimpleName();

    //--------views
    private TextView countCoins;
    private LinearLayout coinsLayout;
    private ImageView imageMoney;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_in, container, false);

        //--------views
        countCoins = view.findViewById(R.id.count_coins);
        coinsLayout = view.findViewById(R.id.coins_layout);
        imageMoney = view.findViewById(R.id.image_money);

        // The reward is shown only if the user has never signed in before; GONE also removes the
        // block's space from the layout.
        coinsLayout.setVisibility(VkSocialManager.getInstance().getVkStatisticManager().isLogInInPast() ? View.GONE : View.VISIBLE);

        //---login button
        RelativeLayout buttonConnect = view.findViewById(R.id.button_connect);
        buttonConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button sends its own enum event after setObjects(null, false), with the
                // same arguments for all three buttons.
                VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.LOG_IN.setObjects(null, false));
            }
        });

        //---groups
        TextView buttonVkGroups = view.findViewById(R.id.button_vk_groups);
        buttonVkGroups.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the groups screen through the manager instead of switching fragments here.
                VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.OPEN_FRAGMENT_GROUPS.setObjects(null, false));
            }
        });

        //---not now
        TextView buttonNotNow = view.findViewById(R.id.button_not_now);
        buttonNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the same close event as the exit button of the connection-problem dialog.
                VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.CLOSE_VK_BASE.setObjects(null, false));
            }
        });

        //---money for connect
        DecimalFormat decimalFormat = VkSocialManager.getInstance().getDecimalFormatTwoScale();
        // The amount is formatted with the manager's shared two-decimal formatter.
        countCoins.setText(decimalFormat.format(VkSocialManager.getInstance().getVkBaseInput().getMoneyForConnect()));
        // The Common helper sets the currency icon into the image view.
        Common.setImageMoneyInImageView(imageMoney);

        return view;
    }
}
