/*
 * A sticky-header list that first offers each touch to special horizontal rows found by tag. It
 * tries scenes, then automations, then secondary scenes, and finally the devices grid. The first
 * row that either has a child with its back face visible under the touch or has a floating button
 * or tile receives the whole event. Otherwise normal list handling applies. It also passes
 * drag-order and drag-area settings through to the wrapped list, mList.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import se.emilsjolander.stickylistheaders.DynamicListView;

public class DynamicStickyListHeadersListView extends se.emilsjolander.stickylistheaders.DynamicStickyListHeadersListView {

    /**
     * A single Rect reused on every touch, so hit testing does not allocate.
     */
    private Rect hitRect = new Rect();


    public DynamicStickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DynamicStickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicStickyListHeadersListView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        int x = (int) ev.getX();
        // Adding the scroll offset puts the touch in the same coordinates as the child hit rects
        // it is tested against.
        int y = (int) (ev.getY() + getScrollY());
        ViewGroup scenes = (ViewGroup) findViewWithTag(HorizontalScenesLayout.SCENES_TAG);

        // A scenes row wins while a button under the finger shows its back face or while it has a
        // floating button, so that gesture stays with the row instead of scrolling the list.
        if (scenes != null && (childAtTouchIsScrollable(scenes, x, y) || ((HorizontalScenesLayout) scenes).hasFloatingButton())) {
            return scenes.dispatchTouchEvent(ev);
        } else {
            //search for automations
            ViewGroup automations = (ViewGroup) findViewWithTag(HorizontalScenesLayout.AUTOMATIONS_TAG);
            if (automations != null && (childAtTouchIsScrollable(automations, x, y) || ((HorizontalScenesLayout) automations).hasFloatingButton())) {
                return automations.dispatchTouchEvent(ev);
            } else {
                //search for secondary scenes
                ViewGroup scenesAlt = (ViewGroup) findViewWithTag(HorizontalScenesLayout.SCENES_ALT_TAG);
                if (scenesAlt != null && (childAtTouchIsScrollable(scenesAlt, x, y) || ((HorizontalScenesLayout) scenesAlt).hasFloatingButton())) {
                    return scenesAlt.dispatchTouchEvent(ev);
                } else {
                    //try floating devices
                    ViewGroup devices = (ViewGroup) findViewWithTag(FancyHorizontalGridLayout.DEVICES_TAG);
                    // The devices grid is chosen only while it has a floating tile, whatever the
                    // touch position.
                    if (devices != null && ((FancyHorizontalGridLayout) devices).hasFloatingTile()) {
                        return devices.dispatchTouchEvent(ev);
                    } else {
                        return super.dispatchTouchEvent(ev);
                    }
                }
            }
        }
    }

    /**
     * Walks the children from last to first, treating every child as a SceneListButton. It returns
     * true for the first child whose back face is visible and whose hit rect contains the point.
     */
    private boolean childAtTouchIsScrollable(ViewGroup container, int x, int y) {
        for (int i = container.getChildCount() - 1; i > -1; i--) {
            SceneListButton sb = (SceneListButton) container.getChildAt(i);
            sb.getHitRect(hitRect);
            if (sb.isBackVisible() && hitRect.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forwards to the inner list so that reorder events reach the caller.
     */
    public void setOrderChangedListener(DynamicListView.OrderChangedListener orderChangedListener) {
        mList.setOrderChangedListener(orderChangedListener);
    }

    public void setDragAreaWidth(int dragAreaWidth) {
        mList.setDragAreaWidth(dragAreaWidth);
    }
}
