/*
 * Alarm-disarm variant of the slide control. It sets the label and the track colour and passes a
 * completed slide on to the listener; the knob stays at the end until close() is called.
 * setPreAlarm() can recolour the track at any time.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.util.AttributeSet;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.utils.UI;

/**
 * Slide-to-disarm control of the alarm screen: red during an alarm, squash during a pre-alarm.
 * Sliding the knob to the end calls the listener; the control stays open until {@link #close()}.
 */
public class SlideLockViewDisarm extends SlideControl {

    public interface SlideLockListener {
        void open();
    }

    private SlideLockListener slideLockListener;

    public SlideLockViewDisarm(Context context) {
        this(context, null);
    }

    public SlideLockViewDisarm(Context context, AttributeSet attrs) {
        super(context, attrs);
        label.setText(R.string.SECUTITY_ALARM_SLIDE);
        // Gives the track its first colour, since the base constructor creates the track without
        // one.
        setPreAlarm(false);
    }

    public void setSlideLockListener(SlideLockListener slideLockListener) {
        this.slideLockListener = slideLockListener;
    }

    public void setPreAlarm(boolean preAlarm) {
        setTrackColor(UI.getColor(getContext(), preAlarm ? R.color.squash : R.color.neonRed));
    }

    @Override
    protected void onOpened() {
        if (slideLockListener != null) {
            slideLockListener.open();
        }
    }
}
