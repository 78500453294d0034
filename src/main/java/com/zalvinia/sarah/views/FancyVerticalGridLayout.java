/*
 * Arranges scene buttons followed by device tiles in one two-column grid, with each kind kept by
 * its own dragger: a SceneListButtonDragger for buttons and a TileDragger for tiles. onMeasure and
 * onLayout walk the buttons first and then the tiles with shared counters, so the first tile
 * continues the row the last button left. Touch interception and handling follow only the tile
 * dragger's edit mode. The button dragger supplies the button list, its slots and the drag check
 * in childAtTouchIsScrollable. Before a touch reaches the tile dragger, it is offset by this
 * layout's position inside an enclosing DynamicStickyListHeadersListView and by an enclosing
 * VerticalScrollView's scroll.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.utils.SceneListButtonDragger;
import com.zalvinia.sarah.utils.SceneManager;
import com.zalvinia.sarah.utils.TileDragger;

public class FancyVerticalGridLayout extends RelativeLayout implements Tile.DeletionListener, SceneListButton.DeletionListener {

    /**
     * Both spacings are zero, so cells sit edge to edge; they remain in the size and position
     * sums.
     */
    private final int horizontalSpacing = 0;
    private final int verticalSpacing = 0;
    private SceneManager.SceneActivator sceneActivator;
    private Tile.TileActivator tileActivator;

    /**
     * One dragger per child kind; each holds its own visible list and slots, and clear resets
     * both.
     */
    private SceneListButtonDragger buttonDragger = new SceneListButtonDragger(this, false);
    private TileDragger tileDragger = new TileDragger(this, false);
    /**
     * Children per row, shared by buttons and tiles.
     */
    private static final int COLUMN_COUNT = 2;

    public FancyVerticalGridLayout(Context context, AttributeSet att) {
        super(context, att);
        init();
    }

    public void setSceneActivator(SceneManager.SceneActivator sceneActivator) {
        // Also passed to the button dragger. onDelete for buttons and every new button read this
        // field, so it must be set first.
        this.sceneActivator = sceneActivator;
        buttonDragger.setSceneActivator(sceneActivator);
    }

    public void setAllButtonsAvailableForDeletion(boolean avail) {
        buttonDragger.setAllButtonsAvailableforDeletion(avail);
    }

    public void setTileActivator(Tile.TileActivator tileActivator) {
        // Also passed to the tile dragger. onDelete for tiles and createTileForDevice read this
        // field.
        this.tileActivator = tileActivator;
        tileDragger.setTileActivator(tileActivator);
    }

    public void setAllTilesAvailableForDeletion(boolean avail) {
        tileDragger.setAllTilesAvailableForDeletion(avail);
    }

    private void init() {
    }

    @Override
    public void onDelete(Tile tile) {
        // Throws a NullPointerException if setTileActivator has not been called.
        tileActivator.deleteTile(tile);
    }

    /**
     * True while either dragger is mid-drag; the coordinates are not consulted.
     */
    public boolean childAtTouchIsScrollable(int x, int y) {
        if (tileDragger.isDragging() || buttonDragger.isDragging()) {
            return true;
        }
        return false;
    }

    /**
     * Reports floating tiles only, not floating scene buttons.
     */
    public boolean hasFloatingTile() {
        return tileDragger.hasFloatingTile();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only the tile dragger's edit mode and decision apply, so the button dragger never
        // intercepts here.
        return !tileDragger.isEditMode() ? false : tileDragger.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!tileDragger.isEditMode()) {
            return super.onTouchEvent(event);
        }

        int leftOffset = 0;
        int topOffset = 0;

        // Finds the nearest DynamicStickyListHeadersListView ancestor and takes this layout's
        // on-screen position minus the list's. For example, (16, 350) minus (0, 200) gives offsets
        // of 16 and 150; without such an ancestor both stay 0.
        ViewParent candidateDynamicStickyParent = getParent();
        while (candidateDynamicStickyParent != null) {
            if (candidateDynamicStickyParent instanceof DynamicStickyListHeadersListView) {
                DynamicStickyListHeadersListView list = (DynamicStickyListHeadersListView) candidateDynamicStickyParent;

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

        VerticalScrollView verticalScrollView = findVerticalScrollView();

        // Without a VerticalScrollView ancestor the dragger never sees the event. With one
        // scrolled by 300 and offsets of 16 and 150, the dragger receives -16 horizontally and 150
        // vertically.
        if (verticalScrollView != null && tileDragger.handleTouchEvent(event, -leftOffset, verticalScrollView.getScrollY() - topOffset)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns the nearest VerticalScrollView ancestor, or null when there is none.
     */
    public VerticalScrollView findVerticalScrollView() {
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof VerticalScrollView) {
                return (VerticalScrollView) parent;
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
        int totalHeight = 0;
        int totalWidth = 0;
        int currentWidth = 0;
        int buttonsInRow = 0;

        for (final SceneListButton child : buttonDragger.getButtonsVisible()) {
            final ViewGroup.LayoutParams childLayoutParams = child.getLayoutParams();
            // Each child is measured with its layout-param width and height as the AT_MOST bounds.
            final int widthSpec = MeasureSpec.makeMeasureSpec(childLayoutParams.width, MeasureSpec.AT_MOST);
            final int heightSpec = MeasureSpec.makeMeasureSpec(childLayoutParams.height, MeasureSpec.AT_MOST);

            child.measure(widthSpec, heightSpec);
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();

            // currentWidth sums widths across the current row, and the widest row becomes
            // totalWidth. Only the first child of each row adds its height to totalHeight.
            currentWidth += childWidth + horizontalSpacing;

            if (buttonsInRow == 0) {
                totalHeight += verticalSpacing + childHeight;
            }

            if (totalWidth < currentWidth) {
                totalWidth = currentWidth;
            }

            buttonsInRow++;

            if (buttonsInRow >= COLUMN_COUNT) {
                buttonsInRow = 0;
                // A full row restarts the running width at the horizontal padding.
                currentWidth = getHorizontalPadding();
            }
        }

        // buttonsInRow and currentWidth carry over from the button loop. For example, after three
        // buttons buttonsInRow is 1, so the first tile fills the second cell of that row and adds
        // no height.
        for (final Tile child : tileDragger.getTilesVisible()) {
            final ViewGroup.LayoutParams childLayoutParams = child.getLayoutParams();
            final int widthSpec = MeasureSpec.makeMeasureSpec(childLayoutParams.width, MeasureSpec.AT_MOST);
            final int heightSpec = MeasureSpec.makeMeasureSpec(childLayoutParams.height, MeasureSpec.AT_MOST);

            child.measure(widthSpec, heightSpec);
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();

            currentWidth += childWidth + horizontalSpacing;

            if (buttonsInRow == 0) {
                totalHeight += verticalSpacing + childHeight;
            }

            if (totalWidth < currentWidth) {
                totalWidth = currentWidth;
            }

            buttonsInRow++;

            if (buttonsInRow >= COLUMN_COUNT) {
                buttonsInRow = 0;
                currentWidth = getHorizontalPadding();
            }
        }

        // The spec size is used when EXACTLY; otherwise the size is the content plus padding.
        int width = widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec) : getHorizontalPadding() + totalWidth;
        int height = heightMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : getVerticalPadding() + totalHeight;
        setMeasuredDimension(width, height);
    }

    /**
     * Row-major placement with a column index that carries over from buttons to tiles. Three 100
     * by 100 buttons with no padding land at (0,0), (100,0) and (0,100), and the first tile
     * follows at (100,100).
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int currentXPosition = getPaddingLeft();
        int currentYPosition = getPaddingTop();
        int currentColumn = 0;

        for (SceneListButton child : buttonDragger.getButtonsVisible()) {
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();

            SceneListButtonDragger.Slot slot = buttonDragger.getSlot(child);
            slot.setLeft(currentXPosition);
            slot.setTop(currentYPosition);
            slot.setX(currentXPosition + childWidth / 2);
            slot.setY(currentYPosition + childHeight / 2);

            child.layout(currentXPosition, currentYPosition, currentXPosition + childWidth, currentYPosition + childHeight);

            currentColumn = (currentColumn + 1) % COLUMN_COUNT;

            if (currentColumn == 0) {
                currentXPosition = getPaddingLeft();
                // The step down to the next row is the height of the row's last child, and x
                // returns to the left padding.
                currentYPosition += childHeight + verticalSpacing;
            } else {
                currentXPosition += childWidth + horizontalSpacing;
            }
        }

        for (Tile child : tileDragger.getTilesVisible()) {
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();

            TileDragger.Slot slot = tileDragger.getSlot(child);
            slot.setLeft(currentXPosition);
            slot.setTop(currentYPosition);
            slot.setX(currentXPosition + childWidth / 2);
            slot.setY(currentYPosition + childHeight / 2);

            child.layout(currentXPosition, currentYPosition, currentXPosition + childWidth, currentYPosition + childHeight);

            currentColumn = (currentColumn + 1) % COLUMN_COUNT;

            if (currentColumn == 0) {
                currentXPosition = getPaddingLeft();
                currentYPosition += childHeight + verticalSpacing;
            } else {
                currentXPosition += childWidth + horizontalSpacing;
            }
        }
    }

    protected int getVerticalPadding() {
        return getPaddingTop() + getPaddingBottom();
    }

    protected int getHorizontalPadding() {
        return getPaddingLeft() + getPaddingRight();
    }

    public void createTileForDevice(Device device) {
        DeviceTile tile = DeviceTile.createForDevice(getContext(), device, tileActivator, this);
        // The slot is registered before addView so layout can find it. The tile is placed after
        // all scene buttons because onLayout walks tiles second.
        tileDragger.createSlot(tile);
        addView(tile);


    }

    public void createButtonForScene(Action scene, SceneListButton.MODE mode) {
        SceneListButton sceneButton = SceneListButton.createForScene(scene, mode, sceneActivator, getContext());
        // This layout becomes the button's deletion listener, and the slot is registered before
        // addView so layout can find it.
        sceneButton.setDeletionListener(this);
        buttonDragger.createSlot(sceneButton);
        addView(sceneButton);
    }

    public void reuseButtonForScene(Action scene, SceneListButton.MODE mode, SceneListButton sceneButton) {
        // The button returned by reuseForScene is the one registered and added.
        sceneButton = SceneListButton.reuseForScene(sceneButton, scene, mode, sceneActivator, getContext());
        sceneButton.setDeletionListener(this);
        buttonDragger.createSlot(sceneButton);
        addView(sceneButton);
    }

    public void clear() {
        // Resets both draggers as well as removing every child view.
        buttonDragger.clear();
        tileDragger.clear();
        removeAllViews();
    }

    public void updateVisibleButtons() {
        // Delegates only to the button dragger; the tile dragger is not called.
        buttonDragger.updateVisibleButtons();
    }

    @Override
    public void onDelete(SceneListButton button) {
        // Scene deletion goes through sceneActivator, which must already be set.
        sceneActivator.deleteScene(button.getScene());
    }

    @Override
    public void onCollapse(SceneListButton button) {

    }

}
