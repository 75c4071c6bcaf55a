package com.torromex.vksociallibrary.model;

import android.app.Activity;
import android.content.Intent;

import com.torromex.vksociallibrary.controller.FragmentEvents;
import com.torromex.vksociallibrary.controller.activity.VkSocialActivity;
import com.vk.sdk.VKUIHelper;

import java.text.DecimalFormat;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/**
 * Точка входа библиотеки: параметры игры, показ экрана VK, его ответ и события фрагментов.
 */

public class VkSocialManager {

    private static final String LOG_TAG = VkSocialManager.class.getSimpleName();

    private static VkSocialManager instance;

    //--------input
    private VkBaseInput vkBaseInput = new VkBaseInput();

    //--------statistic
    private VkStatisticManager vkStatisticManager;
    private Integer visitRequestCode;

    //--------events
    private final BehaviorSubject<FragmentEvents> fragmentEventsBehavior = BehaviorSubject.create();
    private final PublishSubject<FragmentEvents> fragmentEventsPublish = PublishSubject.create();

    private final DecimalFormat decimalFormatTwoScale = new DecimalFormat("#.##");

    public static VkSocialManager getInstance() {
        if (instance == null)
            instance = new VkSocialManager();
        return instance;
    }

    private VkSocialManager() {
    }

    //--------input
    public void setVkBaseInput(VkBaseInput vkBaseInput) {
        this.vkBaseInput = vkBaseInput;
    }

    public VkBaseInput getVkBaseInput() {
        return vkBaseInput;
    }

    //--------activity
    /**
     * Открыть экран VK; с этого момента считаются монеты нового показа.
     * @param requestCode Код, с которым придёт ответ в onActivityResult.
     */
    public void showActivity(Activity activity, int requestCode) {
        visitRequestCode = requestCode;
        // A new statistic manager counts the coins of this visit from 0.
        vkStatisticManager = new VkStatisticManager(activity.getApplicationContext());

        activity.startActivityForResult(new Intent(activity, VkSocialActivity.class), requestCode);
    }

    /**
     * @return Монеты, заработанные за показ, если это ответ экрана VK; иначе null.
     */
    public VkBaseAnswer onActivityResult(int requestCode, int resultCode, Intent data) {
        if (visitRequestCode == null || visitRequestCode != requestCode)
            return null;

        visitRequestCode = null;

        VkBaseAnswer answer = new VkBaseAnswer();
        answer.countCoins = getVkStatisticManager().getCoinsInVisit();
        return answer;
    }

    //--------statistic
    public VkStatisticManager getVkStatisticManager() {
        // Without a visit (the screen restored by Android) the context is the one VKSdk.initialize
        // keeps.
        if (vkStatisticManager == null)
            vkStatisticManager = new VkStatisticManager(VKUIHelper.getApplicationContext());
        return vkStatisticManager;
    }

    public DecimalFormat getDecimalFormatTwoScale() {
        return decimalFormatTwoScale;
    }

    //--------events
    /**
     * Отправить событие, которое получит и подписчик, подписавшийся позже (последнее событие
     * повторяется).
     */
    public void sendFragmentEvent(FragmentEvents fragmentEvents) {
        fragmentEventsBehavior.onNext(fragmentEvents);
    }

    /**
     * Отправить событие только текущим подписчикам.
     */
    public void sendFragmentEventPublish(FragmentEvents fragmentEvents) {
        fragmentEventsPublish.onNext(fragmentEvents);
    }

    public Observable<FragmentEvents> getFragmentsEventObservable() {
        return Observable.merge(fragmentEventsBehavior, fragmentEventsPublish);
    }
}
