/*
 * Lets the user reorder WidgetViews in a grid container by dragging a square touch area at each
 * widget's top-right corner. shouldInterceptTouchEvent picks the dragged widget on a DOWN in that
 * area. handleTouchEvent then records the start slot and hook point and moves the widget with the
 * finger; each time the nearest slot changes, it lays out a trial order and animates the other
 * widgets toward their trial positions. On UP the new order goes to the widget handler,
 * widgetsInOrder, slots and widgetSlots, and the views slide into place; CANCEL, or an UP in the
 * start slot, slides everything back. The widgetView field holds the drag state: non-null from the
 * intercepting DOWN until landing or cancel.
 */
package com.zalvinia.sarah.utils;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.views.WidgetView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class which provides drag support for WidgetViews.
 * It also interprets touch events on the Widget Views.
 */
public class WidgetViewDragger {

    /**
     * Display order of the widgets; index i matches slot i in slots, and landing reorders it the
     * same way calcNewOrder does.
     */
    private List<WidgetView> widgetsInOrder = new ArrayList<>();
    /**
     * Rebuilt by updateVisibleWidgets with the widgets left VISIBLE, in display order.
     */
    private List<WidgetView> widgetsVisible = new ArrayList<>();

    /**
     * Scratch rectangle reused by every hit test, so its contents are valid only right after it is
     * filled.
     */
    private Rect hitRect = new Rect();
    /**
     * Committed layout used for the nearest-slot search; replaced by the list calcNewOrder builds
     * when a drag lands.
     */
    private List<Slot> slots = new ArrayList<>();
    /**
     * During a drag this still maps each widget to its pre-drag slot, which the move animation
     * measures offsets from.
     */
    private Map<WidgetView, Slot> widgetSlots = new HashMap<>();

    /**
     * Slot the dragged widget started in; if it equals floatingSlot at landing, nothing moved.
     */
    private Slot initialFloatingSlot;
    private Slot floatingSlot;
    /**
     * Touch point of the DOWN; finger travel is measured from here.
     */
    private float hookX;
    private float hookY;
    private WidgetView widgetView;
    /**
     * Side of the top-right drag square in pixels: 48dp converted with the display density, e.g.
     * 96 px at density 2.
     */
    private final int touchAreaSize;
    private int margin;
    private int paddingTop;
    /**
     * Grid width in column units; a widget that would push its row past this starts a new row in
     * calcNewOrder.
     */
    private int columnCount;
    private WidgetManager.WidgetHandler widgetHandler;
    private boolean editMode;
    private ViewGroup widgetsContainer;

    public WidgetViewDragger(ViewGroup widgetsContainer) {
        this.widgetsContainer = widgetsContainer;
        touchAreaSize = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 48, widgetsContainer.getResources().getDisplayMetrics());
    }

    /**
     * @return true if a widget is currently being dragged.
     */
    public boolean isDragging() {return widgetView != null;}

    /**
     * Call this in {@link ViewGroup#onTouchEvent}.
     * Returns true if the event was consumed by the dragger.
     * Drags the floating widget and handles landing etc.
     */
    public boolean handleTouchEvent(MotionEvent ev) {

        // Only a widget picked by shouldInterceptTouchEvent makes this dragger consume events.
        if (widgetView == null) return false;

        int a = ev.getAction();
        int x = (int)ev.getX();
        int y = (int)ev.getY();
        switch(a) {
            case MotionEvent.ACTION_DOWN:
                // Raised so the dragged widget draws above the others while it moves.
                widgetView.bringToFront();
                widgetView.getParent().requestLayout();
                initialFloatingSlot = floatingSlot = widgetSlots.get(widgetView);
                hookX = x;
                hookY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                checkFloatingWidgetPosition(x,y);
                break;
            case MotionEvent.ACTION_UP:
                landFloatingWidget(x,y);
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelFloatingWidget();
                break;
        }

        // Every event is consumed while dragging, including actions with no case above.
        return true;
    }

    public Slot getSlot(WidgetView child) {
        return widgetSlots.get(child);
    }

    /**
     * The new slot's left, top and center stay zero until set through its setters.
     */
    public void createSlot(WidgetView widgetView) {
        int index = widgetsInOrder.size();
        widgetsInOrder.add(widgetView);
        Slot slot = new Slot(widgetView, index);
        widgetSlots.put(widgetView, slot);
        slots.add(slot);
    }

    public void clear() {
        widgetsInOrder.clear();
        widgetsVisible.clear();
        widgetSlots.clear();
        slots.clear();
    }

    public void setWidgetHandler(WidgetManager.WidgetHandler widgetHandler) {
        this.widgetHandler = widgetHandler;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    /**
     * Visibility is recomputed afterwards because which widgets show depends on editMode.
     */
    public void setAllWidgetsAvailableForEdit(boolean avail) {
        editMode = avail;
        for (WidgetView v : widgetsInOrder)
            v.setAvailableForEdit(avail);
        updateVisibleWidgets();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public List<WidgetView> getWidgetsVisible() {
        return widgetsVisible;
    }

    public boolean hasFloatingWidget() {
        return widgetView != null;
    }

    /**
     * Should be called by {@link ViewGroup#onInterceptTouchEvent} to determine whether
     * events should be send to inspect the slot handles of the WidgetViews.
     */
    public boolean shouldInterceptTouchEvent(MotionEvent ev) {
        int a = ev.getAction();
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int numChildren = widgetsContainer.getChildCount();

        // Children are walked from last to first, so the one drawn on top is tested first.
        for (int i = numChildren - 1; i > -1; i--) {

            // Every child of the container must be a WidgetView or this cast throws.
            WidgetView item = (WidgetView) widgetsContainer.getChildAt(i);

            item.getHitRect(hitRect);

            // Narrows the child's bounds to a touchAreaSize square at its top-right corner, e.g.
            // bounds (0,0,300,200) with 96 px give (204,0,300,96).
            hitRect.set(hitRect.right - touchAreaSize, hitRect.top
                    , hitRect.right, hitRect.top + touchAreaSize);

            if (hitRect.contains(x, y)) {
                // Only a DOWN starts a drag; other actions inside the square fall through to the
                // next child.
                if (a == MotionEvent.ACTION_DOWN) {
                    widgetView = item;
                    return true;
                }

            } else {
                // Touches on the settings, delete or toggle views are not intercepted, so those
                // controls keep receiving taps.
                View settings = item.findViewById(R.id.settings);
                if (childViewContains(settings,x,y)) return false;

                View deleteIcon = item.findViewById(R.id.deleteIcon);
                if (childViewContains(deleteIcon,x,y)) return false;

                View handle = item.findViewById(R.id.toggle_button);
                if (childViewContains(handle,x,y)) return false;
            }
        }

        // Any other touch is intercepted.
        return true;
    }

    private boolean childViewContains(View view, int x, int y) {
        if (view != null) {
            view.getHitRect(hitRect);
            // getHitRect is in the parent's coordinates; converting to the container's makes it
            // comparable with the event point.
            widgetsContainer.offsetDescendantRectToMyCoords((View)view.getParent(),hitRect);
            if (hitRect.contains(x,y)) return true;
        }
        return false;
    }

    private void landFloatingWidget(int x, int y) {

        if (widgetView == null) return;

        if (initialFloatingSlot == floatingSlot) {
            cancelFloatingWidget();
            return;
        }

        // Recomputed from floatingSlot so the committed slots match the order the widgets were
        // animated into.
        List<Slot> newOrder = calcNewOrder();
        slots = newOrder;

        // floatingSlot comes from the pre-drop slots, so this passes the sort order of the widget
        // that held the target position.
        widgetHandler.moveWidget(widgetView.getWidgetItem(),floatingSlot.getSortOrder());

        WidgetView wv;

        // Same remove-and-insert as calcNewOrder, keeping widgetsInOrder index-aligned with the
        // new slots.
        widgetsInOrder.add(floatingSlot.index, widgetsInOrder.remove(initialFloatingSlot.index));

        widgetSlots.clear();
        Slot sourceSlot;
        for (int i = 0; i < slots.size(); i++) {
            sourceSlot = slots.get(i);
            wv = widgetsInOrder.get(i);
            sourceSlot.widgetView = wv;
            // Translation is set to the view's visual offset from its slot before the offsets
            // below move its layout there, so nothing jumps; the animation then slides it home.
            // E.g. left 0, translation 150, slot left 200: translation becomes -50, left becomes
            // 200, the view still shows at 150 and glides to 200.
            wv.setTranslationX(wv.getX() - sourceSlot.left);
            wv.setTranslationY(wv.getY() - sourceSlot.top);
            wv.animate().translationX(0).translationY(0).setDuration(100).start();
            wv.offsetLeftAndRight(sourceSlot.left - wv.getLeft());
            wv.offsetTopAndBottom(sourceSlot.top - wv.getTop());
            widgetSlots.put(wv, sourceSlot);
        }

        final WidgetView droppedWidgetView = widgetView;
        // A layout pass is requested once the 100 ms slide is over, letting the parent lay out the
        // new positions.
        droppedWidgetView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (droppedWidgetView != null && droppedWidgetView.getParent() != null)
                    droppedWidgetView.getParent().requestLayout();
            }
        }, 100);

        widgetView = null;

        updateVisibleWidgets();
    }

    public void updateVisibleWidgets() {
        widgetsVisible.clear();
        for (WidgetView v : widgetsInOrder) {

            // In edit mode editability decides visibility; otherwise each widget's isVisible flag
            // does, and GONE widgets are left out of widgetsVisible.
            if (editMode) {
                v.setVisibility(v.isEditable() ? View.VISIBLE : View.GONE);
                if (v.isEditable())
                    widgetsVisible.add(v);

            } else {
                v.setVisibility(v.isVisible() ? View.VISIBLE : View.GONE);
                if (v.isVisible())
                    widgetsVisible.add(v);
            }
        }
    }

    private void cancelFloatingWidget() {

        if (widgetView == null) return;

        // Every widget, the dragged one included, slides back to zero translation.
        for (Slot slot : slots) {
            slot.widgetView.animate().translationX(0).translationY(0).setDuration(100).start();
        }

        widgetView = null;
    }

    private boolean checkFloatingWidgetPosition(int x, int y) {

        if (widgetView == null) return false;

        float dx = x - hookX;
        float dy = y - hookY;

        // The widget follows the finger by translation only; its layout position is untouched
        // until landing.
        widgetView.setTranslationX(dx);
        widgetView.setTranslationY(dy);

        // The drag point is the start slot's center shifted by the finger travel.
        int midX = Math.round(initialFloatingSlot.x + dx);
        int midY = Math.round(initialFloatingSlot.y + dy);

        Slot nearest = findNearestSlot(midX, midY);

        if (nearest == floatingSlot)
            return false;

        SarahLog.d(TAG,"Initial floating slot: " + initialFloatingSlot.index
                + " Floating slot: " + floatingSlot.index
                + " => nearest slot: " + nearest.index);

        floatingSlot = nearest;
        List<Slot> newOrder = calcNewOrder();
        WidgetView widgetView;
        Slot sourceSlot;
        Slot targetSlot;
        // Each widget in the trial order slides from its committed slot's center to its trial
        // center; the dragged widget is skipped because it follows the finger.
        for (int i = 0; i < newOrder.size(); i++) {
            targetSlot = newOrder.get(i);
            sourceSlot = widgetSlots.get(targetSlot.widgetView);
            if (sourceSlot == null || sourceSlot.widgetView == this.widgetView) continue;
            SarahLog.d(TAG,String.format("Animating source slot: %d (%d, %d) => target slot: %d (%d, %d)"
                    ,sourceSlot.index,sourceSlot.x,sourceSlot.y,targetSlot.index,targetSlot.x,targetSlot.y));
            widgetView = sourceSlot.widgetView;

            float offsetX = targetSlot.x - sourceSlot.x;
            float offsetY = targetSlot.y - sourceSlot.y;

            widgetView.animate().translationX(offsetX).translationY(offsetY).setDuration(100)
                    .setInterpolator(new AccelerateDecelerateInterpolator()).start();
        }

        return false;
    }

    private Slot findNearestSlot(int midX, int midY) {

        float minDistance = 0;
        Slot result = null;

        for (Slot slot : slots) {
            // Non-editable widgets cannot be drop targets; on a tie the earlier slot wins because
            // only a strictly smaller distance replaces it.
            if (! slot.widgetView.isEditable()) continue;
            float distance = slot.distanceTo(midX,midY);
            if (result == null || distance < minDistance) {
                result = slot;
                minDistance = distance;
            }
        }

        return result;
    }

    private List<Slot> calcNewOrder() {

        List<WidgetView> widthCalc = new ArrayList<>();
        widthCalc.addAll(widgetsInOrder);

        // The dragged widget is taken out and put at the index of the target slot, in either drag
        // direction, matching the move done in landFloatingWidget.
        if (floatingSlot.widgetView != initialFloatingSlot.widgetView) {
            if (widthCalc.remove(initialFloatingSlot.widgetView)) {
                widthCalc.add(floatingSlot.index, initialFloatingSlot.widgetView);
            }
        }

        // Flow layout: widgets fill a row left to right with margin gaps until their columns would
        // exceed columnCount, then wrap below the row's tallest widget. E.g. columnCount 2, margin
        // 8, A 100x50 and B 100x80 one column each, C 208x60 two columns: A center (50,33), B left
        // 108 center (158,48), C wraps to top 96 with center (104,126).
        int l = 0;
        int t = margin;
        int maxH = 0;
        int numCols = 0;
        List<Slot> slots = new ArrayList<>();

        for (int i = 0; i < widthCalc.size(); i++) {
            WidgetView widgetView = widthCalc.get(i);

            int wMeasured = widgetView.getMeasuredWidth();
            int hMeasured = widgetView.getMeasuredHeight();
            int cols = widgetView.getColumnCount();

            // Non-editable widgets take no width, height or columns, so they collapse to a point
            // at the current position.
            if (!widgetView.isEditable()) {
                wMeasured = 0;
                hMeasured = 0;
                cols = 0;
            }

            int nCols = numCols + cols;

            if (nCols > columnCount) {
                t += margin + maxH;
                l = 0;
                numCols = 0;
                maxH = 0;
            }

            if (hMeasured > maxH) maxH = hMeasured;

            Slot slot = new Slot(widgetView, i);
            slot.setLeft(l);
            slot.setTop(t);
            slot.setX(wMeasured / 2 + l);
            slot.setY(hMeasured / 2 + t);
            slots.add(slot);

            // No gap follows a zero-width widget, so collapsed widgets add no spacing.
            int hMargin = wMeasured > 0 ? margin : 0;

            l += wMeasured + hMargin;

            numCols += cols;
        }

        return slots;

    }

    /**
     * Position of one widget in a layout: left and top are its top-left corner, x and y its
     * center, index its place in the order.
     */
    public static class Slot {
        int left,top,x,y;
        WidgetView widgetView;
        int index;

        public Slot(WidgetView widgetView, int index) {
            this.widgetView = widgetView;
            this.index = index;
        }

        /**
         * Straight-line distance from the center, e.g. a point 3 and 4 pixels away gives 5.
         */
        public float distanceTo(int midX, int midY) {
            float dx = midX - x;
            float dy = midY - y;
            return (float)Math.sqrt(dx * dx + dy * dy);
        }

        public int getSortOrder() {
            return widgetView.getWidgetItem().getSortOrder();
        }

        public void setLeft(int l) {
            this.left = l;
        }

        public void setTop(int t) {
            this.top = t;
        }

        public void setX(int x) {
            this.x = x;
        }

        public void setY(int y) {
            this.y = y;
        }
    }


    /**
     * Tag for the debug logs written while dragging.
     */
    private static final String TAG = "WidgetViewDragger";

}
