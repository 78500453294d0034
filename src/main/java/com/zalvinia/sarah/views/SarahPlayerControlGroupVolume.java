/*
 * Builds a volume control group from three inflated controls: an enable checkbox, a takeover
 * checkbox and a 0–100 seek bar. The enable checkbox swaps the slider container for a plain label.
 * When takeover is allowed through setVolumeTakeoverEnabled, it also enables or disables the
 * takeover checkbox and unchecks it. The takeover checkbox swaps the slider artwork and enables or
 * disables the seek bar. Seek bar, takeover and enable changes all go to the one optional
 * Listener, including changes made by the public setters whenever the state actually changes,
 * because the setters act through the widgets' own change callbacks.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvinia.sarah.R;

public class SarahPlayerControlGroupVolume extends RelativeLayout {

    private CheckBox enableVolumeControl;
    private CheckBox volumeTakeover;
    private SeekBar volume;
    private View volumeTakeOverLabel;
    private TextView label;
    private TextView topLabel;
    private View volumeGroup;

    private Listener listener;

    /**
     * Whether takeover is offered at all. When this is false, the enable checkbox's listener
     * leaves the takeover checkbox untouched.
     */
    private boolean volumeTakeoverEnabled;

    public SarahPlayerControlGroupVolume(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.control_groups_volume_item, this, true);

        enableVolumeControl = findViewById(R.id.enabledCheckbox);
        volumeTakeover = findViewById(R.id.volumeTakeOverCheckbox);
        volume = findViewById(R.id.seekBar);
        // Progress runs from 0 to 100, the same range that setVolume takes and that the listener
        // receives.
        this.volume.setMax(100);
        volumeTakeOverLabel = findViewById(R.id.bottom_label);
        topLabel = findViewById(R.id.top_label);
        label = findViewById(R.id.label);
        volumeGroup = findViewById(R.id.sliderContainer);

        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires on every progress change, whether the user drags or setVolume is called.
                // fromUser is ignored, so the listener can't tell the two apart.
                if(listener != null) listener.onVolumeChanged(seekBar.getProgress());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(listener != null) listener.onStartTrackingVolumeTouch(seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(listener != null) listener.onStopTrackingVolumeTouch(seekBar.getProgress());
            }
        });

        volumeTakeover.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the bottom label, switches to the locked thumb and track, and
                // enables the seek bar. Unchecked reverses each of these and disables the seek
                // bar, so whatever setReadonly set is overwritten by the next takeover change.
                if (isChecked) {
                    volumeTakeOverLabel.setVisibility(View.VISIBLE);
                    volume.setThumb(ContextCompat.getDrawable(context, R.drawable.icn_slider_lever_player_volume_locked));
                    volume.setEnabled(true);
                    volume.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.player_volume_slider_locked));

                } else {
                    volumeTakeOverLabel.setVisibility(View.INVISIBLE);
                    volume.setThumb(ContextCompat.getDrawable(context, R.drawable.icn_slider_lever_player_volume));
                    volume.setEnabled(false);
                    volume.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.player_volume_slider));
                }
                if(listener != null) listener.onVolumeTakeover(isChecked, volume.getProgress());
            }
        });

        enableVolumeControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    volumeGroup.setVisibility(View.VISIBLE);
                    label.setVisibility(View.GONE);
                    // Turning the group on resets takeover to unchecked. If takeover was checked,
                    // setChecked(false) runs the takeover listener first, which disables the seek
                    // bar and reports onVolumeTakeover(false, ...) before onSelected is called.
                    if(volumeTakeoverEnabled) {
                        volumeTakeover.setEnabled(true);
                        volumeTakeover.setChecked(false);
                    }
                } else {
                    volumeGroup.setVisibility(View.GONE);
                    label.setVisibility(View.VISIBLE);
                    if(volumeTakeoverEnabled) {
                        volumeTakeover.setEnabled(false);
                        volumeTakeover.setChecked(false);
                    }
                }
                if(listener != null) listener.onSelected(isChecked);
            }
        });
    }

    public SarahPlayerControlGroupVolume(Context context) {
        this(context, null);
    }

    public void setLabel(String label) {
        this.label.setText(label);
        this.topLabel.setText(label);
    }

    public void setVolume(int volume) {
        this.volume.setProgress(volume);
    }

    public int getVolume() {
        return this.volume.getProgress();
    }

    public void setVolumeControlEnabled(boolean volumeControlEnabled) {
        enableVolumeControl.setChecked(volumeControlEnabled);
        // setChecked fires the enable listener only when the state changes, so this repeats the
        // takeover reset for the case where the box was already unchecked.
        if(!volumeControlEnabled) {
            if (volumeTakeoverEnabled) {
                volumeTakeover.setEnabled(false);
                volumeTakeover.setChecked(false);
            }
        }
    }

    public void setVolumeTakeover(boolean volumeTakeover) {
        this.volumeTakeover.setChecked(volumeTakeover);
    }

    public void setVolumeTakeoverEnabled(boolean enabled) {
        this.volumeTakeoverEnabled = enabled;
        // Takeover is offered only while the group is enabled. In every other case, including when
        // takeover is switched off here, the checkbox is disabled and unchecked.
        if(enabled) {
            if (enableVolumeControl.isChecked()) {
                volumeTakeover.setEnabled(true);
            } else {
                volumeTakeover.setEnabled(false);
                volumeTakeover.setChecked(false);
            }
        } else {
            volumeTakeover.setEnabled(false);
            volumeTakeover.setChecked(false);
        }
    }

    /**
     * Affects only the seek bar; a later takeover toggle enables or disables it again regardless
     * of this setting.
     */
    public void setReadonly(boolean readonly) {
        volume.setEnabled(!readonly);
    }

    /**
     * The drawable is set as the takeover checkbox's background, not on the slider.
     */
    public void setIcon(int drawableId) {
        volumeTakeover.setBackgroundResource(drawableId);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onSelected(boolean selected);
        void onStartTrackingVolumeTouch(int progress);
        void onVolumeChanged(int progress);
        void onStopTrackingVolumeTouch(int progress);
        void onVolumeTakeover(boolean enabled, int volume);
    }

}
