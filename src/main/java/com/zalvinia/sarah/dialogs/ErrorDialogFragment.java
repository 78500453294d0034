/*
 * Shows the notice for an inactive device. createView serves both the first inflate and a refresh
 * with a null inflater, and it reads the device again each time. refreshView calls it only while
 * the view exists.
 */
package com.zalvinia.sarah.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahTextView;

/**
 * Shown in place of a device's control dialog while the device is inactive: it tells so and
 * offers no control, only the way to the device details (where an inactive device can be deleted)
 * and to its service.
 */
public class ErrorDialogFragment extends SarahDialogFragment {

    /**
     * Taken from the arguments on each bind.
     */
    private int deviceId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    @Override
    public void refreshView() {
        if (getView() != null) {
            createView(null, null, null);
        }
    }

    /**
     * With a null inflater the current view is filled again from the device data.
     */
    private View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        deviceId = getArguments().getInt(SarahDialogFragment.ARGUMENT_DEVICE_ID);
        Device device = Utils.data().getDevice(deviceId);

        // On refresh the existing view is reused and its widgets are set again.
        View view = inflater != null ? inflater.inflate(R.layout.error_dialog_fragment, container, false) : getView();

        // A device deleted meanwhile closes the dialog.
        if (device == null) {
            // Only a refresh dismisses; during creation the unfilled view is returned. State loss
            // is allowed because a refresh can come after the host has saved its state.
            if (inflater == null) {
                dismissAllowingStateLoss();
            }
            return view;
        }

        SarahTextView textTitle = view.findViewById(R.id.textTitle);
        // Reads as the device title, a colon and the inactive text.
        textTitle.setText(String.format("%s: %s", device.getTitle(), getString(R.string.dlg_inactive)));

        SarahTextView textMessage = view.findViewById(R.id.textMessage);
        textMessage.setText(R.string.dlg_inactive_text);

        SarahButton buttonOk = view.findViewById(R.id.buttonOk);
        // Each bind sets a new listener in place of the old one.
        buttonOk.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        });

        setupSettingsButton(view);

        return view;
    }
}
