package com.torromex.vksociallibrary.controller.interfaces;

/**
 * Презентер, который работает между onStart и onStop своего view.
 */

public abstract class ViewPresenterAdapter {

    public abstract void onStart();

    public abstract void onStop();
}
