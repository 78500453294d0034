/*
 * Keeps two SarahTickButtons in radio mode mutually exclusive through setState; each button sits
 * in its own row. Labels come from the RadioTickButton styled attributes or from the two label
 * setters. A tap on either button first re-ticks the pair and then tells the optional listener.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvinia.sarah.R;

/**
 * Pair of tick buttons acting as one radio choice; setState(true) ticks top, setState(false) ticks
 * bottom. A tap reports the other way round: false for top, true for bottom.
 */
public class SarahRadioTick extends LinearLayout {

    public interface OnStateChangedListener {
        void stateChanged(boolean selected);
    }

    SarahTickButton bottom;
    SarahTickButton top;
    OnStateChangedListener stateChangedListener;

    public SarahRadioTick(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.settings_list_item_radio_tick, this, true);

        // Both rows use the same ids, tick and label, so each lookup starts from its own row
        // (tickA or tickB) to reach the right child.
        top = this.findViewById(R.id.tickA).findViewById(R.id.tick);
        bottom = findViewById(R.id.tickB).findViewById(R.id.tick);
        top.setRadioMode(true);
        bottom.setRadioMode(true);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RadioTickButton);
        // Index 1 holds the top label and index 0 the bottom one. A missing attribute leaves the
        // text defined in the layout.
        String topString = a.getString(1);
        String bottomString = a.getString(0);
        a.recycle();

        if(topString != null) ((TextView)this.findViewById(R.id.tickA).findViewById(R.id.label)).setText(topString);
        if(bottomString != null) ((TextView)this.findViewById(R.id.tickB).findViewById(R.id.label)).setText(bottomString);


        top.setListener(new SarahTickButton.TickButtonListener() {
            @Override
            public void selected(boolean on) {
                // The button's own on value is ignored, so after any report from the top button
                // the pair ends with top ticked.
                setState(true);
                if(stateChangedListener != null) stateChangedListener.stateChanged(false);
            }
        });

        bottom.setListener(new SarahTickButton.TickButtonListener() {
            @Override
            public void selected(boolean on) {
                setState(false);
                if(stateChangedListener != null) stateChangedListener.stateChanged(true);
            }
        });

        // Starts with bottom ticked, and the listener is not told.
        setState(false);
    }

    /**
     * Set the state of the radio tick button
     * @param on true = top, false = bottom
     */
    public void setState(boolean on) {
        // on=true ticks top and unticks bottom.
        top.setState(on);
        bottom.setState(!on);
    }

    public SarahRadioTick(Context context) {
        this(context, null);
    }

    public void setStateChangedListener(OnStateChangedListener onStateChangedListener) {
        this.stateChangedListener = onStateChangedListener;
    }

    /**
     * Uses the same row-scoped lookup as the constructor and replaces any label set from
     * attributes.
     */
    public void setTopLabel(String label) {
        ((TextView)this.findViewById(R.id.tickA).findViewById(R.id.label)).setText(label);
    }

    public void setBottomLabel(String label) {
        ((TextView)this.findViewById(R.id.tickB).findViewById(R.id.label)).setText(label);
    }
}
