/*
 * Overlay view driven by show(), changeToTick() and hide(). show() resets it to the spinner state
 * and raises it above its siblings, changeToTick() switches to the done state, and hide() removes
 * it from layout. Both visible states go through setLabel(), which collapses the text view when
 * there is no text.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalvinia.sarah.R;

/**
 * Modal overlay: dims what is behind it, swallows touches and shows a white box with a spinner
 * and a text. Hidden until {@link #show(String)}; {@link #changeToTick(String)} swaps the spinner
 * for a tick when the work is done.
 */
public class WhiteProgressBox extends FrameLayout {

    /**
     * Black at 0x66 alpha, about 40 % opacity, behind the white box.
     */
    private static final int DIM_COLOR = 0x66000000;

    private View spinner;
    private View tick;
    private TextView label;

    public WhiteProgressBox(Context context) {
        this(context, null);
    }

    public WhiteProgressBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.white_progress_box, this, true);
        spinner = findViewById(R.id.progress_spinner);
        tick = findViewById(R.id.progress_tick);
        label = findViewById(R.id.label_loading);

        setBackgroundColor(DIM_COLOR);
        // Clickable so touches on the overlay do not reach the views below.
        setClickable(true);
        // Starts GONE, so it takes no layout space and no touches until shown.
        setVisibility(GONE);
    }

    /**
     * Shows the overlay with the spinner; a null or empty text hides the label.
     */
    public void show(String text) {
        spinner.setVisibility(VISIBLE);
        tick.setVisibility(GONE);
        setLabel(text);
        // Moves the overlay above siblings added later to the same parent, so it covers them.
        bringToFront();
        setVisibility(VISIBLE);
    }

    /**
     * Replaces the spinner by a tick and the text by the given one; the overlay stays until hide().
     */
    public void changeToTick(String text) {
        spinner.setVisibility(GONE);
        tick.setVisibility(VISIBLE);
        setLabel(text);
        // Also makes the overlay visible, so changeToTick() works without a prior show().
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    private void setLabel(String text) {
        label.setText(text);
        label.setVisibility(text != null && text.length() > 0 ? VISIBLE : GONE);
    }
}
