/*
 * Holds two SarahToggleButtons, each in its own row, that switch on and off independently, so both
 * off, either one on, or both on can all occur. A click goes through an OnSingleClickListener to
 * the button's onClick. The button then reports its value through its listener, and the pair
 * passes both current values to the optional listener.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.utils.SarahLog;

public class SarahRadioToggle extends LinearLayout {

    public interface OnStateChangedListener {
        void stateChanged(boolean topSelected, boolean bottomSelected);
    }

    private static final String TAG = "SarahRadioToggle";

    SarahToggleButton bottom;
    SarahToggleButton top;
    OnStateChangedListener stateChangedListener;

    public SarahRadioToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.settings_list_item_radio_toggle, this, true);

        top = this.findViewById(R.id.toggleA).findViewById(R.id.toggle_button);
        // top.onClick runs only for the clicks that the OnSingleClickListener wrapper lets
        // through.
        top.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                top.onClick(v);
            }
        });
        bottom = findViewById(R.id.toggleB).findViewById(R.id.toggle_button);
        bottom.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                bottom.onClick(v);
            }
        });

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RadioTickButton);
        // As in SarahRadioTick, index 1 is the top label and index 0 the bottom.
        String topString = a.getString(1);
        String bottomString = a.getString(0);
        a.recycle();

        if(topString != null) ((TextView)this.findViewById(R.id.toggleA).findViewById(R.id.label)).setText(topString);
        if(bottomString != null) ((TextView)this.findViewById(R.id.toggleB).findViewById(R.id.label)).setText(bottomString);


        top.setListener(new SarahToggleButton.ToggleButtonListener() {
            @Override
            public void selected(boolean on) {
                SarahLog.d(TAG, "TOP");
                // Applies only top's new value and keeps bottom as it is. The listener then gets
                // both values read back from the buttons.
                setState(on, bottom.getState());
                if(stateChangedListener != null) stateChangedListener.stateChanged(top.getState(), bottom.getState());

            }
        });

        bottom.setListener(new SarahToggleButton.ToggleButtonListener() {
            @Override
            public void selected(boolean on) {
                SarahLog.d(TAG, "BOTTOM");
                setState(top.getState(), on);
                if(stateChangedListener != null)stateChangedListener.stateChanged(top.getState(), bottom.getState());
            }
        });

        // Starts with both buttons off, and no listener is told.
        setState(false, false);
    }

    /**
     * Set the state of both toggle buttons
     */
    public void setState(boolean topState, boolean bottomValue) {
        // Compares each value first, so calling with the current values makes no setState call on
        // either button.
        if(top.getState() != topState) top.setState(topState);
        if(bottom.getState() != bottomValue) bottom.setState(bottomValue);
    }

    public SarahRadioToggle(Context context) {
        this(context, null);
    }

    public void setStateChangedListener(OnStateChangedListener onStateChangedListener) {
        this.stateChangedListener = onStateChangedListener;
    }
}
