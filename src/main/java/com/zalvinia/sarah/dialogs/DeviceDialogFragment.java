/*
 * Sets up the shared frame for device control dialogs. Subclasses fill createView for both a fresh
 * inflate and a rebind with a null inflater, and refreshView calls the rebind unless
 * isTrackingTouch is set. SliderListener is an inner class, so it sets that flag on the dialog and
 * reads deviceId. Subclasses must assign deviceId in createView before any slider is touched.
 */
package com.zalvinia.sarah.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.zalvinia.sarah.backend.Sarah;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.views.SarahTextView;

/**
 * Base of the control dialogs of one device (deviceId, from the arguments): the view is bound
 * from the device data when made and again on each refresh, except while a slider is dragged, so
 * an update does not move it under the finger. Sliders send their value when the finger lifts.
 */
abstract class DeviceDialogFragment extends SarahDialogFragment {

    protected int deviceId;
    /**
     * True between a slider's touch start and touch end; while it is set, refreshView does not
     * rebind.
     */
    private boolean isTrackingTouch = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    @Override
    public void refreshView() {
        if (!isTrackingTouch) {
            createView(null, null, null);
        }
    }

    /**
     * With a null inflater the current view is bound again from the device data.
     */
    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * A slider for a number attribute in whole steps (the attribute's, else 1) from min to max.
     */
    protected void setupNumberSlider(SeekBar seekBar, SarahTextView textValue, Device device, final DeviceAttribute attribute,
                                     final float min, float max) {
        float s = (float) attribute.getStepSize();
        // A zero or negative step falls back to 1, so the divisions below never divide by zero.
        final float step = s > 0 ? s : 1;

        // The old listener is removed first so that setting max and progress does not run it with
        // stale values.
        seekBar.setOnSeekBarChangeListener(null);
        // Positions are whole steps, truncated. Min 0, max 5 and step 0.5 give max 10; step 2
        // gives max 2, that is positions for 0, 2 and 4.
        seekBar.setMax((int) ((max - min) / step));
        // A value of 2.5 with min 0 and step 0.5 lands on progress 5.
        seekBar.setProgress((int) ((device.getFloatValue(attribute.getId()) - min) / step));
        textValue.setText(attribute.formatValue(device.getValue(attribute.getId())));

        seekBar.setOnSeekBarChangeListener(new SliderListener(textValue, attribute.getKey()) {
            @Override
            protected String valueAt(int progress) {
                // Progress 5, step 0.5 and min 0 give 2.5, sent as the text "2.5"; whole values
                // come out as text such as "3.0".
                return String.valueOf(progress * step + min);
            }

            @Override
            protected String labelAt(int progress) {
                return attribute.formatValue(valueAt(progress));
            }
        });
    }

    /**
     * Shows the label of the slider's position while it moves and sends the position's value to
     * the attribute when the finger lifts.
     */
    protected abstract class SliderListener implements SeekBar.OnSeekBarChangeListener {

        private final SarahTextView textValue;
        private final String attributeKey;

        protected SliderListener(SarahTextView textValue, String attributeKey) {
            this.textValue = textValue;
            this.attributeKey = attributeKey;
        }

        protected abstract String valueAt(int progress);

        protected abstract String labelAt(int progress);

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs for user moves and for programmatic progress alike, since fromUser is not
            // checked.
            textValue.setText(labelAt(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isTrackingTouch = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Only the lift sends a status, so one drag sends one value. The flag is cleared first
            // so that later refreshes rebind again.
            isTrackingTouch = false;
            Sarah.getInstance().setStatus(deviceId, attributeKey, valueAt(seekBar.getProgress()));
        }
    }
}
