package com.torromex.vksociallibrary;

import android.widget.ImageView;

import com.torromex.vksociallibrary.model.VkBaseInput;
import com.torromex.vksociallibrary.model.VkSocialManager;

/**
 * Общие методы экранов VK.
 */

public class Common {

    /**
     * Поставить в ImageView иконку валюты игры: золото или кристаллы.
     */
    public static void setImageMoneyInImageView(ImageView imageView) {
        VkBaseInput.TypeMoney typeMoney = VkSocialManager.getInstance().getVkBaseInput().getTypeMoney();

        imageView.setImageResource(typeMoney == VkBaseInput.TypeMoney.CRYSTALS ? R.drawable.icon_crystal : R.drawable.icon_gold);
    }
}
