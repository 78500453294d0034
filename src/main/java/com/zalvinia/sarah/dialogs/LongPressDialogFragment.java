/*
 * Builds a control dialog for the device named by the "device_id" argument. It scans the device's
 * attributes for one on/off key and three dim keys. It then wires on and off buttons, plus and
 * minus buttons with press-and-hold detection, and an optional stop button, each sending its own
 * value through Sarah.getInstance().setStatus. The same createView runs on first inflation and on
 * refreshView, where it reuses the existing view and rebinds listeners against fresh device data.
 * Both dim buttons share one Handler and one longPressStarted flag: a delayed Runnable sets the
 * flag and the touch release reads and clears it.
 */
package com.zalvinia.sarah.dialogs;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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
 * Dialog that provides on/off and dim controls for long-press lights and shades.
 */
public class LongPressDialogFragment extends SarahDialogFragment {
    private static final String TAG = "LongPressDialogFragment";
    private int deviceId;
    private boolean valueOnOff = false;
    /**
     * Set by either delayed dim Runnable once a press has lasted a full second; the matching
     * ACTION_UP reads it to choose between "longpress_stop" and a plain step, then clears it.
     */
    private boolean longPressStarted = false;
    /**
     * Filled in createView from the device's dim attributes and read later by the Runnables and
     * touch listeners, so they hold the keys of the most recent build.
     */
    private String attributeDimUpKey;
    private String attributeDimDownKey;
    private String attributeDimStopKey;


    /**
     * Created with no Looper argument, so the posted Runnables run on the thread that constructed
     * the fragment; both dim buttons post to it and remove from it.
     */
    final Handler handler = new Handler();
    /**
     * Fires only if the plus button is still held 1000 ms after ACTION_DOWN; it marks the press as
     * long and tells the backend to start continuous dimming up.
     */
    Runnable longPressedDimUp = new Runnable() {
        public void run() {
            longPressStarted = true;
            Sarah.getInstance().setStatus(deviceId, attributeDimUpKey, "longpress_start");
        }
    };
    Runnable longPressedDimDown = new Runnable() {
        public void run() {
            longPressStarted = true;
            Sarah.getInstance().setStatus(deviceId, attributeDimDownKey, "longpress_start");
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    /**
     * Passing a null inflater makes createView reuse getView() instead of inflating a new layout,
     * so only texts, icons, visibility and listeners are refreshed.
     */
    @Override
    public void refreshView() {
        createView(null, null, null);
    }

    private View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The id is read again on every build; if the device is no longer known, the current view
        // is returned unchanged.
        deviceId = getArguments().getInt("device_id");
        Device device = Utils.data().getDevice(deviceId);
        if (device == null) {
            return getView();
        }

        String deviceType = device.getType();
        // Only this exact type is treated as a light; any other type, such as a shade, gets
        // curtain labels and shade icons.
        boolean isLight = deviceType.equals("light_dimmable_longpress");

        List<Attribute> list = device.getAttributes();
        DeviceAttribute attributeOnOff = null, attributeDimUp = null, attributeDimDown = null, attributeDimStop = null;
        // Reset before the scan so a device without an on/off attribute is shown as off rather
        // than keeping the previous value.
        valueOnOff = false;
        for (Attribute attribute : list) {
            DeviceAttribute deviceAttribute = Utils.data().getDeviceAttribute(attribute.getId());
            String key = deviceAttribute.getKey();
            SarahLog.d(TAG, key);
            // Two key spellings count as on/off, one for shades and one for lights; if several
            // attributes match, the last one in the list wins.
            if (key.equals("core.shade.on_off") || key.equals("core.light.onoff")) {
                attributeOnOff = deviceAttribute;
                valueOnOff = device.getBoolValue(attribute.getId());
            }else if (key.equals("base.dim.up")) {
                attributeDimUp = deviceAttribute;
            } else if (key.equals("base.dim.down")) {
                attributeDimDown = deviceAttribute;
            }
            else if (key.equals("base.dim.stop")) {
                attributeDimStop = deviceAttribute;
            }
        }

        View root = inflater == null ? getView() : inflater.inflate(R.layout.longpress_dialog_fragment, container, false);

        // Gather the views
        SarahTextView textTitle = root.findViewById(R.id.textTitle);
        ImageView btnPlus = root.findViewById(R.id.buttonPlus);
        ImageView btnStop = root.findViewById(R.id.buttonStop);
        ImageView btnMinus = root.findViewById(R.id.buttonMinus);
        SarahButton btnOn = root.findViewById(R.id.buttonOn);
        SarahButton btnOff = root.findViewById(R.id.buttonOff);
        // Set the texts
        String textLabelOn = isLight ? "ON" : getString(R.string.CURTAIN_OPEN);
        String textLabelOff = isLight ? "OFF" : getString(R.string.CURTAIN_CLOSE);
        String textOn = textLabelOn;
        String textOff = textLabelOff;

        btnPlus.setImageResource(isLight ? R.drawable.icn_light_plus : R.drawable.icn_shade_up);
        btnMinus.setImageResource(isLight ? R.drawable.icn_light_minus : R.drawable.icn_shade_down);

        //
        // OnOff attribute
        //
        if (attributeOnOff != null) {
            // Provided: Set the button click listener for turn on/off and set label
            List<ValueLabel> valueLabels = attributeOnOff.getValueLabels();
            // Label index 1 is the on text and index 0 the off text; with fewer than two labels
            // the ON/OFF or curtain defaults stay. Example: labels ["Closed", "Open"] with
            // valueOnOff true give the title "Hall: Open".
            if (valueLabels != null && valueLabels.size() >= 2) {
                textOn = valueLabels.get(1).getLabel();
                textOff = valueLabels.get(0).getLabel();
            }
            final String attributeKey = attributeOnOff.getKey();
            btnOn.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Sends "true" for a light and "false" for a shade, so opening a shade writes
                    // false; the Off button sends the reverse.
                    Sarah.getInstance().setStatus(deviceId, attributeKey, String.valueOf(isLight));
                }
            });
            btnOff.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    Sarah.getInstance().setStatus(deviceId, attributeKey, String.valueOf(!isLight));
                }
            });
            // Set the button labels
            btnOn.setText(isLight ? "ON" : getString(R.string.CURTAIN_OPEN));
            btnOff.setText(isLight ? "OFF" : getString(R.string.CURTAIN_CLOSE));
        }

        //
        // Dim Up attribute
        //
        if (attributeDimUp != null) {
            // Provided: Set the button touch listener
            attributeDimUpKey = attributeDimUp.getKey();
            btnPlus.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Pressing schedules the long-press Runnable one second out, and releasing
                    // cancels it first, so a tap shorter than a second never sends
                    // "longpress_start". A short tap sends an empty value as a single step
                    // instead. A release after the Runnable fired sends "longpress_stop".
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        handler.postDelayed(longPressedDimUp, 1000L);
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        handler.removeCallbacks(longPressedDimUp);
                        if (longPressStarted) {
                            Sarah.getInstance().setStatus(deviceId, attributeDimUpKey, "longpress_stop");
                            longPressStarted = false;
                        }else{
                            Sarah.getInstance().setStatus(deviceId, attributeDimUpKey, "");
                        }
                    }
                    // Returning false leaves the event unconsumed, so the view's own touch
                    // handling still runs.
                    return false;
                }
            });
        }

        //
        // Dim Stop attribute
        //
        if (attributeDimStop != null) {
            // Provided: Set the button click listener and show the button
            attributeDimStopKey = attributeDimStop.getKey();
            btnStop.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    Sarah.getInstance().setStatus(deviceId, attributeDimStopKey, "");
                }
            });
            // The stop button is shown only when the device has a dim-stop attribute; otherwise it
            // is removed from the layout.
            btnStop.setVisibility(View.VISIBLE);
        }else{
            btnStop.setVisibility(View.GONE);
        }

        //
        // Dim Down attribute
        //
        if (attributeDimDown != null) {
            // Provided: Set the button touch listener
            attributeDimDownKey = attributeDimDown.getKey();
            btnMinus.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Mirrors the plus button with the down key and its own Runnable, but shares
                    // longPressStarted with it.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        handler.postDelayed(longPressedDimDown, 1000L);
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        handler.removeCallbacks(longPressedDimDown);
                        if (longPressStarted) {
                            Sarah.getInstance().setStatus(deviceId, attributeDimDownKey, "longpress_stop");
                            longPressStarted = false;
                        }else {
                            Sarah.getInstance().setStatus(deviceId, attributeDimDownKey, "");
                        }
                    }
                    return false;
                }
            });
        }

        // Draw the text values
        String textValue = valueOnOff ? textOn : textOff;
        String s = device.getTitle();
        // Produces "device title: state label", e.g. "Hall: ON" for a light that is on and has no
        // value labels.
        textTitle.setText(String.format("%s: %s", s, textValue));

        setupSettingsButton(root);
        return root;

    }
}
