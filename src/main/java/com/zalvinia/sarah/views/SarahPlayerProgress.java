/*
 * Draws a horizontal progress bar from two child views: a fill whose width is a fraction of this
 * view's width, and an indicator centred on the end of the fill. Touches set the fraction from the
 * touch x position and notify the listener. Code can call setProgress with notify set to false to
 * move the bar without a callback.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalvinia.sarah.R;

public class SarahPlayerProgress extends RelativeLayout {
    public interface OnProgressChangedListener {
        void progressChanged(float position);
    }

    View progress;
    View indicator;

    private OnProgressChangedListener onProgressChangedListener;

    public SarahPlayerProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.player_progress, this, true);

        progress = findViewById(R.id.progressBar);
        indicator = findViewById(R.id.progressBarSlider);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch action (down, move and up) lands here. x divided by the width gives the
        // fraction, which setProgress clamps, and the event is always consumed.
        setProgress(event.getX() / getWidth(), true);
        super.onTouchEvent(event);
        return true;
    }

    public void setProgress(float progress, boolean notify) {
        // Clamped to 0..1, so dragging past either edge pins the bar: with a width of 300 and x of
        // 450, the fraction becomes 1.
        progress = Math.min(1, Math.max(0, progress));
        RelativeLayout.LayoutParams params;
        params = (RelativeLayout.LayoutParams) this.progress.getLayoutParams();
        params.width = (int) (getWidth() * progress);
        this.progress.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
        // Subtracting half the indicator's width centres it on the fill's edge. For example, a
        // width of 300, progress of 0.5 and an indicator 20 wide give a left margin of 140.
        params.leftMargin = (int) (getWidth() * progress - indicator.getWidth() / 2);
        indicator.setLayoutParams(params);

        if(onProgressChangedListener != null && notify) onProgressChangedListener.progressChanged(progress);
    }

    public SarahPlayerProgress(Context context) {
        this(context, null);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener onProgressChangedListener) {
        this.onProgressChangedListener = onProgressChangedListener;
    }
}
