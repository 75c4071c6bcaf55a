package com.torromex.vksociallibrary.controller;

/**
 * События между фрагментами, активностью и презентерами. Событие несёт объект и флаг opened:
 * BehaviorSubject повторяет последнее событие новым подписчикам, и уже обработанное (opened)
 * событие пропускается.
 */

public enum FragmentEvents {

    //--------activity
    OPEN_FRAGMENT_GROUPS,
    LOG_IN,
    JOIN_GROUP_WITHOUT_LOG_IN,
    OPEN_LINK,
    CLOSE_VK_BASE,
    LOG_OUT,

    //--------friends
    OPEN_FRAGMENT_INVITE,
    OPEN_FRAGMENT_FRIENDS_IN_APP,
    OPENED_FRAGMENT_FRIENDS,
    COUNT_FRIEND_IN_APP,

    //--------general
    OPENED_FRAGMENT_INVITE_FRIENDS,
    OPENED_FRAGMENT_FRIENDS_IN_APP;

    private Object object;
    private boolean opened;

    /**
     * Задать объект события и флаг opened.
     * @return Это же событие.
     */
    public FragmentEvents setObjects(Object object, boolean opened) {
        this.object = object;
        this.opened = opened;
        return this;
    }

    public Object getObject() {
        return object;
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Отметить событие обработанным.
     */
    public void open() {
        opened = true;
    }
}
