/*
 * Hosts a details fragment inside a dialog. setFragment stores the fragment in a field, and view
 * creation puts it into this dialog's child fragment manager and links it back. The header then
 * names the device, found by the device id in the arguments. refreshView passes updates to both
 * the header and the hosted fragment.
 */
package com.zalvinia.sarah.dialogs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.fragments.SarahFragment;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.SarahTextView;

/**
 * Landscape form of the device details: the DetailsFragment given with setFragment is hosted as
 * a child, and the header carries the buttons of a device dialog. The details fragment closes
 * this dialog through its parent dialog when it has to go.
 */
public class DetailsDialogFragment extends SarahDialogFragment {

    /**
     * Held only in a field, so a recreated dialog has none and shows an empty container.
     */
    private SarahFragment fragment;

    public DetailsDialogFragment() {
    }

    /**
     * Must be called before the dialog is shown; without it the dialog stays empty.
     */
    public void setFragment(SarahFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.details_dialog_fragment, container, false);

        if (fragment != null) {
            FragmentManager childFragMan = getChildFragmentManager();
            FragmentTransaction childFragTrans = childFragMan.beginTransaction();
            childFragTrans.replace(R.id.detailsFragmentContainer, fragment);
            // Allowing state loss keeps the commit from throwing when the view is made after the
            // host's state was saved.
            childFragTrans.commitAllowingStateLoss();

            // Gives the details fragment the handle it uses to dismiss this dialog.
            fragment.setParentDialog(this);
        }

        updateTitle(view);

        // Settings lead back to the device's control dialog, the service button to its service.
        setupSettingsButton(view);

        return view;
    }

    /**
     * The header names the device, since the details fragment hides its own title bar in
     * landscape.
     */
    private void updateTitle(View view) {
        // Bundle.getInt returns 0 when the device id is absent; an unknown id leaves the title
        // empty.
        Device device = Utils.data().getDevice(getArguments().getInt(SarahDialogFragment.ARGUMENT_DEVICE_ID));
        SarahTextView textTitle = view.findViewById(R.id.textTitle);
        textTitle.setText(device != null ? device.getTitle() : "");
    }

    /**
     * Device updates are handed to the details fragment, which reloads its rows; the header
     * follows a renamed device.
     */
    @Override
    public void refreshView() {
        // Before the view exists, or after it is gone, the header is skipped.
        if (getView() != null) {
            updateTitle(getView());
        }
        // isAdded covers the case where the child transaction has not run yet or the fragment was
        // removed.
        if (fragment != null && fragment.isAdded()) {
            fragment.refreshView();
        }
    }
}
