/*
 * Gives non-fragment helper classes a fragment-like set of accessors (context, resources, strings,
 * a fragment manager, the activity interface). These are backed by references that are stored once
 * through init. The context is not passed in directly; it is taken from the activity interface's
 * main activity.
 */
package com.zalvinia.sarah.utils;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.FragmentManager;

import com.zalvinia.sarah.SarahActivityInterface;
import com.zalvinia.sarah.dialogs.SarahDialogFragment;
import com.zalvinia.sarah.fragments.SarahFragment;

public class BaseManager {

    protected FragmentManager fragmentManager;
    protected SarahActivityInterface sarahActivityInterface;
    protected Context context;
    protected SarahFragment fragment;
    protected SarahDialogFragment dialog;

    /**
     * Must run before any getter is used; getResources and getString dereference context, which
     * stays null until this call.
     */
    protected void init(FragmentManager fragmentManager,
                        SarahActivityInterface sarahActivityInterface,
                        SarahFragment fragment,
                        SarahDialogFragment dialog) {

        this.fragmentManager = fragmentManager;
        this.sarahActivityInterface = sarahActivityInterface;
        context = sarahActivityInterface.getMainActivity();
        this.fragment = fragment;
        this.dialog = dialog;
    }

    protected Context getContext() {
        return context;
    }

    protected Resources getResources() {
        return context.getResources();
    }

    protected SarahActivityInterface getSarahActivity() {
        return sarahActivityInterface;
    }

    protected String getString(int id) {
        return context.getString(id);
    }

    /**
     * Returns whatever manager init received, which is not necessarily a child manager.
     */
    protected FragmentManager getChildFragmentManager() {
        return fragmentManager;
    }
}
