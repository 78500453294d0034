/*
 * Click listener that passes a click on only if more than 600 ms have passed since the last
 * accepted one.
 */
package com.zalvinia.sarah.views;

import android.view.View;

/**
 * OnClickListener that supresses successive calls immediately
 */
public abstract class OnSingleClickListener implements View.OnClickListener {

	private long lastClickTime;

	private static final long MIN_CLICK_INTERVAL = 600;

	public abstract void onSingleClick(View v);

	@Override
	public final void onClick(View v) {
		long currentClickTime = System.currentTimeMillis();

		// lastClickTime starts at 0, so the first click always passes; abs also accepts clicks
		// after the clock moves backwards.
		if (Math.abs(currentClickTime - lastClickTime) > MIN_CLICK_INTERVAL) {
			onSingleClick(v);
			lastClickTime = currentClickTime;
		}
	}
}
