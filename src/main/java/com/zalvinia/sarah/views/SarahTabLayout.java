/*
 * Shows a horizontally scrolling strip of text tabs that mirrors a ViewPager's pages and draws a
 * moving underline beneath them. setupWithViewPager swaps the pager and adapter listeners. Both of
 * those listeners funnel into populateTabs and setScrollPosition, which store indicatorPosition
 * and indicatorOffset. Those two fields are the shared state that scrollToIndicator and onDraw
 * read, so the scroll and the underline are recomputed from them after every layout and redraw.
 * Every touch first passes through dispatchTouchEvent, where an optional listener can take over a
 * whole gesture.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.utils.UI;

/**
 * Scrollable row of tabs bound to a ViewPager: one tab per page (titled by the adapter's
 * getPageTitle), a tap selects the page, and an underline follows the pager while it scrolls.
 * A tab touch listener may claim touches on the tabs (e.g. to drag a drawer); once it consumes
 * an event the tabs get a cancel and the rest of that gesture goes to the listener only.
 */
public class SarahTabLayout extends HorizontalScrollView {

    /**
     * Holds the tab views in adapter order, so child i is always page i; every position lookup
     * relies on that.
     */
    private final LinearLayout strip;
    private final Paint indicatorPaint = new Paint();
    /**
     * Underline thickness in pixels, from 3dp: for example 6 px at density 2.
     */
    private final int indicatorHeight;
    private final int selectedColor;
    private final int normalColor;

    private ViewPager viewPager;
    private PagerAdapter adapter;
    /**
     * Page whose tab the underline starts at. Only setScrollPosition sets it, and only with a
     * position that has a tab at that moment.
     */
    private int indicatorPosition;
    /**
     * Fraction from 0 to 1 of the way towards the next tab, as reported by the pager while it
     * scrolls.
     */
    private float indicatorOffset;

    private View.OnTouchListener tabTouchListener;
    /**
     * Set from the first event the listener consumes until the next ACTION_DOWN; while it is set,
     * the tabs receive nothing.
     */
    private boolean touchTakenByListener;

    /**
     * Any adapter change rebuilds every tab, so the count and titles always match the adapter.
     */
    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populateTabs();
        }

        @Override
        public void onInvalidated() {
            populateTabs();
        }
    };

    /**
     * While the pager scrolls only the underline moves. The tab text colour changes only on
     * selection, so the highlight does not jump between tabs during a swipe.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            setScrollPosition(position, positionOffset, false);
        }

        @Override
        public void onPageSelected(int position) {
            setScrollPosition(position, 0, true);
        }
    };

    public SarahTabLayout(Context context) {
        this(context, null);
    }

    public SarahTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        // HorizontalScrollView skips onDraw by default, and the underline is painted there.
        setWillNotDraw(false);

        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        addView(strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        indicatorHeight = Math.round(3 * getResources().getDisplayMetrics().density);
        indicatorPaint.setColor(UI.getColor(context, R.color.brightBlue));
        selectedColor = UI.getColor(context, R.color.whiteTwo);
        normalColor = UI.getColor(context, R.color.white40);
    }

    /**
     * Builds one tab per page of the pager's current adapter and follows the pager from now on.
     */
    public void setupWithViewPager(ViewPager viewPager) {
        // The listeners of the previous pager and adapter are detached first, so an old pager no
        // longer moves this strip. Calling again with the same pager therefore never registers the
        // listeners twice.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        if (adapter != null) {
            adapter.unregisterDataSetObserver(adapterObserver);
        }
        this.viewPager = viewPager;
        // A null pager, or a pager without an adapter, leaves an empty strip.
        adapter = viewPager != null ? viewPager.getAdapter() : null;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageChangeListener);
        }
        if (adapter != null) {
            adapter.registerDataSetObserver(adapterObserver);
        }
        populateTabs();
    }

    public void setTabTouchListener(View.OnTouchListener tabTouchListener) {
        this.tabTouchListener = tabTouchListener;
    }

    private void populateTabs() {
        // Rebuilds from scratch, dropping every earlier tab view and its click listener.
        strip.removeAllViews();
        int count = adapter != null ? adapter.getCount() : 0;
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            SarahTextView tab = new SarahTextView(getContext());
            tab.setCustomFont("DINNextLTPro-Medium");
            tab.setText(title != null ? title : "");
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setGravity(Gravity.CENTER);
            tab.setMaxLines(1);
            tab.setPadding(padding, 0, padding, 0);
            // Copied into a final local so that each click listener keeps its own page index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager != null) {
                        viewPager.setCurrentItem(position);
                    }
                }
            });
            // Weight 1 together with fillViewport (set in the constructor) lets the tabs share
            // spare width when they all fit. When they don't fit, they keep their natural width
            // and the strip scrolls.
            strip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        // Re-applies the pager's current page so the highlight and the underline match after a
        // rebuild. With no tabs, setScrollPosition returns at once.
        setScrollPosition(viewPager != null ? viewPager.getCurrentItem() : 0, 0, true);
    }

    /**
     * Moves the underline to the given position (plus the fraction towards the next tab) and
     * scrolls it into the middle; updateSelectedText also highlights the nearest tab.
     */
    public void setScrollPosition(int position, float positionOffset, boolean updateSelectedText) {
        int count = strip.getChildCount();
        // Out-of-range positions are ignored and the previous state is kept. This includes any
        // call made while the strip is empty.
        if (position < 0 || position >= count) {
            return;
        }
        indicatorPosition = position;
        indicatorOffset = positionOffset;
        if (updateSelectedText) {
            // Rounds to the nearest tab: position 2 with offset 0.6 highlights tab 3, and with
            // offset 0.4 it highlights tab 2. The min keeps the result on the last tab.
            int selected = Math.min(count - 1, Math.round(position + positionOffset));
            for (int i = 0; i < count; i++) {
                SarahTextView tab = (SarahTextView) strip.getChildAt(i);
                tab.setTextColor(i == selected ? selectedColor : normalColor);
                tab.setSelected(i == selected);
            }
        }
        scrollToIndicator();
        invalidate();
    }

    /**
     * Interpolates both edges between the current tab and the next one. For example, a tab
     * spanning 0..100, a next tab spanning 100..260 and offset 0.25 give 25..140, then shifted by
     * the strip's left. On the last tab, next is null and the tab's own edges are used.
     */
    private float[] indicatorBounds() {
        View tab = strip.getChildAt(indicatorPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = strip.getChildAt(indicatorPosition + 1);
        if (next != null && indicatorOffset > 0) {
            left += indicatorOffset * (next.getLeft() - left);
            right += indicatorOffset * (next.getRight() - right);
        }
        return new float[]{strip.getLeft() + left, strip.getLeft() + right};
    }

    private void scrollToIndicator() {
        // Before the first layout the width is 0 and the tab edges are unknown; onLayout repeats
        // the scroll later.
        if (getWidth() == 0 || indicatorPosition >= strip.getChildCount()) {
            return;
        }
        float[] bounds = indicatorBounds();
        // Centres the underline: an underline at 400..500 in a 300 px wide view gives 450 - 150 =
        // 300. Negative targets become 0, and HorizontalScrollView.scrollTo limits the far end.
        int target = Math.round((bounds[0] + bounds[1]) / 2 - getWidth() / 2f);
        scrollTo(Math.max(0, target), 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Positions set before the first layout are applied now that the tabs have a size.
        scrollToIndicator();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips drawing when no tab exists at the stored position, for example after the adapter
        // became empty.
        if (indicatorPosition < strip.getChildCount()) {
            float[] bounds = indicatorBounds();
            // Drawn along the bottom edge in content coordinates, so the canvas scroll moves the
            // underline with the tabs.
            canvas.drawRect(bounds[0], getHeight() - indicatorHeight, bounds[1], getHeight(), indicatorPaint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (tabTouchListener != null) {
            // Each new gesture starts unclaimed.
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchTakenByListener = false;
            }
            // The listener sees every event of every gesture, including those after it has claimed
            // one.
            boolean consumed = tabTouchListener.onTouch(this, ev);
            if (touchTakenByListener) {
                return true;
            }
            if (consumed) {
                touchTakenByListener = true;
                // The tabs already received the earlier events of this gesture, such as the
                // ACTION_DOWN that pressed a tab. A cancelled copy lets them drop the press and
                // any pending click; the copy is recycled afterwards.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
        }
        // With no listener, or while the gesture is unclaimed, touches are dispatched normally.
        return super.dispatchTouchEvent(ev);
    }
}
