/*
 * ListView subclass that passes every constructor through to ListView and adds no behaviour of its
 * own.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class SarahFloorIndicatorListView extends ListView {

	public SarahFloorIndicatorListView(Context context) {
		super(context);
	}

	public SarahFloorIndicatorListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SarahFloorIndicatorListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

}
