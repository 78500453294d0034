/*
 * Renders a two-state switch whose look depends only on state, which onDraw reads on every redraw.
 * setState changes the state silently, while onClick flips it and then reports it. Implementing
 * OnClickListener lets the switch be passed as its own click listener or as another view's.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.utils.UI;

/**
 * On/off switch drawn as a rounded track with a round knob (blue and right when on, grey and left
 * when off). It takes no taps by itself: a screen either installs a click listener that calls
 * {@link #onClick(View)} to flip the state, or calls onClick from the click of the row around it.
 */
public class SarahToggleButton extends View implements View.OnClickListener {

    public interface ToggleButtonListener {
        void selected(boolean on);
    }

    private boolean state;
    private ToggleButtonListener listener;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private final int onColor;
    private final int offColor;

    public SarahToggleButton(Context context) {
        this(context, null);
    }

    public SarahToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        onColor = UI.getColor(context, R.color.brightBlue);
        offColor = UI.getColor(context, R.color.warmGreyFour);
        knobPaint.setColor(UI.getColor(context, R.color.whiteTwo));
    }

    /**
     * Flips the state and tells the ToggleButtonListener.
     */
    @Override
    public void onClick(View v) {
        // The state is flipped before the listener runs, so both the listener argument and
        // getState show the new value.
        setState(!state);
        if (listener != null) {
            listener.selected(state);
        }
    }

    /**
     * Sets the state without calling the listener.
     */
    public void setState(boolean state) {
        this.state = state;
        setSelected(state);
        invalidate();
    }

    public boolean getState() {
        return state;
    }

    public void setListener(ToggleButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled switch fades to 40% opacity.
        setAlpha(enabled ? 1f : 0.4f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Desired size is 50x30dp plus padding, the same 5:3 shape that onDraw uses.
        setMeasuredDimension(resolveSize((int) (50 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize((int) (30 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // The track keeps a 5:3 shape centred in the view.
        float trackH = Math.min(h, w * 3 / 5);
        // For example, 100x80 px of content gives trackH = min(80, 60) = 60, trackW = 100 and a
        // vertical offset of 10.
        float trackW = trackH * 5 / 3;
        float left = getPaddingLeft() + (w - trackW) / 2;
        float top = getPaddingTop() + (h - trackH) / 2;
        // A zero or negative content size draws nothing.
        if (trackH <= 0) {
            return;
        }
        track.set(left, top, left + trackW, top + trackH);
        trackPaint.setColor(state ? onColor : offColor);
        // A corner radius of half the height gives fully round ends.
        canvas.drawRoundRect(track, trackH / 2, trackH / 2, trackPaint);

        // The knob radius is 0.4 of the track height, which leaves a margin of trackH/10: a 24 px
        // knob with a 6 px gap inside a 60 px track.
        float knobR = trackH / 2 - trackH / 10;
        // The knob centre sits half a track height from the end, so the knob is concentric with
        // the rounded end.
        float knobX = state ? track.right - trackH / 2 : track.left + trackH / 2;
        canvas.drawCircle(knobX, track.centerY(), knobR, knobPaint);
    }
}
