/*
 * Shows a list row with either a tick button or a delete icon. The label is bright blue only while
 * the tick is visible and ticked, and grey otherwise. Taps on the tick, on the row and on the
 * delete icon go to the optional Listener. A row tap only reports and leaves the tick unchanged,
 * so the owner applies it by calling setState. setState and setDeletable both recompute the label
 * colour.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.utils.UI;

public class SarahRemovableRadioTick extends LinearLayout {

    public interface Listener {
        void selected(boolean selected);
        void deleted();
    }

    TextView label;
    SarahTickButton tick;
    View removeView;
    Listener listener;

    public SarahRemovableRadioTick(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.settings_list_item_checkbox, this, true);

        tick = findViewById(R.id.tick);
        tick.setListener(new SarahTickButton.TickButtonListener() {
            @Override
            public void selected(boolean on) {
                if(listener != null) listener.selected(on);
            }
        });
        this.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Reports the opposite of the tick view's isSelected flag; the tick itself is not
                // changed here.
                if(listener != null) listener.selected(!tick.isSelected());
            }
        });
        removeView = findViewById(R.id.delete_icon);
        removeView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if(listener != null) listener.deleted();
            }
        });

        label = findViewById(R.id.label);
        // Starts in tick mode, unticked, with the grey label.
        setDeletable(false);

        setState(false);
    }

    public void setState(boolean on) {
        tick.setState(on);
        setTextColor();
    }

    public SarahRemovableRadioTick(Context context) {
        this(context, null);
    }

    public void setName(String name) {
        label.setText(name);
    }

    /**
     * Disabling the tick blocks taps on it, while taps elsewhere on the row still reach the
     * listener.
     */
    public void lockTick(boolean lock) {
        this.tick.setEnabled(!lock);
    }

    public void setDeletable(boolean deletable) {
        if(deletable) {
            // show delete btn
            tick.setVisibility(View.GONE);
            removeView.setVisibility(View.VISIBLE);
        } else {
            // show tick btn
            tick.setVisibility(View.VISIBLE);
            removeView.setVisibility(View.GONE);
        }
        setTextColor();
    }

    private void setTextColor() {
        // In delete mode the tick is gone, so the label stays grey even when the tick state is on.
        if(tick.getVisibility() == View.VISIBLE && tick.getState()) {
            label.setTextColor(UI.getColor(getContext(), R.color.brightBlue));
        } else {
            label.setTextColor(UI.getColor(getContext(), R.color.blackFour));
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
