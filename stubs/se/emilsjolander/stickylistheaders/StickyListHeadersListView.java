/*
 * Stand-in for the StickyListHeadersListView of the modified StickyListHeaders fork the app was
 * built with. The fork adds the nested DrawerHandler interface and setListAtTopFlagChangeListener(..)
 * to this class; stock 2.7.0 has neither, and a nested type cannot be added to a class from outside,
 * so this own, smaller class replaces the whole stock one (the AAR's StickyListHeadersListView*.class
 * files are kept off the class path). It keeps only what the app uses. The rows and their inline
 * headers still come from the library's own AdapterWrapper, WrapperView and WrapperViewList.
 */
package se.emilsjolander.stickylistheaders;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;

/**
 * A list whose section headers stick to its top while the section's rows scroll under them. It
 * also reports when the list reaches or leaves its top, for an enclosing drag layout.
 */
public class StickyListHeadersListView extends FrameLayout {

    /**
     * Decides touches for a layout that holds this list below a top view it can drag open. The
     * layout passes whether the list is at its top (as last reported through
     * {@link ListAtTopFlagChangeListener}) and a flag of its own about where the event came from.
     */
    public interface DrawerHandler {
        /** @return true if the enclosing layout should take the event from the list. */
        boolean shouldInterceptTouchEvent(MotionEvent ev, boolean isListAtTop, boolean fromTopLayout);

        /** @return true if the event was consumed. */
        boolean onTouchEvent(MotionEvent ev, boolean isListAtTop, boolean fromTopLayout);
    }

    /** Told whenever the list reaches its top or leaves it. */
    public interface ListAtTopFlagChangeListener {
        void onListAtTopFlagChanged(boolean isListAtTop);
    }

    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_HEADER = 1;
    private static final int TOUCH_LIST = 2;

    private final WrapperViewList mList;
    private AdapterWrapper mAdapter;
    private Drawable mDivider;
    private int mDividerHeight;
    private boolean mClippingToPadding = true;
    private boolean mAreHeadersSticky = true;

    /** The sticky header view over the list, kept (hidden) while no header is needed. */
    private View mHeader;
    private boolean mHeaderShown;
    private long mHeaderId;
    private final Runnable mUpdateHeader = new Runnable() {
        @Override
        public void run() {
            updateHeader();
        }
    };

    private ListAtTopFlagChangeListener mListAtTopFlagChangeListener;
    private boolean mListAtTop = true;

    private final float mTouchSlop;
    private int mTouchTarget = TOUCH_NONE;
    private float mDownX;
    private float mDownY;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            clearHeader();
        }

        @Override
        public void onInvalidated() {
            clearHeader();
        }
    };

    public StickyListHeadersListView(Context context) {
        this(context, null);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, new WrapperViewList(context));
    }

    /** Lets a subclass supply its own kind of wrapped list. */
    StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle, WrapperViewList list) {
        super(context, attrs, defStyle);
        mList = list;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mDivider = mList.getDivider();
        mDividerHeight = mList.getDividerHeight();

        if (attrs != null) {
            // The library's class also reads further attributes here, such as android:choiceMode,
            // android:fastScrollEnabled, android:stackFromBottom and
            // isDrawingListUnderStickyHeader; this stub ignores every attribute it does not list
            // below.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StickyListHeadersListView, defStyle, 0);
            try {
                if (a.hasValue(R.styleable.StickyListHeadersListView_android_divider)) {
                    mDivider = a.getDrawable(R.styleable.StickyListHeadersListView_android_divider);
                }
                mDividerHeight = a.getDimensionPixelSize(R.styleable.StickyListHeadersListView_android_dividerHeight, mDividerHeight);
                mClippingToPadding = a.getBoolean(R.styleable.StickyListHeadersListView_android_clipToPadding, true);
                if (a.hasValue(R.styleable.StickyListHeadersListView_android_listSelector)) {
                    mList.setSelector(a.getDrawable(R.styleable.StickyListHeadersListView_android_listSelector));
                }
                mList.setCacheColorHint(a.getColor(R.styleable.StickyListHeadersListView_android_cacheColorHint, mList.getCacheColorHint()));
                mList.setOverScrollMode(a.getInt(R.styleable.StickyListHeadersListView_android_overScrollMode, mList.getOverScrollMode()));
                mAreHeadersSticky = a.getBoolean(R.styleable.StickyListHeadersListView_hasStickyHeaders, true);
            } finally {
                a.recycle();
            }
        }

        // The padding from the layout belongs to the list, so rows scroll through it.
        mList.setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        super.setPadding(0, 0, 0, 0);
        mList.setClipToPadding(mClippingToPadding);
        // Dividers are drawn inside the WrapperViews (AdapterWrapper hands them on).
        mList.setDivider(null);
        mList.setDividerHeight(0);

        mList.setLifeCycleListener(new WrapperViewList.LifeCycleListener() {
            @Override
            public void onDispatchDrawOccurred(android.graphics.Canvas canvas) {
                // Nothing to do: the header follows the list through the scroll listener.
            }
        });
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // The library's class hands scroll-state changes and scrolls on to a listener set
            // through its setOnScrollListener; this stub has no such setter, so these events reach
            // no one outside the class.
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateHeader();
                updateListAtTop();
            }
        });
        addView(mList, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeader != null) {
            measureHeader();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mHeader != null) {
            layoutHeader();
        }
    }

    /**
     * A touch that starts on the sticky header goes to the header, so a tap there never reaches
     * the row hidden beneath it; once it moves vertically further than the touch slop, the list
     * takes it over and scrolls.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mTouchTarget = mHeaderShown && mDownY >= mHeader.getTop() + mHeader.getTranslationY()
                    && mDownY < mHeader.getBottom() + mHeader.getTranslationY() ? TOUCH_HEADER : TOUCH_NONE;
        }
        boolean ends = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;

        if (mTouchTarget == TOUCH_HEADER && action == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();

            MotionEvent down = MotionEvent.obtain(ev);
            down.setAction(MotionEvent.ACTION_DOWN);
            down.setLocation(mDownX, mDownY);
            mList.dispatchTouchEvent(down);
            down.recycle();
            mTouchTarget = TOUCH_LIST;
        }

        if (mTouchTarget == TOUCH_LIST) {
            boolean handled = mList.dispatchTouchEvent(ev);
            if (ends) {
                mTouchTarget = TOUCH_NONE;
            }
            return handled;
        }
        if (mTouchTarget == TOUCH_HEADER) {
            super.dispatchTouchEvent(ev);
            if (ends) {
                mTouchTarget = TOUCH_NONE;
            }
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Shows, swaps, moves or removes the sticky header for the rows now at the top of the list.
     */
    private void updateHeader() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        int childCount = mList.getChildCount();
        if (!mAreHeadersSticky || count == 0 || childCount == 0) {
            clearHeader();
            return;
        }
        int top = stickyHeaderTop();

        // The first row that still shows below the header line decides the section.
        int childIndex = 0;
        while (childIndex < childCount - 1 && mList.getChildAt(childIndex).getBottom() <= top) {
            childIndex++;
        }
        View child = mList.getChildAt(childIndex);
        int position = mList.getFirstVisiblePosition() + childIndex - mList.getHeaderViewsCount();
        if (position < 0 || position >= count) {
            clearHeader();
            return;
        }
        // The row's own header is fully in place: no sticky copy is needed.
        if (child.getTop() >= top && (position == 0 || (child instanceof WrapperView && ((WrapperView) child).hasHeader()))) {
            clearHeader();
            return;
        }

        long headerId = mAdapter.getHeaderId(position);
        if (!mHeaderShown || headerId != mHeaderId) {
            View header = mAdapter.getHeaderView(position, mHeader, this);
            if (header != mHeader) {
                if (isInLayout()) {
                    // Children cannot be swapped while this layout runs over them.
                    post(mUpdateHeader);
                    return;
                }
                if (!swapHeader(header)) {
                    return;
                }
            }
            ensureHeaderLayoutParams();
            mHeaderId = headerId;
            mHeaderShown = true;
            mHeader.setVisibility(VISIBLE);
            measureHeader();
            layoutHeader();
        }

        // The next section's header pushes the sticky one up and out.
        int offset = 0;
        int headerBottom = top + mHeader.getMeasuredHeight();
        for (int i = childIndex + 1; i < childCount; i++) {
            View next = mList.getChildAt(i);
            if (next.getTop() >= headerBottom) {
                break;
            }
            if (next instanceof WrapperView && ((WrapperView) next).hasHeader()) {
                offset = next.getTop() - headerBottom;
                break;
            }
        }
        mHeader.setTranslationY(offset);
    }

    /** @return false if the adapter's header view is in use elsewhere and cannot be shown. */
    private boolean swapHeader(View header) {
        if (header == null || (header.getParent() != null && header.getParent() != this)) {
            clearHeader();
            return false;
        }
        removeHeader();
        mHeader = header;
        // Clickable, so a tap on the header is not handed on to the rows below it.
        mHeader.setClickable(true);
        if (mHeader.getParent() == null) {
            addView(mHeader);
        }
        return true;
    }

    /** The header is a child of this FrameLayout: full width, its own height. */
    private void ensureHeaderLayoutParams() {
        ViewGroup.LayoutParams lp = mHeader.getLayoutParams();
        if (!(lp instanceof LayoutParams) || lp.width != ViewGroup.LayoutParams.MATCH_PARENT) {
            int height = lp != null && lp.height > 0 ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
            mHeader.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
    }

    /** Hides the sticky header; it stays a child, so this is safe during layout. */
    private void clearHeader() {
        if (mHeaderShown) {
            mHeaderShown = false;
            mHeader.setVisibility(INVISIBLE);
            mHeader.setTranslationY(0);
        }
    }

    private void removeHeader() {
        clearHeader();
        if (mHeader != null) {
            removeView(mHeader);
            mHeader = null;
        }
    }

    private void measureHeader() {
        int width = getWidth() > 0 ? getWidth() : getMeasuredWidth();
        width = Math.max(0, width - mList.getPaddingLeft() - mList.getPaddingRight());
        ViewGroup.LayoutParams lp = mHeader.getLayoutParams();
        int heightSpec = lp != null && lp.height > 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
    }

    private void layoutHeader() {
        int left = mList.getPaddingLeft();
        int top = stickyHeaderTop();
        mHeader.layout(left, top, left + mHeader.getMeasuredWidth(), top + mHeader.getMeasuredHeight());
    }

    private int stickyHeaderTop() {
        return mClippingToPadding ? mList.getPaddingTop() : 0;
    }

    private boolean isListAtTop() {
        return mList.getChildCount() == 0
                || (mList.getFirstVisiblePosition() == 0 && mList.getChildAt(0).getTop() >= mList.getPaddingTop());
    }

    private void updateListAtTop() {
        boolean atTop = isListAtTop();
        if (atTop != mListAtTop) {
            mListAtTop = atTop;
            if (mListAtTopFlagChangeListener != null) {
                mListAtTopFlagChangeListener.onListAtTopFlagChanged(atTop);
            }
        }
    }

    /**
     * The listener is told the current state at once, then each time the list reaches its top or
     * leaves it.
     */
    public void setListAtTopFlagChangeListener(ListAtTopFlagChangeListener listener) {
        mListAtTopFlagChangeListener = listener;
        mListAtTop = isListAtTop();
        if (listener != null) {
            listener.onListAtTopFlagChanged(mListAtTop);
        }
    }

    public void setAdapter(StickyListHeadersAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        removeCallbacks(mUpdateHeader);
        removeHeader();
        if (adapter == null) {
            mAdapter = null;
            mList.setAdapter(null);
            return;
        }
        // The library's class wraps an adapter that implements SectionIndexer in
        // SectionIndexerAdapterWrapper so that fast-scroll sections work; this stub always uses a
        // plain AdapterWrapper, so section indexing is not passed on to the list.
        mAdapter = new AdapterWrapper(getContext(), adapter);
        mAdapter.setDivider(mDivider, mDividerHeight);
        mAdapter.registerDataSetObserver(mDataSetObserver);
        mList.setAdapter(mAdapter);
    }

    /** @return the adapter given to {@link #setAdapter}, not the wrapper around it. */
    public StickyListHeadersAdapter getAdapter() {
        return mAdapter == null ? null : mAdapter.mDelegate;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mList.setOnItemClickListener(listener);
    }

    public int getFirstVisiblePosition() {
        return mList.getFirstVisiblePosition();
    }

    public int getLastVisiblePosition() {
        return mList.getLastVisiblePosition();
    }

    public void smoothScrollToPosition(int position) {
        mList.smoothScrollToPosition(position);
    }

    /** Puts the row at the top, below the sticky header when the row does not start a section. */
    public void setSelection(int position) {
        int overlap = 0;
        if (mHeader != null && mAdapter != null && position > 0 && position < mAdapter.getCount()
                && mAdapter.getHeaderId(position) == mAdapter.getHeaderId(position - 1)) {
            overlap = mHeader.getMeasuredHeight();
        }
        mList.setSelectionFromTop(position, overlap);
    }

    /** @return the row view at this index among the list's children (a WrapperView). */
    public View getListChildAt(int index) {
        return mList.getChildAt(index);
    }

    public int getListChildCount() {
        return mList.getChildCount();
    }
}
