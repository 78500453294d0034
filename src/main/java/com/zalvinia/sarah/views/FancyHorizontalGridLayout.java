/*
 * Lays out favourite tiles in columns of ROW_COUNT tiles, filling each column top to bottom before
 * moving right. A TileDragger handles touches while it reports edit mode. The dragger supplies the
 * visible tiles and a slot per tile; onMeasure sizes the grid from those tiles, and onLayout
 * positions them and records each cell in the tile's slot. Before the dragger sees a touch,
 * onTouchEvent works out this layout's offset inside an enclosing DynamicStickyListHeadersListView
 * and reads the scroll of an enclosing HorizontalScrollView.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.zalvinia.sarah.data.Favorite;
import com.zalvinia.sarah.utils.TileDragger;

public class FancyHorizontalGridLayout extends RelativeLayout implements Tile.DeletionListener {

    public static int DEVICES_TAG = 4;
    /**
     * Number of tiles stacked in each column before the next column begins.
     */
    private static final int ROW_COUNT = 2;
    private int horizontalSpacing = 0;
    private int verticalSpacing = 0;
    private Tile.TileActivator tileActivator;
    private TileDragger tileDragger;

    public FancyHorizontalGridLayout(Context context, AttributeSet att) {
        super(context, att);
        // Created in the constructor because setTileActivator and every measure, layout and touch
        // path below depend on it.
        tileDragger = new TileDragger(this, false);
        init();
    }

    public void setTileActivator(Tile.TileActivator tileActivator) {
        this.tileActivator = tileActivator;
        tileDragger.setTileActivator(tileActivator);
    }

    public void setAllTilesAvailableForDeletion(boolean avail) {
        tileDragger.setAllTilesAvailableForDeletion(avail);
    }

    private void init() {

        horizontalSpacing = 0;
        verticalSpacing = 0;
    }

    @Override
    public void onDelete(Tile tile) {
        // Throws a NullPointerException if setTileActivator has not been called.
        tileActivator.deleteTile(tile);
    }

    /**
     * Only an active drag counts; the coordinates are not consulted.
     */
    public boolean childAtTouchIsScrollable(int x, int y) {
        if (tileDragger.isDragging()) {
            return true;
        }

        return false;
    }

    public boolean hasFloatingTile() {
        return tileDragger.hasFloatingTile();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Outside edit mode touches always reach the tiles.
        if(!tileDragger.isEditMode()) return false;

        return tileDragger.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!tileDragger.isEditMode()) return super.onTouchEvent(event);

        int leftOffset = 0;
        int topOffset = 0;

        // Climbs the ancestors to the nearest DynamicStickyListHeadersListView and measures how
        // far this layout sits from it on screen. For example, a list at (0, 200) and this layout
        // at (16, 350) give offsets of 16 and 150; with no such ancestor both stay 0.
        ViewParent candidateDynamicStickyParent = getParent();
        while(candidateDynamicStickyParent != null) {
            if(candidateDynamicStickyParent instanceof DynamicStickyListHeadersListView) {
                DynamicStickyListHeadersListView list = (DynamicStickyListHeadersListView)candidateDynamicStickyParent;

                int[] listLocation = new int[2];
                int[] myLocation = new int[2];
                list.getLocationOnScreen(listLocation);
                this.getLocationOnScreen(myLocation);

                leftOffset = myLocation[0] - listLocation[0];
                topOffset = myLocation[1] - listLocation[1];
                break;
            } else {
                candidateDynamicStickyParent = candidateDynamicStickyParent.getParent();
            }
        }

        HorizontalScrollView horizontalScrollView = findHorizontalScrollView();

        // Without a HorizontalScrollView ancestor the dragger never sees the event. Otherwise it
        // gets the negated left offset and the scroll view's vertical scroll minus the top offset.
        if (horizontalScrollView != null && tileDragger.handleTouchEvent(event, -leftOffset, horizontalScrollView.getScrollY() - topOffset)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns the nearest HorizontalScrollView ancestor, or null when there is none.
     */
    private HorizontalScrollView findHorizontalScrollView() {
        ViewParent parent = getParent();
        while(parent != null) {
            if(parent instanceof HorizontalScrollView) {
                return (HorizontalScrollView)parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Calculate the view size and handle exactly, at_most, and unspecified.
        int totalWidth = 0;
        int totalHeight = 0;
        int currentWidth = 0;

        int buttonsInRow = 0;

        for (final Tile child : tileDragger.getTilesVisible()) {
            final ViewGroup.LayoutParams childLayoutParams = child.getLayoutParams();
            // The layout-param width and height serve directly as the AT_MOST bounds.
            final int widthSpec = MeasureSpec.makeMeasureSpec(childLayoutParams.width, MeasureSpec.AT_MOST);
            final int heightSpec = MeasureSpec.makeMeasureSpec(childLayoutParams.height, MeasureSpec.AT_MOST);

            child.measure(widthSpec, heightSpec);

            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();

            // Despite its name, currentWidth accumulates the heights of the tiles in the current
            // column, and the largest column total becomes totalHeight.
            currentWidth += childHeight+verticalSpacing;

            // Only the first tile of each column adds to the width, so a column is as wide as its
            // top tile.
            if(buttonsInRow == 0) {
                totalWidth += horizontalSpacing + childWidth;
            }

            if(totalHeight < currentWidth) {
                totalHeight = currentWidth;
            }

            buttonsInRow++;

            // Worked example with zero padding and three 100 by 80 tiles: the first column adds
            // 100 to the width and reaches a height of 160. The third tile opens a second column
            // and adds another 100, giving 200 by 160.
            if(buttonsInRow >= ROW_COUNT) {
                buttonsInRow = 0;
                currentWidth = getVerticalPadding();
            }
        }

        int width = widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec) : getHorizontalPadding() + totalWidth;
        int height = heightMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : getVerticalPadding() + totalHeight;
        setMeasuredDimension(width, height);
    }

    /**
     * Column-major placement: with 100 by 80 tiles and no padding, the positions are (0,0),
     * (0,80), (100,0) and (100,80).
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int currentXPosition = getPaddingLeft();
        int currentYPosition = getPaddingTop();
        int currentRow = 0;
        for(Tile child : tileDragger.getTilesVisible()) {
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();

            TileDragger.Slot slot = tileDragger.getSlot(child);
            slot.setLeft(currentXPosition);
            slot.setTop(currentYPosition);
            slot.setX(currentXPosition + childWidth / 2);
            slot.setY(currentYPosition + childHeight / 2);

            child.layout(currentXPosition, currentYPosition, currentXPosition + childWidth, currentYPosition + childHeight);

            currentRow = (currentRow + 1) % ROW_COUNT;

            if(currentRow == 0) {
                // The step to the right uses the width of the column's last tile, and the next
                // column starts again at the top padding.
                currentXPosition += childWidth + horizontalSpacing;
                currentYPosition = getPaddingTop();
            } else {
                currentYPosition += childHeight + verticalSpacing;
            }

        }
    }

    protected int getVerticalPadding() {
        return getPaddingTop() + getPaddingBottom();
    }

    protected int getHorizontalPadding() {
        return getPaddingLeft() + getPaddingRight();
    }

    public void createTileForFavorite(Favorite favorite) {
        DeviceTile tile = DeviceTile.createForFavorite(getContext(), favorite, tileActivator, this);
        // The slot exists before addView, so layout can find it for the new tile.
        tileDragger.createSlot(tile);
        addView(tile);

    }

    public void clear() {
        // Resets the dragger as well as removing every child view.
        tileDragger.clear();
        removeAllViews();
    }
}
