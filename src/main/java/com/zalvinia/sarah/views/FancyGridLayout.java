/*
 * Arranges scene buttons in a grid whose column count comes from UI.getScenesColumnCount, and
 * hands touches to a SceneListButtonDragger while it reports edit mode. The dragger supplies the
 * ordered list of visible buttons and one slot per button. onMeasure wraps that list into rows by
 * width, and onLayout places it row by row and writes each cell's position into the button's slot.
 * Buttons come in through createButtonForScene or reuseButtonForScene, each registering a slot
 * before the view is added. Deleting a button calls the scene activator, so setSceneActivator has
 * to run before any button can report a deletion.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.utils.SceneListButtonDragger;
import com.zalvinia.sarah.utils.SceneManager;
import com.zalvinia.sarah.utils.UI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FancyGridLayout extends RelativeLayout implements SceneListButton.DeletionListener {

    private List<SceneListButton> buttonsInSceneOrder = new ArrayList<>();
    private List<SceneListButton> buttonsVisible = new ArrayList<>();
    private List<SceneListButtonDragger.Slot> slots = new ArrayList<>();
    private Map<SceneListButton,SceneListButtonDragger.Slot> buttonSlots = new HashMap<>();
    /**
     * Source of the visible-button list, the per-button slots and the edit-mode flag that
     * measuring, layout and touch handling all read.
     */
    private SceneListButtonDragger buttonDragger = new SceneListButtonDragger(this, false);

    /**
     * Reused by childAtTouchIsScrollable so each hit test fills one Rect instead of allocating a
     * new one.
     */
    private Rect hitRect = new Rect();

    private boolean isEditMode;
    /**
     * Both spacings are zero, so cells sit edge to edge; they still appear in the width, wrap and
     * position arithmetic below.
     */
    private final int horizontalSpacing = 0;
    private final int verticalSpacing = 0;
    private SceneManager.SceneActivator sceneActivator;

    public FancyGridLayout(Context context, AttributeSet att) {
        super(context, att);
        init();
    }

    public void setSceneActivator(SceneManager.SceneActivator sceneActivator) {
        // Kept here for onDelete and for new buttons, and also passed to the dragger so both use
        // the same activator.
        this.sceneActivator = sceneActivator;
        buttonDragger.setSceneActivator(sceneActivator);
    }

    public void setAllButtonsAvailableForDeletion(boolean avail) {
        buttonDragger.setAllButtonsAvailableforDeletion(avail);
    }

    private void init() {

    }

    @Override
    public void onDelete(SceneListButton button) {
        // Throws a NullPointerException if no activator has been set yet.
        sceneActivator.deleteScene(button.getScene());
    }

    @Override
    public void onCollapse(SceneListButton button) {

    }

    /**
     * Returns true while a drag is running, or when the point falls on a child whose back side is
     * showing. x and y must be in this layout's coordinates, because getHitRect reports child
     * bounds relative to the parent. Every child is cast to SceneListButton, so a child of any
     * other type makes this throw.
     */
    public boolean childAtTouchIsScrollable(int x, int y) {
        if (buttonDragger.isDragging()) {
            return true;
        }

        final int childCount = getChildCount();
        // Walks from the last child to the first, the order in which later children are drawn on
        // top.
        for (int n = childCount - 1; n > -1; n--) {
            SceneListButton child = (SceneListButton) getChildAt(n);

            child.getHitRect(hitRect);
            if (child.isBackVisible() && hitRect.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Outside edit mode touches always pass through to the buttons; in edit mode the dragger
        // decides whether to take the gesture from them.
        return !buttonDragger.isEditMode() ? false : buttonDragger.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In edit mode the dragger gets the event first, and the default handling runs only when
        // the dragger does not consume it.
        return !buttonDragger.isEditMode() ? super.onTouchEvent(event) : (buttonDragger.handleTouchEvent(event)
                ? true
                : super.onTouchEvent(event));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int columnCount = UI.getScenesColumnCount(getContext());
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // The available content size is the spec size minus the padding on that axis.
        final int maxInternalWidth = MeasureSpec.getSize(widthMeasureSpec) - getHorizontalPadding();
        final int maxInternalHeight = MeasureSpec.getSize(heightMeasureSpec) - getVerticalPadding();
        // Calculate the view size and handle exactly, at_most, and unspecified.
        List<RowMeasurement> rows = new ArrayList<>();

        RowMeasurement currentRow = new RowMeasurement(maxInternalWidth, widthMode); // Initialize the first row
        rows.add(currentRow);

        // Floating buttons take no cell here, matching onLayout, which skips them as well.
        for (final SceneListButton child : buttonDragger.getButtonsVisible()) {
            if(child.isFloating()) continue;

            final ViewGroup.LayoutParams childLayoutParams = child.getLayoutParams();

            // Each column gets an equal share of the available width; the height uses the same share.
            final int childWidthSpec = createChildMeasureSpec(childLayoutParams.width, (maxInternalWidth - ((columnCount - 1) * horizontalSpacing)) / columnCount, widthMode);
            // Worked example: 1000 px of content width and three columns give (1000 - 2 * 0) / 3 =
            // 333, so a MATCH_PARENT button measures 333 by 333.
            final int childHeightSpec = createChildMeasureSpec(childLayoutParams.height, (maxInternalWidth - ((columnCount - 1) * horizontalSpacing)) / columnCount, heightMode);

            child.measure(childWidthSpec, childHeightSpec);
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();

            // A row wraps when the next child would push its width past the limit. For example,
            // 666 + 333 = 999 fits in 1000, but a fourth child would reach 1332 and starts a new
            // row. Under UNSPECIFIED nothing ever wraps.
            if(currentRow.wouldExceedMax(childWidth)) { //Do we need a new row?
                currentRow = new RowMeasurement(maxInternalWidth, widthMode);
                rows.add(currentRow);
            }

            currentRow.addChildDimensions(childWidth, childHeight);
        }
        //Find the maximum width and sum row heights to find size of layout.
        int maxColumnWidth = 0;
        int totalHeight = 0;
        for(int i = 0; i < rows.size(); i++) {
            RowMeasurement row = rows.get(i);
            totalHeight += row.getHeight();
            // Spacing is added only between rows, not after the last one.
            if(i < rows.size() - 1) {
                totalHeight += verticalSpacing;
            }

            maxColumnWidth = Math.max(maxColumnWidth, row.getWidth());
        }

        // For AT_MOST and UNSPECIFIED the reported size is the content plus padding rather than
        // the spec size.
        setMeasuredDimension(widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec) : getHorizontalPadding() + maxColumnWidth,
                heightMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : getVerticalPadding() + totalHeight);
    }

    /**
     * Turns a child's layout parameter into a measure spec bounded by max. MATCH_PARENT gives
     * exactly max, WRAP_CONTENT gives at most max, and a fixed size is used exactly even when it
     * is larger than max.
     */
    private int createChildMeasureSpec(int childLayoutParam, int max, int parentMode) {
        //noinspection ResourceType
        int childWidthMode = MeasureSpec.AT_MOST;
        int childWidth = max;
        if (childLayoutParam == LayoutParams.MATCH_PARENT) {
            childWidth = max;
            childWidthMode = MeasureSpec.EXACTLY;
        } else if (childLayoutParam == LayoutParams.WRAP_CONTENT) {
            childWidth = max;
            // An unbounded parent stays unbounded for wrap-content children, so they can take
            // their natural size.
            childWidthMode = parentMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED :  MeasureSpec.AT_MOST;
        } else {
            childWidth = childLayoutParam;
            childWidthMode = MeasureSpec.EXACTLY;
        }
        return MeasureSpec.makeMeasureSpec(childWidth, childWidthMode);
    }

    /**
     * Places children row-major and starts a new row after columnCount children, not by width. It
     * uses the sizes measured in onMeasure, so it depends on a prior measure pass over the same
     * list.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int columnCount = UI.getScenesColumnCount(getContext());
        int currentXPosition = getPaddingLeft();
        int currentYPosition = getPaddingTop();
        // Holds the tallest child height seen in the current row, which becomes the row's height
        // when the next row starts.
        int maxYPosition = 0;
        int currentColumn = 0;
        for(SceneListButton child : buttonDragger.getButtonsVisible()) {
            if(child.isFloating()) continue; //Skip animating items

            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();
            if(currentColumn + 1 > columnCount) { //Next row
                currentXPosition = getPaddingLeft(); //Back to the left edge
                currentYPosition += maxYPosition + verticalSpacing; //Move to the next row
                currentColumn = 0; //Reset column to 0
                maxYPosition = 0;
            }

            if (childHeight>maxYPosition) { //Taller than current max height
                maxYPosition = childHeight;
            }

            // Relies on the slot registered when the button was added. The slot records the cell's
            // top-left corner and its centre; for example, left 333 and width 333 give a centre x
            // of 333 + 166 = 499.
            SceneListButtonDragger.Slot slot = buttonDragger.getSlot(child);
            slot.setLeft(currentXPosition);
            slot.setTop(currentYPosition);
            slot.setX(currentXPosition + childWidth / 2);
            slot.setY(currentYPosition + childHeight / 2);

            child.layout(currentXPosition, currentYPosition, currentXPosition + childWidth, currentYPosition + childHeight);

            currentXPosition += childWidth + horizontalSpacing; //We want the item to shift right and add padding
            currentColumn++; //We moved right so this is now onto the next column
        }
    }


    /**
     * Accumulates one row's total width and its tallest child during onMeasure, with maxWidth and
     * widthMode taken from the parent spec.
     */
    private final class RowMeasurement {
        private final int maxWidth;
        private final int widthMode;
        private int height;
        private int width;

        public RowMeasurement(int maxWidth, int widthMode) {
            this.maxWidth = maxWidth;
            this.widthMode = widthMode;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }


        //Whether adding a child of this width would overflow the row
        public boolean wouldExceedMax(int widthToAdd) {
            return widthMode != MeasureSpec.UNSPECIFIED && getNewWidth(widthToAdd) > maxWidth;
        }

        public void addChildDimensions(int addWidth, int height) {
            this.width = getNewWidth(addWidth);
            this.height = Math.max(this.height, height);
        }

        private int getNewWidth(int widthToAdd) {
            // The first child in a row adds no spacing, so widths go 333, then 333 + 333 + 0 =
            // 666.
            return width == 0 ? widthToAdd : widthToAdd + width + horizontalSpacing;
        }
    }

    protected int getVerticalPadding() {
        return getPaddingTop() + getPaddingBottom();
    }

    protected int getHorizontalPadding() {
        return getPaddingLeft() + getPaddingRight();
    }

    public void createButtonForScene(Action scene, SceneListButton.MODE mode) {
        SceneListButton sceneButton = SceneListButton.createForScene(scene, mode, sceneActivator, getContext());
        // This layout becomes the button's deletion listener, so deletions reach onDelete. The
        // slot is created before addView so the button already has one when measuring and layout
        // look it up.
        sceneButton.setDeletionListener(this);
        buttonDragger.createSlot(sceneButton);
        addView(sceneButton);
    }

    public void reuseButtonForScene(Action scene, SceneListButton.MODE mode, SceneListButton sceneButton) {
        // The button returned by reuseForScene is the one registered and added, which need not be
        // the one passed in.
        sceneButton = SceneListButton.reuseForScene(sceneButton, scene, mode, sceneActivator, getContext());
        sceneButton.setDeletionListener(this);
        buttonDragger.createSlot(sceneButton);
        addView(sceneButton);
    }

    public void clear() {
        // Resets the dragger as well as removing every child view.
        buttonDragger.clear();
        removeAllViews();
    }

    public void updateVisibleButtons() {
        // Delegates to the dragger, whose getButtonsVisible list drives onMeasure and onLayout.
        buttonDragger.updateVisibleButtons();
    }

}
