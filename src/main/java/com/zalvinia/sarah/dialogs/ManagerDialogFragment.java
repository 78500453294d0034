/*
 * Ties a dialog's lifetime to its Sarah listener registration: show or, after re-creation,
 * onActivityCreated adds it, and onDismiss removes it, so subclasses only implement
 * messageArrived.
 */
package com.zalvinia.sarah.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.zalvinia.sarah.backend.Sarah;

/**
 * Base of the landscape dialogs that host a manager (devices, settings, scene and automation
 * editing): the dialog listens to Sarah only while it is shown, and passes the messages on to its
 * manager in messageArrived.
 */
abstract class ManagerDialogFragment extends SarahDialogFragment implements Sarah.SarahListener {

    /**
     * Registers after showing; onDismiss unregisters.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        Sarah.getInstance().addListener(this);
    }

    /**
     * A dialog restored after re-creation is not shown through show(), so it registers here,
     * once the activity has chosen the demo or live backend.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fresh dialog was already added in show, so adding here only on restore avoids adding
        // it a second time.
        if (savedInstanceState != null) {
            Sarah.getInstance().addListener(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for the buttons' dismiss() as well as for cancels, so every way of closing ends the
        // registration.
        Sarah.getInstance().removeListener(this);
    }
}
