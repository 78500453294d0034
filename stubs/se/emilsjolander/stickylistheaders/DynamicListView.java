/*
 * Stand-in for the DynamicListView of the modified StickyListHeaders fork the app was built with
 * (stock 2.7.0 has no drag-and-drop list). Written from the app's callers: its nested item, adapter
 * and listener types, and the drag-to-reorder list that DynamicStickyListHeadersListView wraps.
 */
package se.emilsjolander.stickylistheaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The list inside a DynamicStickyListHeadersListView. A movable row is long-pressed, then dragged:
 * it follows the finger and trades places with each movable row of the same section that it
 * passes, in the adapter's own item list ({@link DynamicListAdapter#getItems()}). Rows that are not
 * movable never move. On release the {@link OrderChangedListener} is called once if the order
 * changed. Near the list's top or bottom edge the list scrolls along.
 */
public class DynamicListView extends WrapperViewList {

    /** A row of a DynamicListAdapter. */
    public interface ItemWithMovableFlag {
        /** @return whether the row may be dragged to another place (and others past it). */
        boolean isMovable();

        String getName();
    }

    public static class ItemWithMovableFlagImpl implements ItemWithMovableFlag {
        private final String name;
        private final boolean movable;

        public ItemWithMovableFlagImpl(String name, boolean movable) {
            this.name = name;
            this.movable = movable;
        }

        @Override
        public boolean isMovable() {
            return movable;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /** Told once when a drag that changed the order is dropped. */
    public interface OrderChangedListener {
        void orderChanged();
    }

    /**
     * An ArrayAdapter over the caller's list whose ids belong to the items, not to the positions,
     * so a row keeps its id while it is dragged.
     */
    public static class StableArrayAdapter extends ArrayAdapter<ItemWithMovableFlag> {
        private final List<ItemWithMovableFlag> objects;
        private final Map<ItemWithMovableFlag, Long> ids = new IdentityHashMap<>();
        private long nextId;

        public StableArrayAdapter(Context context, int textViewResourceId, List<ItemWithMovableFlag> objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
            rebuild();
        }

        /** Gives the items ids again; called after the backing list was refilled in place. */
        public void rebuild() {
            ids.clear();
            nextId = 0;
            for (ItemWithMovableFlag item : objects) {
                ids.put(item, nextId++);
            }
        }

        @Override
        public long getItemId(int position) {
            if (position < 0 || position >= objects.size()) {
                return AdapterView.INVALID_ROW_ID;
            }
            ItemWithMovableFlag item = objects.get(position);
            Long id = ids.get(item);
            if (id == null) {
                id = nextId++;
                ids.put(item, id);
            }
            return id;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    private static final int AUTO_SCROLL_DELAY = 16;

    private OrderChangedListener mOrderChangedListener;
    private int mDragAreaWidth;

    private final int mTouchSlop;
    private final int mScrollStep;
    private float mDownX;
    private float mDownY;
    private float mLastY;

    /** Adapter position of the dragged row, or INVALID_POSITION when no drag is going on. */
    private int mDragPosition = INVALID_POSITION;
    private boolean mOrderChanged;
    private Bitmap mHoverBitmap;
    private int mHoverLeft;
    private int mHoverGrabOffset;
    /** The dragged row's item view, hidden while its image follows the finger. */
    private View mHiddenView;
    private boolean mAutoScrollPosted;

    private final Runnable mStartDrag = new Runnable() {
        @Override
        public void run() {
            startDrag();
        }
    };

    private final Runnable mAutoScroll = new Runnable() {
        @Override
        public void run() {
            mAutoScrollPosted = false;
            if (mDragPosition == INVALID_POSITION) {
                return;
            }
            int step = autoScrollStep();
            if (step != 0) {
                if (Build.VERSION.SDK_INT >= 19) {
                    scrollListBy(step);
                } else {
                    smoothScrollBy(step, AUTO_SCROLL_DELAY);
                }
                updateHiddenView();
                checkForSwap();
                invalidate();
                mAutoScrollPosted = true;
                postDelayed(this, AUTO_SCROLL_DELAY);
            }
        }
    };

    public DynamicListView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mScrollStep = Math.max(1, (int) (8 * context.getResources().getDisplayMetrics().density));
    }

    public void setOrderChangedListener(OrderChangedListener orderChangedListener) {
        mOrderChangedListener = orderChangedListener;
    }

    /**
     * Only a long press within this many pixels of the row's right end starts a drag; 0 (the
     * default) lets the whole row start one.
     */
    public void setDragAreaWidth(int dragAreaWidth) {
        mDragAreaWidth = dragAreaWidth;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(mStartDrag);
                if (mDragPosition != INVALID_POSITION) {
                    endDrag();
                }
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastY = mDownY;
                if (movablePositionAt(mDownX, mDownY) != INVALID_POSITION) {
                    postDelayed(mStartDrag, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                mLastY = ev.getY();
                if (mDragPosition != INVALID_POSITION) {
                    checkForSwap();
                    scheduleAutoScroll();
                    invalidate();
                    return true;
                }
                if (Math.abs(ev.getX() - mDownX) > mTouchSlop || Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                    removeCallbacks(mStartDrag);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mStartDrag);
                if (mDragPosition != INVALID_POSITION) {
                    endDrag();
                    return true;
                }
                break;
            default:
                if (mDragPosition != INVALID_POSITION) {
                    // Further fingers are ignored while a row is dragged.
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        updateHiddenView();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHoverBitmap != null) {
            canvas.drawBitmap(mHoverBitmap, mHoverLeft, hoverTop(), null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mStartDrag);
        if (mDragPosition != INVALID_POSITION) {
            endDrag();
        }
        super.onDetachedFromWindow();
    }

    private DynamicListAdapter dynamicAdapter() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof AdapterWrapper) {
            StickyListHeadersAdapter delegate = ((AdapterWrapper) adapter).mDelegate;
            return delegate instanceof DynamicListAdapter ? (DynamicListAdapter) delegate : null;
        }
        return adapter instanceof DynamicListAdapter ? (DynamicListAdapter) adapter : null;
    }

    private static View itemView(View row) {
        return row instanceof WrapperView ? ((WrapperView) row).getItem() : row;
    }

    private static int itemTop(View row, View item) {
        return item == row ? row.getTop() : row.getTop() + item.getTop();
    }

    private static boolean isMovable(DynamicListAdapter adapter, int position) {
        if (position < 0 || position >= adapter.getItems().size()) {
            return false;
        }
        Object item = adapter.getItems().get(position);
        return item instanceof ItemWithMovableFlag && ((ItemWithMovableFlag) item).isMovable();
    }

    /** @return the position of the movable row whose item (not header) is at this point. */
    private int movablePositionAt(float x, float y) {
        DynamicListAdapter adapter = dynamicAdapter();
        if (adapter == null) {
            return INVALID_POSITION;
        }
        if (mDragAreaWidth > 0 && x < getWidth() - getPaddingRight() - mDragAreaWidth) {
            return INVALID_POSITION;
        }
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION || !isMovable(adapter, position)) {
            return INVALID_POSITION;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View item = row == null ? null : itemView(row);
        if (item == null || y < itemTop(row, item)) {
            return INVALID_POSITION;
        }
        return position;
    }

    private void startDrag() {
        int position = movablePositionAt(mDownX, mDownY);
        if (position == INVALID_POSITION) {
            return;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View item = itemView(row);
        if (item.getWidth() <= 0 || item.getHeight() <= 0) {
            return;
        }
        mHoverBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
        item.draw(new Canvas(mHoverBitmap));
        mHoverLeft = row.getLeft() + (item == row ? 0 : item.getLeft());
        mHoverGrabOffset = (int) mDownY - itemTop(row, item);
        mDragPosition = position;
        mOrderChanged = false;

        // The list and the row forget the press, so the drop is not taken for a click.
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, mDownX, mLastY, 0);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        updateHiddenView();
        invalidate();
    }

    private void endDrag() {
        removeCallbacks(mAutoScroll);
        mAutoScrollPosted = false;
        mDragPosition = INVALID_POSITION;
        mHoverBitmap = null;
        updateHiddenView();
        invalidate();
        if (mOrderChanged) {
            mOrderChanged = false;
            if (mOrderChangedListener != null) {
                mOrderChangedListener.orderChanged();
            }
        }
    }

    /** The hover image's top, following the finger but kept inside the list. */
    private int hoverTop() {
        int top = (int) mLastY - mHoverGrabOffset;
        int height = mHoverBitmap == null ? 0 : mHoverBitmap.getHeight();
        return Math.max(0, Math.min(top, getHeight() - height));
    }

    private int itemCenter(View row) {
        View item = itemView(row);
        return itemTop(row, item) + item.getHeight() / 2;
    }

    /**
     * Swaps the dragged row with its neighbour while the hover image's centre has passed the
     * neighbour's centre and the neighbour is a movable row of the same section.
     */
    private void checkForSwap() {
        DynamicListAdapter adapter = dynamicAdapter();
        if (adapter == null || mHoverBitmap == null) {
            return;
        }
        int center = hoverTop() + mHoverBitmap.getHeight() / 2;
        for (int guard = getChildCount(); guard > 0; guard--) {
            int first = getFirstVisiblePosition();
            View below = getChildAt(mDragPosition + 1 - first);
            View above = getChildAt(mDragPosition - 1 - first);
            if (below != null && center > itemCenter(below) && canSwapWith(adapter, mDragPosition + 1)) {
                swap(adapter, mDragPosition + 1);
            } else if (above != null && center < itemCenter(above) && canSwapWith(adapter, mDragPosition - 1)) {
                swap(adapter, mDragPosition - 1);
            } else {
                return;
            }
        }
    }

    private boolean canSwapWith(DynamicListAdapter adapter, int position) {
        return isMovable(adapter, position) && adapter.getHeaderId(position) == adapter.getHeaderId(mDragPosition);
    }

    @SuppressWarnings("unchecked")
    private void swap(DynamicListAdapter adapter, int position) {
        Collections.swap(adapter.getItems(), mDragPosition, position);
        mDragPosition = position;
        mOrderChanged = true;
        int first = getFirstVisiblePosition();
        int top = getChildAt(0).getTop();
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
        // Lay out now, so the next check sees the rows in their new places; the rows must not
        // move (outside touch mode the list would otherwise scroll to its selection).
        layoutChildren();
        View firstChild = getChildAt(0);
        if (getFirstVisiblePosition() != first || firstChild == null || firstChild.getTop() != top) {
            setSelectionFromTop(first, top);
            layoutChildren();
        }
    }

    private int autoScrollStep() {
        if (mHoverBitmap == null) {
            return 0;
        }
        int top = hoverTop();
        int bottom = top + mHoverBitmap.getHeight();
        int count = getChildCount();
        if (count == 0) {
            return 0;
        }
        if (top <= getPaddingTop()
                && (getFirstVisiblePosition() > 0 || getChildAt(0).getTop() < getPaddingTop())) {
            return -mScrollStep;
        }
        if (bottom >= getHeight() - getPaddingBottom()
                && (getFirstVisiblePosition() + count < getCount()
                        || getChildAt(count - 1).getBottom() > getHeight() - getPaddingBottom())) {
            return mScrollStep;
        }
        return 0;
    }

    private void scheduleAutoScroll() {
        if (!mAutoScrollPosted && autoScrollStep() != 0) {
            mAutoScrollPosted = true;
            postDelayed(mAutoScroll, AUTO_SCROLL_DELAY);
        }
    }

    /** Keeps the dragged row's item view, and only that one, hidden. */
    private void updateHiddenView() {
        View item = null;
        if (mDragPosition != INVALID_POSITION) {
            View row = getChildAt(mDragPosition - getFirstVisiblePosition());
            if (row != null) {
                item = itemView(row);
            }
        }
        if (mHiddenView != item) {
            if (mHiddenView != null) {
                mHiddenView.setVisibility(VISIBLE);
            }
            mHiddenView = item;
            if (item != null) {
                item.setVisibility(INVISIBLE);
            }
        }
    }
}
