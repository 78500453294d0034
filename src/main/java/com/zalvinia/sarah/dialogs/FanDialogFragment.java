/*
 * Binds a fan device to an on/off button and a stage slider. On each bind, createView scans the
 * device's attributes once to find the two it needs and stores the on/off state in valueOnOff for
 * the button's click. It hides the button or the stage panel when the matching attribute is
 * missing. setupStage chooses between a slider over value labels and the shared number slider, and
 * sameValue matches status text to label values. Refreshes rebind through the same createView with
 * a null inflater.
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
 * Dialog for 3- and 5-stage fans: on/off through base.binary and the stage through the fan's
 * first writable select or number attribute, shown as a slider with one position per stage.
 */
public class FanDialogFragment extends DeviceDialogFragment {

    private static final String TAG = "FanDialogFragment";

    /**
     * Shared between binding and the on/off click. It is reset on each bind, so a device without
     * base.binary reads as off.
     */
    private boolean valueOnOff = false;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        deviceId = getArguments().getInt(SarahDialogFragment.ARGUMENT_DEVICE_ID);
        Device device = Utils.data().getDevice(deviceId);
        // A missing device leaves the view as it is: a fresh inflate stays unfilled and a refresh
        // changes nothing.
        if (device == null) {
            return inflater != null ? inflater.inflate(R.layout.fan_dialog_fragment, container, false) : getView();
        }

        DeviceAttribute attributeOnOff = null;
        DeviceAttribute attributeStage = null;
        valueOnOff = false;

        // Attributes unknown to the data store are skipped. A later base.binary replaces an
        // earlier one, while the stage takes only the first writable select or number attribute.
        for (Attribute attribute : device.getAttributes()) {
            DeviceAttribute deviceAttribute = Utils.data().getDeviceAttribute(attribute.getId());
            if (deviceAttribute == null) {
                continue;
            }
            String key = deviceAttribute.getKey();
            SarahLog.d(TAG, key);

            if ("base.binary".equals(key)) {
                attributeOnOff = deviceAttribute;
                valueOnOff = device.getBoolValue(attribute.getId());
            } else if (attributeStage == null && !attribute.isReadonly()
                    && ("select".equals(deviceAttribute.getAttributeBaseType()) || "number".equals(deviceAttribute.getAttributeBaseType()))) {
                attributeStage = deviceAttribute;
            }
        }

        View view = inflater != null ? inflater.inflate(R.layout.fan_dialog_fragment, container, false) : getView();

        SarahTextView textTitle = view.findViewById(R.id.textTitle);
        SarahButton buttonOnOff = view.findViewById(R.id.buttonOnOff);

        String onLabel = "ON";
        String offLabel = "OFF";
        String title = device.getTitle();
        if (attributeOnOff != null) {
            List<ValueLabel> labels = attributeOnOff.getValueLabels();
            // Index 1 labels on and index 0 off; with fewer than two labels the defaults stay.
            String onText = onLabel;
            String offText = offLabel;
            if (labels != null && labels.size() >= 2) {
                onText = labels.get(1).getLabel();
                offText = labels.get(0).getLabel();
            }
            // With labels "Off" and "On" and the fan on, a fan titled Hall shows "Hall: On".
            title = String.format("%s: %s", title, valueOnOff ? onText : offText);

            final String attributeKey = attributeOnOff.getKey();
            buttonOnOff.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Sends the opposite of the shown state; the view follows on refresh.
                    Sarah.getInstance().setStatus(deviceId, attributeKey, String.valueOf(!valueOnOff));
                }
            });
            // The button shows the action it performs, so "OFF" while on.
            buttonOnOff.setText(valueOnOff ? offLabel : onLabel);
            buttonOnOff.setVisibility(View.VISIBLE);
        } else {
            // Without base.binary there is nothing to switch, so the button is hidden.
            buttonOnOff.setVisibility(View.GONE);
        }
        textTitle.setText(title);

        View stagePanel = view.findViewById(R.id.stagePanel);
        if (attributeStage != null) {
            stagePanel.setVisibility(View.VISIBLE);
            // Bound afresh on each refresh, reading the current status.
            setupStage(view, device, attributeStage);
        } else {
            stagePanel.setVisibility(View.GONE);
        }

        setupSettingsButton(view);

        return view;
    }

    /**
     * A select attribute gets one position per value label; a number attribute one per step from
     * min to max, or stages 0 to 3 / 0 to 5 by the device type when it has no range.
     */
    private void setupStage(View view, Device device, final DeviceAttribute attribute) {

        final SarahTextView textValue = view.findViewById(R.id.textValue);
        final SeekBar seekBar = view.findViewById(R.id.seekBar);
        // Removed before setMax and setProgress so that the previous listener, whose labels may
        // differ, is not called.
        seekBar.setOnSeekBarChangeListener(null);

        final String attributeKey = attribute.getKey();
        String current = device.getValue(attribute.getId());
        final List<ValueLabel> labels = attribute.getValueLabels();

        if (labels != null && labels.size() > 0) {
            // A status that matches no label leaves index 0, so the slider and the text show the
            // first label.
            int index = 0;
            for (int i = 0; i < labels.size(); i++) {
                // Labels "0", "1" and "2" with status "1.0" match at index 1 through sameValue.
                if (sameValue(labels.get(i).getValue(), current)) {
                    index = i;
                    break;
                }
            }
            // Three labels give positions 0 to 2, so every position indexes a label.
            seekBar.setMax(labels.size() - 1);
            seekBar.setProgress(index);
            textValue.setText(labels.get(index).getLabel());

            seekBar.setOnSeekBarChangeListener(new SliderListener(textValue, attributeKey) {
                @Override
                protected String valueAt(int progress) {
                    // The label's value is sent, not its text.
                    return labels.get(progress).getValue();
                }

                @Override
                protected String labelAt(int progress) {
                    return labels.get(progress).getLabel();
                }
            });
        } else {
            final float min;
            final float max;
            // The attribute's range is used only when max exceeds min; equal or reversed values
            // fall back to stages by device type.
            if (attribute.getMaxValue() > attribute.getMinValue()) {
                min = (float) attribute.getMinValue();
                max = (float) attribute.getMaxValue();
            } else {
                min = 0;
                // fan_5 gives 0 to 5 and any other type 0 to 3, which with a step of 1 means six
                // or four positions.
                max = "fan_5".equals(device.getType()) ? 5 : 3;
            }
            setupNumberSlider(seekBar, textValue, device, attribute, min, max);
        }
    }

    /**
     * Label values and status values may differ in form ("2" and "2.0").
     */
    private static boolean sameValue(String a, String b) {
        // Null on either side never matches.
        if (a == null || b == null) {
            return false;
        }
        if (a.equals(b)) {
            return true;
        }
        // Text that is not numeric and not equal as a string matches nothing. "2" and "2.0" both
        // parse to 2 and match.
        try {
            return Double.parseDouble(a) == Double.parseDouble(b);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
