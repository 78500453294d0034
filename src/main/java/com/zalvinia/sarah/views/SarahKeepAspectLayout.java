/*
 * Lays out its children in a RelativeLayout whose height follows its width times a ratio, which
 * defaults to 1 (a square). The ratio is read once during construction from the first styled
 * attribute, written as a "width:height" string, or set later through setAspectRatio. onMeasure
 * replaces the parent's height spec with one built from the width size and the width mode, and a
 * ratio of zero or less falls back to the parent's height spec.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.zalvinia.sarah.R;

public class SarahKeepAspectLayout extends RelativeLayout {

    private float aspectRatio = 1F;

    public SarahKeepAspectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SarahKeepAspectLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public SarahKeepAspectLayout(Context context) {
        super(context);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SarahKeepAspectLayout);
        // ratio given as "width:height"
        String s = a.getString(0);
        if(s != null) {
            try {
                String[] items = s.split(":");
                // Stores height over width, so "16:9" gives 9 / 16 = 0.5625. A string with no
                // colon, or with parts that are not numbers, throws; the exception is printed and
                // the ratio keeps its old value.
                aspectRatio = Float.parseFloat(items[1]) / Float.parseFloat(items[0]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        a.recycle();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);

        // Example: with a width size of 400 and a ratio of 0.5625, the height spec becomes 225 in
        // the width's mode.
        super.onMeasure(widthMeasureSpec, (aspectRatio > 0)
                ? View.MeasureSpec.makeMeasureSpec((int)(widthSize * aspectRatio), widthMode)
                : heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public float getAspectRatio() {
        return this.aspectRatio;
    }
}
