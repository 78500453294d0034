/*
 * Recomputes the text size whenever the text or the width changes. Starting from the size read at
 * construction, it steps down one pixel at a time until the text's desired width fits between the
 * compound paddings. Trial sizes are measured on a copy of the paint, so the view changes only
 * when the final size is applied.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * SarahTextView whose text size shrinks (down to 8sp) until the longest line fits the width; the
 * size from the layout is the upper limit.
 */
public class SarahAutoShrinkTextView extends SarahTextView {

    private static final float MIN_TEXT_SIZE_SP = 8;

    /**
     * Upper limit in pixels, read just after the super constructor returns.
     */
    private float maxTextSize;

    public SarahAutoShrinkTextView(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    public SarahAutoShrinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    public SarahAutoShrinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // getWidth is 0 before the first layout, so in that case the first fit comes from
        // onSizeChanged.
        fitText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A change in height alone cannot affect the fit.
        if (w != oldw) {
            fitText(w);
        }
    }

    private void fitText(int width) {
        // maxTextSize is still 0 while the super constructor sets the text from XML.
        if (maxTextSize <= 0 || width <= 0) {
            return;
        }
        int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (available <= 0) {
            return;
        }
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        TextPaint paint = new TextPaint(getPaint());
        // Always starting from maxTextSize lets a text that became shorter grow back.
        float size = maxTextSize;
        paint.setTextSize(size);
        while (size > minSize && Layout.getDesiredWidth(getText(), paint) > available) {
            // One-pixel steps, clamped to the minimum, e.g. with 8sp equal to 24 px, a size of 40
            // px stops at 24 even if the text is still too wide.
            size = Math.max(minSize, size - 1);
            paint.setTextSize(size);
        }
        // Skipping an unchanged size avoids a needless setTextSize call.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
