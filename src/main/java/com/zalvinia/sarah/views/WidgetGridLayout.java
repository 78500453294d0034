/*
 * Custom ViewGroup that lays dashboard widgets out in rows of square cells and hands edit-mode
 * dragging to a WidgetViewDragger. The dragger holds the order and the visible set. onMeasure and
 * onLayout both walk dragger.getWidgetsVisible() with the same row-wrapping rule, and onLayout
 * writes each widget's position and centre back into its dragger Slot. Widgets enter through
 * createWidget(), and changes to edit mode or visibility request a new layout so the slots are
 * refreshed.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.zalvinia.sarah.data.Widget;
import com.zalvinia.sarah.data.WidgetItem;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.WidgetManager;
import com.zalvinia.sarah.utils.WidgetViewDragger;

/**
 * Dashboard grid of WidgetViews. Widgets fill rows of square cells (UI.getDashboardColumnCount
 * columns, a wide widget takes getColumnCount() cells, a full-width one the whole row, a widget
 * with a fixed height keeps it). In edit mode a WidgetViewDragger moves widgets by their top right
 * corner; the layout here places them the way the dragger computes its slots.
 */
public class WidgetGridLayout extends ViewGroup {

    private final WidgetViewDragger dragger;
    /**
     * 8 dp in pixels. It is the gap between cells and between rows, and also the space above the
     * first row and below the last; the dragger gets the same value.
     */
    private final int margin;
    private FragmentManager fragmentManager;
    private WidgetManager.WidgetHandler widgetHandler;

    public WidgetGridLayout(Context context) {
        this(context, null);
    }

    public WidgetGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        dragger = new WidgetViewDragger(this);
        dragger.setMargin(margin);
    }

    /**
     * Fragment manager the widgets host their pages in (home status widget).
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setWidgetHandler(WidgetManager.WidgetHandler widgetHandler) {
        this.widgetHandler = widgetHandler;
        dragger.setWidgetHandler(widgetHandler);
    }

    public void clear() {
        // Clears the dragger's slots along with the views, so the two stay in step.
        dragger.clear();
        removeAllViews();
    }

    /**
     * Adds a widget at the end; call updateVisibleWidgets after a batch.
     */
    public void createWidget(Widget widget, WidgetItem widgetItem) {
        WidgetView widgetView = new WidgetView(getContext(), widget, widgetItem, fragmentManager, widgetHandler);
        // Registers the view with the dragger. Measure and layout only handle the views the
        // dragger lists, so a view added through addView alone would never be placed.
        dragger.createSlot(widgetView);
        addView(widgetView);
    }

    public void setAllWidgetsAvailableForEdit(boolean available) {
        dragger.setAllWidgetsAvailableForEdit(available);
        requestLayout();
    }

    public void updateVisibleWidgets() {
        dragger.updateVisibleWidgets();
        requestLayout();
    }

    private int getColumns() {
        return UI.getDashboardColumnCount(getContext());
    }

    private int getCellSize(int width) {
        int columns = getColumns();
        // Cell side is the width minus the gaps between columns, split evenly: 1000 px, 4 columns
        // and an 8 px margin give (1000-24)/4 = 244. There is no margin at the left and right
        // edges.
        return Math.max(0, (width - (columns - 1) * margin) / columns);
    }

    private int columnsOf(WidgetView widgetView) {
        // Caps a widget's span at the column count, so a wide widget never overflows a narrow
        // grid.
        return widgetView.isFullWidth() ? getColumns() : Math.min(widgetView.getColumnCount(), getColumns());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cell = getCellSize(width);
        int columns = getColumns();

        int top = margin;
        int rowHeight = 0;
        int usedColumns = 0;
        for (WidgetView child : dragger.getWidgetsVisible()) {
            if (child.getVisibility() == GONE) {
                continue;
            }
            int cols = columnsOf(child);
            // A span covers the gaps between its cells: 2 cells give 2*244+8 = 496.
            int w = cols * cell + (cols - 1) * margin;
            // Height is one cell unless the widget has a fixed height, so a row can be taller than
            // a cell.
            int h = child.fixedHeight() > 0 ? child.fixedHeight() : cell;
            child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            // Wraps to a new row when the widget does not fit in the columns left. Each row is as
            // tall as its tallest widget.
            if (usedColumns + cols > columns) {
                top += rowHeight + margin;
                rowHeight = 0;
                usedColumns = 0;
            }
            rowHeight = Math.max(rowHeight, h);
            usedColumns += cols;
        }
        // Top margin, plus the rows and the gaps between them, plus a bottom margin. An empty grid
        // measures 2*margin.
        int height = top + rowHeight + margin;
        // resolveSize applies the parent's EXACTLY or AT_MOST limit to the content height.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int columns = getColumns();
        int left = 0;
        int top = margin;
        int rowHeight = 0;
        int usedColumns = 0;
        // Keeps the dragger's column count matched to the current configuration while its slots
        // are rewritten.
        dragger.setColumnCount(columns);
        for (WidgetView child : dragger.getWidgetsVisible()) {
            if (child.getVisibility() == GONE) {
                continue;
            }
            int cols = columnsOf(child);
            // Uses the sizes from onMeasure. The wrap rule below must stay identical to the one
            // there, or the rows would not match the measured height.
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (usedColumns + cols > columns) {
                top += rowHeight + margin;
                left = 0;
                rowHeight = 0;
                usedColumns = 0;
            }
            WidgetViewDragger.Slot slot = dragger.getSlot(child);
            if (slot != null) {
                slot.setLeft(left);
                slot.setTop(top);
                // Slot centre: a 244 px widget at left 252 gets x = 252+122 = 374.
                slot.setX(left + w / 2);
                slot.setY(top + h / 2);
            }
            child.layout(left, top, left + w, top + h);
            // The next widget starts one gap after this one; left goes back to 0 on a new row.
            left += w + margin;
            rowHeight = Math.max(rowHeight, h);
            usedColumns += cols;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Outside edit mode the widgets get their taps.
        return dragger.isEditMode() && dragger.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragger.isEditMode() && dragger.isDragging()) {
            // Keeps a scrolling parent from taking the drag.
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // The dragger's result becomes this view's answer, so the dragger decides whether
            // further events of the gesture arrive.
            return dragger.handleTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
