/*
 * Builds a media control dialog for the device in the "device_id" argument: a title showing on/off
 * state, a toggle button, the current source text and a volume SeekBar whose label follows the
 * thumb. Volume drags are throttled through refreshView. onProgressChanged stores the latest key
 * and value in fields. refreshView then sends that pending pair as a one-item SetStatus list. When
 * nothing is pending, it clears isSending and rebuilds the view from device data, unless the user
 * is still dragging.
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
import com.zalvinia.sarah.data.SetStatus;
import com.zalvinia.sarah.data.ValueLabel;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.Utils;
import com.zalvinia.sarah.views.OnSingleClickListener;
import com.zalvinia.sarah.views.SarahButton;
import com.zalvinia.sarah.views.SarahTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that provides on/off and volume control for multimedia.
 */
public class MultimediaDialogFragment extends SarahDialogFragment {
    private static final String TAG = "MultimediaDialogFragment";
    private int deviceId;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; it keeps refreshes from
     * rebuilding the view mid-drag and marks progress changes as user input to be sent.
     */
    private boolean isTrackingTouch = false;
    /**
     * Pending volume change; non-null means the next refreshView sends instead of redrawing.
     */
    private String volumeKey = null;
    private String volumeValue = null;
    /**
     * Set while a volume send is in flight, so further progress changes only overwrite volumeValue
     * without scheduling another refresh; the newest value is the one sent next.
     */
    private boolean isSending = false;
    private boolean valueOnOff = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    @Override
    public void refreshView() {
        if (volumeKey != null) {
            isSending = true;
            List<SetStatus> list = new ArrayList<>();
            if (volumeKey != null) {
                list.add(new SetStatus(volumeKey, volumeValue));
            }
            Sarah.getInstance().setStatus(deviceId, list);
            // Cleared after sending so the next refresh, with nothing pending, resets isSending
            // and redraws.
            volumeKey = null;
            volumeValue = null;
        }
        else {
            isSending = false;
            if (!isTrackingTouch) {
                createView(null, null, null);
            }
        }
    }

    private View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        deviceId = getArguments().getInt("device_id");
        Device device = Utils.data().getDevice(deviceId);
        if (device == null) {
            return getView();
        }

        List<Attribute> list = device.getAttributes();
        DeviceAttribute attributeVolume = null, attributeOnOff = null;
        int valueVolume = 0;
        String valueSource = "";
        // Unknown keys are ignored; a device without a volume attribute keeps volume 0 and gets no
        // SeekBar listener, and one without a source shows an empty string.
        for (Attribute attribute : list) {
            DeviceAttribute deviceAttribute = Utils.data().getDeviceAttribute(attribute.getId());
            String key = deviceAttribute.getKey();
            SarahLog.d(TAG, key);
            if (key.equals("base.binary")) {
                attributeOnOff = deviceAttribute;
                valueOnOff = device.getBoolValue(attribute.getId());
            }
            else if (key.equals("core.multimedia.volume")) {
                attributeVolume = deviceAttribute;
                valueVolume = device.getIntValue(attribute.getId());
            }
            else if (key.equals("core.multimedia.source")) {
                valueSource = device.getValue(attribute.getId());
            }
        }

        View root = inflater == null ? getView() : inflater.inflate(R.layout.multimedia_dialog_fragment, container, false);

        // Gather the views
        SarahTextView textTitle = root.findViewById(R.id.textTitle);
        SarahButton buttonOnOff = root.findViewById(R.id.buttonOnOff);
        // Set the texts
        String textLabelOn = "ON";
        String textLabelOff = "OFF";
        String textOn = textLabelOn;
        String textOff = textLabelOff;

        //
        // OnOff attribute
        //
        if (attributeOnOff != null) {
            // Provided: Set the button click listener for turn on/off and set label
            List<ValueLabel> valueLabels = attributeOnOff.getValueLabels();
            if (valueLabels != null && valueLabels.size() >= 2) {
                textOn = valueLabels.get(1).getLabel();
                textOff = valueLabels.get(0).getLabel();
            }
            final String attributeKey = attributeOnOff.getKey();
            buttonOnOff.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Toggles from the valueOnOff field, which the scan refreshes from the device
                    // when a binary attribute is present, so a click sends the opposite of the
                    // state last drawn.
                    Sarah.getInstance().setStatus(deviceId, attributeKey, String.valueOf(!valueOnOff));
                }
            });
        }

        // Draw the text values
        String textValue = valueOnOff ? textOn : textOff;
        String s = device.getTitle();
        textTitle.setText(String.format("%s: %s", s, textValue));
        // The button names the action, not the state: it reads OFF while the device is on, and it
        // always uses the plain ON/OFF labels rather than value labels.
        buttonOnOff.setText(valueOnOff ? textLabelOff : textLabelOn);

        //
        // Source attribute
        //
        SarahTextView textSource = root.findViewById(R.id.textSource);
        textSource.setText(valueSource);

        //
        // Volume attribute
        //
        if (attributeVolume != null) {
            final SarahTextView volumeLabel = root.findViewById(R.id.textValue);
            final SeekBar seekBar = root.findViewById(R.id.seekBar);
            final String volumeAttributeKey = attributeVolume.getKey();

            final int volume = valueVolume;
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    volumeLabel.setText(String.format("%d", progress));
                    int off = seekBar.getThumbOffset();
                    int width = seekBar.getWidth();
                    // Maps progress onto the track width minus the thumb offset on both sides, in
                    // integer math. Example: width 500, offset 20, max 100, progress 50 give 460 *
                    // 50 / 100 = 230, so the label sits at the SeekBar's x plus 240.
                    int val = (width - off * 2) * progress / seekBar.getMax();
                    // Move the value label along with the thumb
                    volumeLabel.setX(seekBar.getX() + val  + off/2  );
                    // Programmatic changes, such as the initial setProgress, arrive outside a drag
                    // and are only displayed, not sent.
                    if (isTrackingTouch) {
                        volumeKey = volumeAttributeKey;
                        volumeValue = String.valueOf(progress);
                        if (!isSending) {
                            refreshViewDelayed();
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    isTrackingTouch = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    isTrackingTouch = false;
                }
            });
            // Posted rather than set directly, so the progress change and label positioning run
            // after this method returns, with the listener already attached.
            seekBar.post(new Runnable() {
                @Override
                public void run() {
                    seekBar.setProgress(volume);
                }
            });
        }
        setupSettingsButton(root);
        return root;
    }
}
