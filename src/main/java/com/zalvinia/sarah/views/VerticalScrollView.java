/*
 * ScrollView that leaves a touch to its content instead of scrolling whenever the grid, found by
 * id, reports the touched child as scrollable. Otherwise it intercepts like a plain ScrollView.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.zalvinia.sarah.R;

/**
 * Vertical twin of {@link HorizontalScrollView}: does not take a touch as a scroll while the
 * FancyVerticalGridLayout inside it is dragging a tile or a scene button.
 */
public class VerticalScrollView extends ScrollView {

    private FancyVerticalGridLayout fancyVerticalGridLayout;

    public VerticalScrollView(Context context) {
        super(context);
    }

    public VerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The grid is looked up on the first touch, when the children exist.
        if (fancyVerticalGridLayout == null) {
            // Stays null when no such child exists. The check is then skipped and the lookup
            // repeats on the next touch.
            fancyVerticalGridLayout = findViewById(R.id.fancy_vertical_grid_layout);
        }
        // The vertical scroll is added so y is in the grid's content coordinates.
        int x = (int) ev.getX();
        int y = (int) (ev.getY() + getScrollY());
        if (fancyVerticalGridLayout != null && fancyVerticalGridLayout.childAtTouchIsScrollable(x, y)) {
            // Not intercepting leaves the event to the children. This holds for as long as the
            // grid keeps reporting true, so the drag is never turned into a scroll.
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
