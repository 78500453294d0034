/*
 * SeekBar that sets its progress drawable's alpha back to 255 after every drawable state change.
 * Disabling it still stops input, but the track does not fade.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * SeekBar that keeps its full colours when disabled (a plain SeekBar fades its track).
 */
public class UndimmableSeekBar extends SeekBar {

    public UndimmableSeekBar(Context context) {
        super(context);
    }

    public UndimmableSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UndimmableSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // SeekBar lowers the alpha of the track while disabled; put it back to opaque.
        Drawable progress = getProgressDrawable();
        if (progress != null) {
            // Runs after super, so it overrides whatever alpha the state change set. The thumb
            // drawable is not touched.
            progress.setAlpha(255);
        }
    }
}
