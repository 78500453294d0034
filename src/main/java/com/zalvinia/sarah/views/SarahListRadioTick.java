/*
 * Shows a list row that inflates a checkbox layout into itself and displays a label beside a tick
 * mark. setState only switches the tick between visible and invisible, so the row keeps its size.
 * The delete icon is hidden once in the constructor, and no click handling is attached.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvinia.sarah.R;

public class SarahListRadioTick extends LinearLayout {
    TextView label;
    View tick;
    boolean selected;
    View removeView;

    public SarahListRadioTick(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.settings_list_item_checkbox_still, this, true);

        tick = findViewById(R.id.tick);
        removeView = findViewById(R.id.delete_icon);
        removeView.setVisibility(View.GONE);
        label = findViewById(R.id.label);

        // Starts unticked.
        setState(false);

    }

    public void setState(boolean on) {
        this.selected = on;
        tick.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    public SarahListRadioTick(Context context) {
        this(context, null);
    }

    public void setName(String name) {
        label.setText(name);
    }
}
