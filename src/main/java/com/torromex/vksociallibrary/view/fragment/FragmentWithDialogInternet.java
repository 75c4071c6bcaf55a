/*
 * Base fragment that shows a connection-problem dialog offering retry or exit, and lets subclasses
 * hook the retry by overriding reload, which does nothing here. The dialog is stored in a field so
 * that a call while it is still showing does nothing.
 */
package com.torromex.vksociallibrary.view.fragment;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.torromex.vksociallibrary.R;
import com.torromex.vksociallibrary.controller.FragmentEvents;
import com.torromex.vksociallibrary.model.VkSocialManager;

public class FragmentWithDialogInternet extends Fragment {

    private AlertDialog dialog;

    /**
     * Called on retry and when the dialog is cancelled; subclasses override it to redo their
     * loading.
     */
    public void reload() {

    }

    //--------show
    public final void processProblemInternet() {
        //---we shouldn't show 1 time a lot dialogs
        if ((dialog == null) || (!dialog.isShowing())) {
            // The builder takes getContext, so this must be called while the fragment is attached.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

            dialogBuilder
                    .setTitle(R.string.problem_internet)
                            //--------reload
                    .setPositiveButton(R.string.reload, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            reload();
                        }
                    })
                            //---exit
                    .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Exit sends the close event instead of retrying.
                            VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.CLOSE_VK_BASE.setObjects(null, false));
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog, for example with the back key, also counts as
                            // retry.
                            reload();
                        }
                    });

            //--------show
            dialog = dialogBuilder.create();
            // The new dialog replaces the stored one, which the isShowing check above reads on the
            // next call.
            dialog.show();
        }
    }
}
