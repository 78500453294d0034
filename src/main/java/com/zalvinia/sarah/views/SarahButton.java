/*
 * Button whose typeface comes from a custom font name given in XML; setCustomFont changes it in
 * code.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.utils.Utils;

public class SarahButton extends Button {

	/**
	 * This constructor skips init, so the button keeps its default typeface until setCustomFont is
	 * called.
	 */
	public SarahButton(Context context) {
		super(context);
	}

	public SarahButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public SarahButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// Index 0 of the SarahTextView styleable holds the font name; the array is recycled after
		// use as TypedArray requires.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SarahTextView);
		String customFont = typedArray.getString(0);
		setTypeface(Utils.getCustomFont(context, customFont));
		typedArray.recycle();
	}

	public void setCustomFont(String customFont) {
		setTypeface(Utils.getCustomFont(getContext(), customFont));
	}
}
