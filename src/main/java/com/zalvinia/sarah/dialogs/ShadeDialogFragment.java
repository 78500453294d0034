/*
 * Builds or refreshes the control dialog of one shade device from its current data. createView
 * scans the device's attributes for the on/off key and a position number, then shows or hides the
 * button panel and the slider panel to match. Open and Close send "false" and "true" for the
 * on/off key through Sarah.setStatus, and the title shows the device title with its current state.
 * createView accepts a null inflater, in which case it writes into the existing view instead of
 * inflating a new one.
 */
package com.zalvinia.sarah.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Attribute;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.ValueLabel;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahTextView;

import java.util.List;

/**
 * Dialog for blinds, curtains, awnings and jalousies: open/close through core.shade.on_off and,
 * if the device has a writable numeric core.shade.* attribute (its position), a slider for it.
 */
public class ShadeDialogFragment extends DeviceDialogFragment {

    private static final String TAG = "ShadeDialogFragment";
    private static final String KEY_ON_OFF = "core.shade.on_off";
    private static final String KEY_PREFIX = "core.shade.";

    /**
     * Last on/off state read, true for closed; set again in every createView before the title and
     * the selected button use it.
     */
    private boolean valueClosed = false;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Read again on each call, so a refresh picks up the device's current data from
        // Utils.data().
        deviceId = getArguments().getInt(SarahDialogFragment.ARGUMENT_DEVICE_ID);
        Device device = Utils.data().getDevice(deviceId);
        if (device == null) {
            return getView();
        }

        DeviceAttribute attributeOnOff = null;
        DeviceAttribute attributePosition = null;
        // Reset so a refresh without the attribute shows the open state.
        valueClosed = false;

        for (Attribute attribute : device.getAttributes()) {
            // Attributes without a known definition are skipped and cannot become either control.
            DeviceAttribute deviceAttribute = Utils.data().getDeviceAttribute(attribute.getId());
            if (deviceAttribute == null) {
                continue;
            }
            String key = deviceAttribute.getKey();
            SarahLog.d(TAG, key);

            // Checked before the prefix test because this key also starts with core.shade. and
            // would otherwise be taken as the position.
            if (KEY_ON_OFF.equals(key)) {
                attributeOnOff = deviceAttribute;
                // true means closed, as in the details and long-press screens.
                valueClosed = device.getBoolValue(attribute.getId());
            } else if (attributePosition == null && key != null && key.startsWith(KEY_PREFIX)
                    && !attribute.isReadonly() && "number".equals(deviceAttribute.getAttributeBaseType())) {
                // The first writable number of the shade is its position.
                attributePosition = deviceAttribute;
            }
        }

        // A null inflater means a refresh, so the existing view is updated in place.
        View view = inflater != null ? inflater.inflate(R.layout.shade_dialog_fragment, container, false) : getView();

        SarahTextView textTitle = view.findViewById(R.id.textTitle);
        SarahButton buttonOpen = view.findViewById(R.id.buttonOpen);
        SarahButton buttonClose = view.findViewById(R.id.buttonClose);
        buttonOpen.setText(R.string.CURTAIN_OPEN);
        buttonClose.setText(R.string.CURTAIN_CLOSE);

        String stateText = getString(valueClosed ? R.string.dlg_shade_closed : R.string.dlg_shade_open);
        if (attributeOnOff != null) {
            // Labels of the attribute win over the fixed texts when it has both.
            List<ValueLabel> labels = attributeOnOff.getValueLabels();
            if (labels != null && labels.size() >= 2) {
                // The value is passed as "true" or "false", so a closed shade is shown with the
                // label the attribute has for true.
                stateText = attributeOnOff.formatValue(String.valueOf(valueClosed));
            }

            final String attributeKey = attributeOnOff.getKey();
            buttonOpen.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Only the command is sent; nothing here changes the selected button or the
                    // title, which follow on the next createView.
                    Sarah.getInstance().setStatus(deviceId, attributeKey, String.valueOf(false));
                }
            });
            buttonClose.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    Sarah.getInstance().setStatus(deviceId, attributeKey, String.valueOf(true));
                }
            });
            // The button of the state the shade is in is shown as selected.
            buttonOpen.setSelected(!valueClosed);
            buttonClose.setSelected(valueClosed);
            view.findViewById(R.id.buttonsPanel).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.buttonsPanel).setVisibility(View.GONE);
        }

        // E.g. a closed device titled Living room shows "Living room: " followed by the closed
        // text.
        textTitle.setText(String.format("%s: %s", device.getTitle(), stateText));

        View positionPanel = view.findViewById(R.id.positionPanel);
        // The slider appears only when the loop found a writable number; a shade with only on/off
        // shows just the buttons.
        if (attributePosition != null) {
            positionPanel.setVisibility(View.VISIBLE);
            setupPosition(view, device, attributePosition);
        } else {
            positionPanel.setVisibility(View.GONE);
        }

        setupSettingsButton(view);

        return view;
    }

    /**
     * The slider runs in whole steps from min to max, as the number rows of the details screen;
     * the value is sent when the finger lifts.
     */
    private void setupPosition(View view, Device device, DeviceAttribute attribute) {

        SarahTextView textValue = view.findViewById(R.id.textValue);
        SeekBar seekBar = view.findViewById(R.id.seekBar);

        // Cast from the attribute's range; e.g. min 0 and max 0 give 0 to 100, and min 10 and max
        // 5 give 10 to 110.
        float min = (float) attribute.getMinValue();
        float max = (float) attribute.getMaxValue();
        // Without a range the position is taken as a percentage.
        if (max <= min) {
            max = min + 100;
        }
        setupNumberSlider(seekBar, textValue, device, attribute, min, max);
    }
}
