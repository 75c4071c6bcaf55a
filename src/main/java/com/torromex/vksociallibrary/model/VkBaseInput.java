/*
 * Holds the settings the game gives the VK screen: the currency, a background crop flag, four
 * reward amounts, group ids and share text. Setters store values as given, with no checks. Unset
 * fields keep the defaults below: GOLD, no crop, zero rewards, group 0, no other groups and empty
 * strings.
 */
package com.torromex.vksociallibrary.model;

/**
 * Входные параметры экрана VK, заданные игрой.
 */

public class VkBaseInput {

    /**
     * Валюта игры, в которой выдаются награды.
     */
    public enum TypeMoney { GOLD, CRYSTALS }

    //--------view
    private TypeMoney typeMoney = TypeMoney.GOLD;
    private boolean cropBackgroundImage;

    //--------rewards
    private double moneyForConnect;
    private double moneyForInviteFriend;
    private double moneyForJoinGameGroup;
    /**
     * Rewards default to 0, which adds nothing when VkStatisticManager pays one out.
     */
    private double moneyForShareOnWall;

    //--------groups
    private long idGameGroup;
    /**
     * Empty rather than null, so GroupsAdapter can size its id array as length + 1 and show just
     * the game group.
     */
    private long[] otherGroups = new long[0];

    //--------share
    private String messageShareOnWall = "";
    private String shareLinkPhoto = "";

    //--------set
    /**
     * Установить валюту по строке игры.
     * @param typeMoney "gold" или "crystals"; любое другое значение даёт GOLD.
     */
    public void setTypeMoney(String typeMoney) {
        // Case-sensitive and null-safe: null or "Crystals" gives GOLD.
        this.typeMoney = "crystals".equals(typeMoney) ? TypeMoney.CRYSTALS : TypeMoney.GOLD;
    }

    public void setCropBackgroundImage(boolean cropBackgroundImage) {
        this.cropBackgroundImage = cropBackgroundImage;
    }

    public void setMoneyForConnect(double moneyForConnect) {
        this.moneyForConnect = moneyForConnect;
    }

    public void setMoneyForInviteFriend(double moneyForInviteFriend) {
        this.moneyForInviteFriend = moneyForInviteFriend;
    }

    public void setMoneyForJoinGameGroup(double moneyForJoinGameGroup) {
        this.moneyForJoinGameGroup = moneyForJoinGameGroup;
    }

    public void setMoneyForShareOnWall(double moneyForShareOnWall) {
        this.moneyForShareOnWall = moneyForShareOnWall;
    }

    public void setIdGameGroup(long idGameGroup) {
        this.idGameGroup = idGameGroup;
    }

    public void setOtherGroups(long[] otherGroups) {
        // Keeps the caller's array itself, and getOtherGroups returns that same array, so later
        // changes to it show here.
        this.otherGroups = otherGroups;
    }

    public void setMessageShareOnWall(String messageShareOnWall) {
        this.messageShareOnWall = messageShareOnWall;
    }

    public void setShareLinkPhoto(String shareLinkPhoto) {
        this.shareLinkPhoto = shareLinkPhoto;
    }

    //--------get
    public TypeMoney getTypeMoney() {
        // Never null: the field starts as GOLD, and setTypeMoney only ever picks GOLD or CRYSTALS.
        return typeMoney;
    }

    public boolean getCropBackgroundImage() {
        return cropBackgroundImage;
    }

    public double getMoneyForConnect() {
        return moneyForConnect;
    }

    public double getMoneyForInviteFriend() {
        return moneyForInviteFriend;
    }

    public double getMoneyForJoinGameGroup() {
        return moneyForJoinGameGroup;
    }

    public double getMoneyForShareOnWall() {
        return moneyForShareOnWall;
    }

    public long getIdGameGroup() {
        // 0 until set; GroupsAdapter asks VK for this id as the game group.
        return idGameGroup;
    }

    public long[] getOtherGroups() {
        return otherGroups;
    }

    public String getMessageShareOnWall() {
        return messageShareOnWall;
    }

    public String getShareLinkPhoto() {
        return shareLinkPhoto;
    }
}
