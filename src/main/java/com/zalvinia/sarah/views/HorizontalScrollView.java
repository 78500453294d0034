/*
 * Horizontal scroll view that finds the fancy grid layout by id on the first intercepted touch. It
 * leaves a touch to its content whenever the grid reports the child under that touch as
 * scrollable.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.zalvinia.sarah.R;

public class HorizontalScrollView extends android.widget.HorizontalScrollView
{
	private FancyHorizontalGridLayout fancyHorizontalGridLayout;


	public HorizontalScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	private void init()
	{
		fancyHorizontalGridLayout = findViewById(R.id.fancy_horizontal_grid_layout);
	}

	@Override public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (fancyHorizontalGridLayout == null) {
			init();
		}

		// Adding the scroll offset turns the touch x into the grid's content coordinates; y needs
		// no shift since only x scrolls.
		int x = (int) (ev.getX() + getScrollX());
		int y = (int) ev.getY();
		return fancyHorizontalGridLayout.childAtTouchIsScrollable(x, y) ? false : super.onInterceptTouchEvent(ev);
	}
}
