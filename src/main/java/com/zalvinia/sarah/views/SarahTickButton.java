/*
 * Draws a round check control whose only state is the boolean state. setState stores that state,
 * mirrors it into the View's selected flag and redraws, but never reports it. Taps go through the
 * click listener installed in the constructor, which computes the new state, applies it through
 * setState and only then calls the listener.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.utils.UI;

/**
 * Round tick: an empty ring when off, a filled blue circle with a white tick when on. A tap flips
 * the state and reports it; in radio mode a tap always turns it on.
 */
public class SarahTickButton extends View {

    public interface TickButtonListener {
        void selected(boolean selected);
    }

    private boolean state;
    private boolean radioMode;
    private TickButtonListener listener;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tickPath = new Path();

    public SarahTickButton(Context context) {
        this(context, null);
    }

    public SarahTickButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * density);
        ringPaint.setColor(UI.getColor(context, R.color.warmGreyFour));

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(UI.getColor(context, R.color.brightBlue));

        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(2.5f * density);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setStrokeJoin(Paint.Join.ROUND);
        tickPaint.setColor(UI.getColor(context, R.color.whiteTwo));

        setClickable(true);
        setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // In radio mode this is always true, so tapping a button that is already ticked
                // still reports true to the listener. Otherwise the state flips.
                boolean newState = radioMode || !state;
                setState(newState);
                if (listener != null) {
                    listener.selected(newState);
                }
            }
        });
    }

    public void setListener(TickButtonListener listener) {
        this.listener = listener;
    }

    /**
     * Radio mode: tapping a ticked button keeps it ticked (the group unticks the others).
     */
    public void setRadioMode(boolean radioMode) {
        this.radioMode = radioMode;
    }

    /**
     * Sets the state without calling the listener.
     */
    public void setState(boolean state) {
        this.state = state;
        // Mirrored into the View's selected flag so that isSelected and state-based drawables
        // follow the tick.
        setSelected(state);
        invalidate();
    }

    public boolean getState() {
        return state;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled button fades to 40% opacity.
        setAlpha(enabled ? 1f : 0.4f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Desired size is a 28dp square plus padding. resolveSize takes the parent's exact size,
        // caps the desired size at an at-most limit, or keeps it when the parent leaves the size
        // unspecified.
        int size = (int) (28 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        // Keeps a full stroke width inside the smaller side: at density 2 a 56 px box gives 28 - 4
        // = 24. When the box is too small for that, nothing is drawn.
        float r = Math.min(w, h) / 2f - ringPaint.getStrokeWidth();
        if (r <= 0) {
            return;
        }
        if (state) {
            // Radius r plus half a stroke reaches the ring's outer edge (24 + 2 = 26 in the
            // example), so the on and off looks cover the same circle.
            canvas.drawCircle(cx, cy, r + ringPaint.getStrokeWidth() / 2, fillPaint);
            tickPath.reset();
            // The tick's points are fractions of r, so the tick scales with the button.
            tickPath.moveTo(cx - r * 0.45f, cy);
            tickPath.lineTo(cx - r * 0.1f, cy + r * 0.35f);
            tickPath.lineTo(cx + r * 0.45f, cy - r * 0.3f);
            canvas.drawPath(tickPath, tickPaint);
        } else {
            canvas.drawCircle(cx, cy, r, ringPaint);
        }
    }
}
