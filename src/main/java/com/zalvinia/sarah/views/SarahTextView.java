/*
 * Sets a TextView's typeface from a font name, which is read from the first SarahTextView styled
 * attribute at inflation or passed to setCustomFont. Utils.getCustomFont turns the name into a
 * Typeface. The constructor that takes only a context skips this step and keeps the default
 * typeface.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.utils.Utils;

public class SarahTextView extends TextView {
    public SarahTextView(Context context) {
        super(context);
    }

    public SarahTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SarahTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SarahTextView);
        String sarahFont = a.getString(0);
        setTypeface(Utils.getCustomFont(context, sarahFont));
        a.recycle();
    }

    public void setCustomFont(String customFont) {
        setTypeface(Utils.getCustomFont(getContext(), customFont));
    }
}
