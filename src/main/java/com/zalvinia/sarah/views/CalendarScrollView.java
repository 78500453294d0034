/*
 * Scrolls a CalendarView and routes drags that start on one of its section handles to the calendar
 * instead of scrolling. On touch down the calendar is asked which handle was hit. While that index
 * is set, moves update the calendar and the release commits the change.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CalendarScrollView extends ScrollView 
{

	CalendarView calendarView;
	int downIndex = -1;
	
	public CalendarScrollView(Context context) 
	{
		super(context);
		init(context);
	}

	public CalendarScrollView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init(context);
	}

	public CalendarScrollView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}

	public void init(Context context)
	{
	}

	@Override
	protected void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
		
		//first child must be the calendar view
		this.calendarView = (CalendarView) this.getChildAt(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) 
	{
		final int action = ev.getAction();
		switch ((action & MotionEvent.ACTION_MASK)) 
		{
			case MotionEvent.ACTION_DOWN:
			{
				// The calendar subtracts the value passed, so passing the negated scroll turns
				// screen y into content y: y 100 with scroll 300 becomes 400.
				downIndex = this.calendarView.checkTouchEvent(ev, - this.getScrollY());
				break;
			}
		}
		
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		final int action = event.getAction();
		switch ((action & MotionEvent.ACTION_MASK)) 
		{
			case MotionEvent.ACTION_DOWN: 
			{
				break;					
			}

			case MotionEvent.ACTION_MOVE: 
			{
				if(downIndex != -1)
				{
					this.calendarView.move((int)event.getY(), - this.getScrollY(), downIndex, false);
					// Returning without calling super keeps the scroll view from scrolling while a
					// handle is dragged.
					return false;
				}
				break;
			}

			case MotionEvent.ACTION_UP:
			{
				if(downIndex != -1)
				{
					this.calendarView.move((int)event.getY(), - this.getScrollY(), downIndex, true);
				}
				// Reset on every release so the next gesture starts with no handle selected.
				downIndex = -1;
				break;
			}
			
			default: 
			{
				break;
			}
		}

		return super.onTouchEvent(event);
	}	
}
