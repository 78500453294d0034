/*
 * createView finds the device's target and indoor temperature attributes, fills the dialog and
 * wires minus/plus to changeTarget. Each tap updates targetValue and the shown text at once,
 * stores the new text in pendingValue and asks for a delayed refresh. refreshView then sends the
 * pending value with setStatus instead of rebuilding. Without a pending value, refreshView
 * rebuilds in place by calling createView with a null inflater, which reuses the existing view.
 */
package com.zalvinia.sarah.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Attribute;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahTextView;

/**
 * Dialog for thermostats: shows the indoor temperature and sets the target temperature with
 * minus/plus in the attribute's steps. Taps in quick succession are sent as one change.
 */
public class ClimateDialogFragment extends DeviceDialogFragment {

    private static final String TAG = "ClimateDialogFragment";

    /**
     * The working target that taps add to. setupTarget starts it from the device value, so
     * successive taps build on each other rather than on the device's last reported value.
     */
    private double targetValue;
    private String targetKey = null;
    /**
     * Non-null between a tap and the send. Any refreshView call in that window sends the value,
     * whatever triggered the refresh.
     */
    private String pendingValue = null;

    /**
     * Also the end of the debounce started by a tap: a pending target is sent instead of a
     * rebuild, so the shown value is not reset before the device has it.
     */
    @Override
    public void refreshView() {
        if (pendingValue != null) {
            // Consecutive taps replace pendingValue, so only the last value goes out, e.g. three
            // taps of +0.5 from 21.0 send "22.5" once.
            Sarah.getInstance().setStatus(deviceId, targetKey, pendingValue);
            pendingValue = null;
        } else {
            createView(null, null, null);
        }
    }

    /**
     * A null key matches neither spelling, because equals is called on the literals.
     */
    private static boolean isKey(String key, String underscored, String dotted) {
        return underscored.equals(key) || dotted.equals(key);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // deviceId is kept for the setStatus call in refreshView.
        deviceId = getArguments().getInt(SarahDialogFragment.ARGUMENT_DEVICE_ID);
        Device device = Utils.data().getDevice(deviceId);
        if (device == null) {
            return getView();
        }

        DeviceAttribute attributeTarget = null;
        DeviceAttribute attributeIndoor = null;

        // Both spellings of the keys occur, as in DataAdapter.getDeviceAttribute(String).
        for (Attribute attribute : device.getAttributes()) {
            DeviceAttribute deviceAttribute = Utils.data().getDeviceAttribute(attribute.getId());
            if (deviceAttribute == null) {
                continue;
            }
            String key = deviceAttribute.getKey();
            SarahLog.d(TAG, key);

            // If several attributes match, the last one found wins.
            if (isKey(key, "core.climate.temperature_target", "core.climate.temperature.target")) {
                attributeTarget = deviceAttribute;
            } else if (isKey(key, "core.climate.temperature_indoor", "core.climate.temperature.indoor")) {
                attributeIndoor = deviceAttribute;
            }
        }

        // A null inflater marks a rebuild from refreshView, so the existing view is refilled
        // instead of a new one being inflated.
        View view = inflater != null ? inflater.inflate(R.layout.climate_dialog_fragment, container, false) : getView();

        SarahTextView textTitle = view.findViewById(R.id.textTitle);
        textTitle.setText(device.getTitle());

        SarahTextView textCurrent = view.findViewById(R.id.textCurrent);
        if (attributeIndoor != null) {
            textCurrent.setVisibility(View.VISIBLE);
            textCurrent.setText(String.format("%s: %s", getString(R.string.CURRENT_VALUE),
                    attributeIndoor.formatValue(device.getValue(attributeIndoor.getId()))));
        } else {
            textCurrent.setVisibility(View.GONE);
        }

        View targetPanel = view.findViewById(R.id.targetPanel);
        // A read-only target hides the panel, so setupTarget is skipped and targetKey keeps its
        // earlier value.
        if (attributeTarget != null && !attributeTarget.isReadonly()) {
            targetPanel.setVisibility(View.VISIBLE);
            setupTarget(view, device, attributeTarget);
        } else {
            targetPanel.setVisibility(View.GONE);
        }

        setupSettingsButton(view);

        return view;
    }

    private void setupTarget(View view, Device device, final DeviceAttribute attribute) {

        final SarahTextView textValue = view.findViewById(R.id.textValue);
        SarahButton buttonMinus = view.findViewById(R.id.buttonMinus);
        SarahButton buttonPlus = view.findViewById(R.id.buttonPlus);

        targetKey = attribute.getKey();
        targetValue = device.getDoubleValue(attribute.getId());
        textValue.setText(attribute.formatValue(device.getValue(attribute.getId())));

        // A missing or non-positive step falls back to 0.5.
        final double step = attribute.getStepSize() > 0 ? attribute.getStepSize() : 0.5;
        final double min = attribute.getMinValue();
        // For example, min and max both 0 give no range and no clamping, while min 5 and max 30
        // keep taps inside that span.
        final double max = attribute.getMaxValue();
        // Without a range from the attribute the target is not limited.
        final boolean hasRange = max > min;
        // Plain click listeners: quick taps must each count, and are sent together (changeTarget).

        buttonMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTarget(attribute, textValue, -step, hasRange, min, max);
            }
        });
        buttonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTarget(attribute, textValue, step, hasRange, min, max);
            }
        });
    }

    /**
     * Shows the new target at once and sends it 500 ms after the last tap (refreshViewDelayed).
     * The value is rounded to two decimals, so steps of 0.1 do not send 21.300001.
     */
    private void changeTarget(DeviceAttribute attribute, SarahTextView textValue, double delta, boolean hasRange, double min, double max) {
        // Example: 29.8 + 0.5 with max 30 is clamped to 30, and further plus taps stay at 30.
        double value = targetValue + delta;
        if (hasRange) {
            value = Math.max(min, Math.min(max, value));
        }
        // The rounding comes after the clamp, so a min or max with more than two decimals is
        // itself rounded. Math.round returns a long, and dividing by 100.0 brings it back to a
        // double.
        value = Math.round(value * 100) / 100.0;
        targetValue = value;

        // String.valueOf of a double always includes a decimal point, e.g. 22.0 is sent as "22.0".
        pendingValue = String.valueOf(value);
        textValue.setText(attribute.formatValue(pendingValue));
        refreshViewDelayed();
    }
}
