package com.torromex.vksociallibrary.model;

/**
 * Ответ экрана VK для игры.
 */

public class VkBaseAnswer {

    /**
     * Монеты, заработанные за этот показ экрана.
     */
    public double countCoins;
}
