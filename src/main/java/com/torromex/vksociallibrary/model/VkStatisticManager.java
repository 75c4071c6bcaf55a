package com.torromex.vksociallibrary.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Награды за действия в VK. Выданные награды запоминаются в SharedPreferences, поэтому каждая
 * выдаётся один раз; монеты копятся за текущий показ экрана.
 */

public class VkStatisticManager {

    private static final String LOG_TAG = VkStatisticManager.class.getSimpleName();

    private static final String PREFERENCES_NAME = "vk_statistic";
    private static final String KEY_LOG_IN = "log_in";
    private static final String KEY_JOIN_GAME_GROUP = "join_game_group";
    private static final String KEY_INVITE_FRIEND = "invite_friend_";
    private static final String KEY_SHARE_ON_WALL = "share_on_wall";

    private final SharedPreferences preferences;
    private double coinsInVisit;

    VkStatisticManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    //--------visit
    double getCoinsInVisit() {
        return coinsInVisit;
    }

    //--------bonuses
    /**
     * Награда за подключение VK, только при первом входе.
     */
    public void setBonusLogIn() {
        giveBonusOnce(KEY_LOG_IN, getInput().getMoneyForConnect());
    }

    /**
     * @return true, если пользователь уже входил в VK.
     */
    public boolean isLogInInPast() {
        return preferences.getBoolean(KEY_LOG_IN, false);
    }

    /**
     * Награда за вступление, один раз и только для группы игры.
     */
    public void setBonusJoinInGroup(Long groupId) {
        if (groupId != null && groupId == getInput().getIdGameGroup())
            giveBonusOnce(KEY_JOIN_GAME_GROUP, getInput().getMoneyForJoinGameGroup());
    }

    /**
     * Награда за приглашение, один раз за каждого друга.
     */
    public void setBonusInviteFriend(long friendId) {
        giveBonusOnce(KEY_INVITE_FRIEND + friendId, getInput().getMoneyForInviteFriend());
    }

    /**
     * Награда за пост на стене, один раз.
     */
    public void setBonusShareOnWall() {
        giveBonusOnce(KEY_SHARE_ON_WALL, getInput().getMoneyForShareOnWall());
    }

    private void giveBonusOnce(String key, double coins) {
        if (preferences.getBoolean(key, false))
            return;

        preferences.edit().putBoolean(key, true).apply();

        // A reward the game did not set comes as NaN and adds nothing.
        if (!Double.isNaN(coins))
            coinsInVisit += coins;

        Log.d(LOG_TAG, "bonus " + key + ": " + coins);
    }

    private VkBaseInput getInput() {
        return VkSocialManager.getInstance().getVkBaseInput();
    }
}
