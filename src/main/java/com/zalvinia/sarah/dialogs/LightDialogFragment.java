/*
 * Shows a dialog for one light device, built from whichever of three attribute keys the device
 * has: on/off, brightness and HSV colour. createView reads the device's current values and binds
 * them to one of three layouts; when called with a null inflater it rewrites the view already
 * shown instead of inflating a new one. Seek bar drags store the new value in pending key/value
 * fields and call refreshViewDelayed. refreshView sends everything pending in one setStatus call
 * or, with nothing pending, rebinds the view from stored data unless a drag is in progress. The
 * isTrackingTouch and isSending flags are shared by all seek bars and decide when values are
 * queued, when they are sent and when the view may be rebuilt.
 */
package com.zalvinia.sarah.dialogs;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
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

public class LightDialogFragment extends SarahDialogFragment
{
    private static final String TAG = "LightDialogFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Passing the real inflater makes createView inflate a new layout, while refreshView
        // passes null so that the existing view is reused.
        return createView(inflater, container, savedInstanceState);
    }

    /**
     * Last on/off state read from the device; the button's click listener reads this field at
     * click time, so it sends the opposite of the most recently bound state.
     */
    private boolean valueOnOff = false;
    /**
     * Hue, saturation and value, first as read from the device and then as moved by the three
     * colour seek bars; hue goes to Color.HSVToColor as degrees and saturation is divided by 100
     * there.
     */
    private int[] valueHSV;
    private int deviceId;
    /**
     * True while the user holds any seek bar of this dialog. Only then are changes queued for
     * sending, and while it is true refreshView does not rebind, so stored data does not reset a
     * bar under the user's finger.
     */
    private boolean isTrackingTouch = false;

    @Override
    public void refreshView()
    {
        if (brightnessKey != null || hsvKey != null)
        {
            // Pending values go out together in one call and are then cleared, so each change is
            // sent once. isSending stays true, so further drag changes only overwrite the pending
            // fields without calling refreshViewDelayed again.
            isSending = true;
            List<SetStatus> status = new ArrayList<>();
            if (brightnessKey != null)
            {
                status.add(new SetStatus(brightnessKey, brightnessValue));
            }
            if (hsvKey != null)
            {
                status.add(new SetStatus(hsvKey, hsvValue));
            }
            Sarah.getInstance().setStatus(deviceId, status);

            brightnessKey = null;
            brightnessValue = null;
            hsvKey = null;
            hsvValue = null;
        }
        else
        {
            // Nothing pending means the last batch is done, so the next drag change will call
            // refreshViewDelayed again.
            isSending = false;
            if (!isTrackingTouch)
            {
                // A null inflater makes createView reuse getView() and rewrite its widgets from
                // the device's currently stored values.
                createView(null, null, null);
            }
        }
    }

    /**
     * Latest value waiting to be sent for each attribute. A newer drag change overwrites an older
     * one, so only the last position since the previous send goes out; hsvValue has the form
     * "h;s;v".
     */
    private String brightnessKey = null;
    private String brightnessValue = null;
    private String hsvKey = null;
    private String hsvValue = null;
    private boolean isSending = false;

    private View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Bundle.getInt returns 0 when "device_id" is absent, so the caller must put the id into
        // the arguments.
        deviceId = getArguments().getInt("device_id");

        Device device = Utils.data().getDevice(deviceId);
        // With no device in the data store nothing is bound; before the first inflation getView()
        // is still null, so null is returned.
        if (device == null) {
            return getView();
        }
        List<Attribute> attributes = device.getAttributes();
        DeviceAttribute attributeOnOff = null;
        DeviceAttribute attributeBrightness = null;
        DeviceAttribute attributeColor = null;

        valueOnOff = false;
        int valueBrightness = 0;
        valueHSV = new int[3];
        // Each attribute is matched by its key and unmatched keys are skipped; if a key appears
        // twice, the later attribute's value wins.
        for (Attribute attribute : attributes)
        {
            DeviceAttribute deviceAttribute = Utils.data().getDeviceAttribute(attribute.getId());
            String key = deviceAttribute.getKey();
            SarahLog.d(TAG, key);

            if (key.equals("core.light.onoff"))
            {
                attributeOnOff = deviceAttribute;
                valueOnOff = device.getBoolValue(attribute.getId());
                continue;
            }
            if (key.equals("core.light.brightness"))
            {
                attributeBrightness = deviceAttribute;
                valueBrightness = device.getIntValue(attribute.getId());
                continue;
            }
            if (key.equals("core.light.color_hsv"))
            {
                attributeColor = deviceAttribute;
                valueHSV = device.getHSVValue(attribute.getId());
                continue;
            }
        }

        View view;
        if (inflater != null)
        {
            // The layout follows the richest capability found: colour before brightness, and
            // brightness before plain on/off.
            if (attributeColor != null)
            {
                view = inflater.inflate(R.layout.light_color_dialog_fragment, container, false);
            }
            else
                if (attributeBrightness != null)
                {
                    view = inflater.inflate(R.layout.light_dimmable_dialog_fragment, container, false);
                }
                else
                {
                    view = inflater.inflate(R.layout.light_dialog_fragment, container, false);
                }
        }
        else
        {
            view = getView();
        }
        final SarahTextView textTitle = view.findViewById(R.id.textTitle);
        final SarahButton buttonOnOff = view.findViewById(R.id.buttonOnOff);

        String onLabel = "ON";
        String offLabel = "OFF";
        // These copy "ON" and "OFF" before the attribute's labels can replace onLabel and
        // offLabel, so the button keeps ON/OFF while the title uses the attribute's own labels.
        String onButtonLabel = onLabel;
        String offButtonLabel = offLabel;
        if (attributeOnOff != null)
        {
            List<ValueLabel> labels = attributeOnOff.getValueLabels();
            // Labels are taken by index: index 1 names the on state and index 0 the off state;
            // fewer than two labels keeps the defaults.
            if (labels != null && labels.size() >= 2)
            {
                onLabel = labels.get(1).getLabel();
                offLabel = labels.get(0).getLabel();
            }
            final String attributeKey = attributeOnOff.getKey();
            // Without an on/off attribute no listener is set here, so the button only shows text.
            buttonOnOff.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v)
                {
                    // Sends the string "true" or "false" for the negation of the last bound state;
                    // the new state appears once the view is rebound from stored data.
                    Sarah.getInstance().setStatus(deviceId, attributeKey, String.valueOf(!valueOnOff));
                }
            });
        }
        String currentValue = (valueOnOff? onLabel : offLabel);
        String title = device.getTitle();
        // For example, a device titled Lamp that is on reads "Lamp: ON" with default labels.
        textTitle.setText(String.format("%s: %s", title, currentValue));

        // The button names the state a click would switch to, so an on light shows OFF.
        String nextValue = (valueOnOff ? offButtonLabel : onButtonLabel);
        buttonOnOff.setText(nextValue);

        if (attributeBrightness != null)
        {
            final boolean hasColor = (attributeColor != null);
            final SarahTextView textValue = view.findViewById(R.id.textValue);
            final SeekBar seekBar = view.findViewById(R.id.seekBar);
            final String attributeKey = attributeBrightness.getKey();
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    textValue.setText(String.format("%d", progress));
                    // Only the colour layout moves the number label so that it follows the thumb.
                    if (hasColor)
                    {
                        // Integer example: width 500, thumb offset 20, max 100 and progress 50
                        // give (500 - 40) * 50 / 100 = 230, so the label is placed at the bar's x
                        // plus 230 plus 10.
                        int val = (seekBar.getWidth() - seekBar.getThumbOffset() * 2) * progress / seekBar.getMax();
                        textValue.setX(seekBar.getX() + val + seekBar.getThumbOffset() / 2);
                    }
                    // setProgress from the post below or from a rebind also fires this listener,
                    // but only a user drag is queued for sending.
                    if (isTrackingTouch)
                    {
                        brightnessKey = attributeKey;
                        brightnessValue = String.valueOf(progress);
                        // While a batch is being sent, the value only waits in the pending fields
                        // for the next refreshView.
                        if (!isSending)
                        {
                            refreshViewDelayed();
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    isTrackingTouch = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    isTrackingTouch = false;
                }
            });

            // Captured in a final local because the runnable runs later on the UI thread's queue,
            // not during createView.
            final int brightness = valueBrightness;
            seekBar.post(new Runnable() {
                @Override
                public void run()
                {
                    seekBar.setProgress(brightness);
                }
            });
        }

        if (attributeColor != null)
        {
            final String attributeKey = attributeColor.getKey();
            final SeekBar seekBar = view.findViewById(R.id.seekBar);
            final SeekBar seekBarHue = view.findViewById(R.id.seekBarHue);
            final SeekBar seekBarSaturation = view.findViewById(R.id.seekBarSaturation);
            final View gradientSaturation = view.findViewById(R.id.gradientSaturation);
            final SarahTextView textValue = view.findViewById(R.id.textValue);

            seekBarHue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    valueHSV[0] = progress;

                    // The hue thumb is tinted with the pure hue at full saturation and value.
                    int color = Color.HSVToColor(new float[] {progress, 1.0f, 1.0f});

                    ColorStateList colorStateList = new ColorStateList(
                            new int[][]{new int[0]},
                            new int[]{color}
                    );

                    seekBarHue.getThumb().setColorFilter(color, PorterDuff.Mode.ADD);

                    // A hue change recolours the saturation bar and its gradient, and during a
                    // drag it queues the full HSV value.
                    updateSaturationSeekBar(attributeKey, seekBarSaturation, gradientSaturation);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    isTrackingTouch = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    isTrackingTouch = false;
                }
            });

            seekBarSaturation.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    valueHSV[1] = progress;

                    updateSaturationSeekBar(attributeKey, seekBarSaturation, gradientSaturation);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    isTrackingTouch = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    isTrackingTouch = false;
                }

            });

            // A SeekBar holds one change listener, so this replaces the brightness listener set
            // above on the same bar; in the colour layout this bar drives valueHSV[2] and is sent
            // inside the HSV value, not as brightness.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    valueHSV[2] = progress;
                    int val = (seekBar.getWidth() - seekBar.getThumbOffset() * 2) * progress / seekBar.getMax();
                    textValue.setText(String.format("%d", progress));
                    // Places the number label over the thumb, with the same arithmetic as the
                    // brightness example above.
                    textValue.setX(seekBar.getX() + val + seekBar.getThumbOffset() / 2);

                    updateSaturationSeekBar(attributeKey, seekBarSaturation, gradientSaturation);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    isTrackingTouch = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    isTrackingTouch = false;
                }
            });

            // The hue and saturation posts read valueHSV when they run, not when posted, so a
            // change made before they run is what gets applied. The value is taken now: the
            // brightness post above runs first on the same seekBar, and this listener turns its
            // progress into valueHSV[2].
            final int value = valueHSV[2];
            seekBarHue.post(new Runnable()
            {
                @Override
                public void run()
                {
                    seekBarHue.setProgress(valueHSV[0]);
                }
            });
            seekBarSaturation.post(new Runnable()
            {
                @Override
                public void run()
                {
                    seekBarSaturation.setProgress(valueHSV[1]);
                }
            });
            seekBar.post(new Runnable()
            {
                @Override
                public void run()
                {
                    seekBar.setProgress(value);
                }
            });
        }

        setupSettingsButton(view);

        return view;
    }

    /**
     * Called by all three colour listeners after they update valueHSV, so the saturation bar
     * always reflects the current hue, and the HSV value is queued from a single place.
     */
    private void updateSaturationSeekBar(String attributeKey, SeekBar seekBarSaturation, View gradientSaturation)
    {
        // Saturation progress is read on a 0 to 100 scale, so 50 becomes 0.5 for HSVToColor.
        int color = Color.HSVToColor(new float[] {valueHSV[0], valueHSV[1] / 100.0f, 1.0f});

        ColorStateList colorStateList = new ColorStateList(
                new int[][]{new int[0]},
                new int[]{color}
        );

        seekBarSaturation.getThumb().setColorFilter(color, PorterDuff.Mode.ADD);
        // The gradient runs from white (saturation 0) to the full colour of the current hue,
        // showing the saturation range for that hue.
        int color1 = Color.HSVToColor(new float[] {valueHSV[0], 0, 1.0f});
        int color2 = Color.HSVToColor(new float[] {valueHSV[0], 1, 1.0f});
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {color1, color2});
        gradient.setCornerRadius(0.f);

        gradientSaturation.setBackground(gradient);

        if (isTrackingTouch)
        {
            hsvKey = attributeKey;
            // Queues all three parts as one string; hue 120, saturation 50 and value 80 give
            // "120;50;80".
            hsvValue = String.format("%d;%d;%d", valueHSV[0], valueHSV[1], valueHSV[2]);
            if (!isSending)
            {
                // Follows the same isSending rule as brightness, so a send in progress is not
                // requested twice.
                refreshViewDelayed();
            }
        }
    }
}
