/*
 * Hosts the VK screens: it shows an optional welcome image and swaps between the log-in, general
 * and groups fragments. While started, it reacts to events the fragments publish through
 * VkSocialManager's observable. Login goes through VKSdk, and its result comes back in
 * onActivityResult, which records the login bonus, joins a group if one was queued before login,
 * and then picks the next screen. joinGroupId is the state shared between the event handler and
 * that login callback. Closing by back or by CLOSE_VK_BASE sets RESULT_OK with an empty intent.
 */
package com.torromex.vksociallibrary.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.ImageView;

import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.controller.FragmentEvents;
import com.torromex.vksociallibrary.model.VkSocialManager;
import com.torromex.vksociallibrary.model.callback.CallbackVkResponse;
import com.torromex.vksociallibrary.model.helper.VkRequestHelper;
import com.torromex.vksociallibrary.view.fragment.FragmentGeneral;
import com.torromex.vksociallibrary.view.fragment.FragmentGroups;
import com.torromex.vksociallibrary.view.fragment.FragmentLogIn;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import rx.Subscriber;
import rx.functions.Action1;
import rx.observers.Subscribers;

public class VkSocialActivity extends FragmentActivity{

    private static final String LOG_TAG = VkSocialActivity.class.getSimpleName();

    private static final String VK_PERMISSIONS = "groups, friends, wall";

    private Fragment currentFragment;
    private ImageView imageWelcome;
    private Subscriber<FragmentEvents> fragmentEventsSubscriber;
    private Long joinGroupId;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vk_social);

        imageWelcome = findViewById(R.id.image_welcome);
        // Relies on VkSocialManager already holding a VkBaseInput when the activity is created.
        imageWelcome.setScaleType(VkSocialManager.getInstance().getVkBaseInput().getCropBackgroundImage() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);

        // optional welcome image supplied by the host app's resources
        int imageWelcomeId = getResources().getIdentifier("vk_welcome", "drawable", getPackageName());

        // getIdentifier returns 0 when no drawable named vk_welcome exists, leaving the layout's
        // own image.
        if(imageWelcomeId!=0) {
            imageWelcome.setImageResource(imageWelcomeId);
        }

        setContentFragment(new FragmentLogIn());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new subscriber is made on each start, because one that was unsubscribed in onStop
        // stays unsubscribed; events emitted while stopped are not handled here.
        fragmentEventsSubscriber = getFragmentEventsSubscriber();
        VkSocialManager.getInstance().getFragmentsEventObservable().subscribe(fragmentEventsSubscriber);
    }

    @Override
    protected void onStop() {
        fragmentEventsSubscriber.unsubscribe();
        super.onStop();
    }


    public void setContentFragment(Fragment fragment){

        // Comparing classes, not instances, makes a repeated request for the screen already shown
        // a no-op.
        if (currentFragment != null && currentFragment.getClass() == fragment.getClass())
            return;

        // A logged-in user never sees FragmentLogIn; the call recurses with FragmentGeneral, which
        // then passes the class check.
        if(fragment instanceof FragmentLogIn && VKSdk.isLoggedIn()) {
            setContentFragment(new FragmentGeneral());
            return;
        }

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        transaction.replace(R.id.vk_content_container, fragment);
        // commitAllowingStateLoss lets the swap happen even after state is saved, such as from the
        // login result or an event callback, at the cost of the change being lost if the activity
        // is recreated.
        transaction.commitAllowingStateLoss();

        currentFragment = fragment;

    }

    private void logIn() {
        // When the user is already logged in, nothing happens and no login result follows.
        if (!VKSdk.isLoggedIn())
            VKSdk.login(this, VK_PERMISSIONS);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // VKSdk.onActivityResult returns true when it handled the result as a VK login; the empty
        // branch means both cases go on to super.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {

                Log.d(LOG_TAG, "vk login success");

                // The login bonus is recorded on every successful login result.
                VkSocialManager.getInstance().getVkStatisticManager().setBonusLogIn();


                // joinGroupId is set by JOIN_GROUP_WITHOUT_LOG_IN. Both join success and join
                // error clear it and go on to processLogInOnResult, so the screen updates either
                // way; only success records the join bonus.
                if(VKSdk.isLoggedIn() && joinGroupId!=null) {
                    VkRequestHelper.getInstance().joinInGroup(joinGroupId, new CallbackVkResponse<Integer>() {
                        @Override
                        public void onComplete(Integer callbackObject) {

                            VkSocialManager.getInstance().getVkStatisticManager().setBonusJoinInGroup(joinGroupId);

                            joinGroupId = null;
                            processLogInOnResult();
                        }

                        @Override
                        public void onError(VKError error) {
                            joinGroupId = null;
                            processLogInOnResult();
                        }
                    });
                }
                else{
                    processLogInOnResult();
                }

            }

            @Override
            public void onError(VKError error) {
                // On login failure the current fragment stays as it is.
                Log.e(LOG_TAG, "vk login fail");
            }
        })) {
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void processLogInOnResult() {
        // The groups screen is reloaded in place so it shows the new login or join state;
        // otherwise the login state decides between the log-in and general screens.
        if (currentFragment instanceof FragmentGroups)
            ((FragmentGroups) currentFragment).reloadGroupInfo();
        else if (!VKSdk.isLoggedIn())
            setContentFragment(new FragmentLogIn());
        else
            setContentFragment(new FragmentGeneral());
    }

    @NonNull
    private Subscriber<FragmentEvents> getFragmentEventsSubscriber() {
        return Subscribers.create(new Action1<FragmentEvents>() {
            @Override
            public void call(FragmentEvents fragmentEvents) {

                // FragmentEvents is an enum, so the opened flag lives on the shared constant. The
                // first subscriber that calls open() claims the event, and any other subscriber,
                // such as PresenterFriends, skips it.
                if (fragmentEvents.isOpened())
                    return;

                switch (fragmentEvents){
                    case OPEN_FRAGMENT_GROUPS:
                        fragmentEvents.open();
                        setContentFragment(new FragmentGroups());
                        break;

                    case LOG_IN:
                        fragmentEvents.open();
                        logIn();
                        break;

                    case JOIN_GROUP_WITHOUT_LOG_IN:
                        fragmentEvents.open();
                        // The group id travels as the event's object and must be a Long; it is
                        // kept until the login result uses it.
                        joinGroupId = (Long) fragmentEvents.getObject();
                        logIn();
                        break;

                    case OPEN_LINK:
                        fragmentEvents.open();
                        openActivityByLink((String)fragmentEvents.getObject());
                        break;

                    case CLOSE_VK_BASE:
                        fragmentEvents.open();
                        // Closes from any screen (onBackPressed would only leave the groups screen
                        // for log-in), with the same result as back.
                        setResult(RESULT_OK, new Intent());
                        finish();
                        break;

                    case LOG_OUT:

                        fragmentEvents.open();

                        // After logout, FragmentLogIn is no longer redirected, because
                        // VKSdk.isLoggedIn is now false.
                        VKSdk.logout();

                        setContentFragment(new FragmentLogIn());

                        break;

                }
            }
        });
    }



    @Override
    public void onBackPressed() {


        // Back from the groups screen goes to log-in, which redirects to FragmentGeneral when the
        // user is logged in.
        if(currentFragment instanceof FragmentGroups)
        {
            setContentFragment(new FragmentLogIn());

        }
        else {

            Intent intent = new Intent();

            setResult(RESULT_OK, intent);

            super.onBackPressed();

        }


    }

    private void openActivityByLink(String link){

        Uri address = Uri.parse(link);
        Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, address);
        // startActivity throws ActivityNotFoundException when no app handles the URI, and it is
        // not caught here.
        startActivity(openLinkIntent);

    }


}
