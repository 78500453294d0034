/*
 * Positions a top panel and a content view from one shared fraction, ratio, and lets vertical
 * drags change it. onInterceptTouchEvent decides for each gesture whether to take the drag.
 * onTouchEvent then turns finger movement into ratio and passes the rest of an upward drag to the
 * content, and moveTo settles the panel with or without animation. Every ratio change goes through
 * setRatio, which requests layout, so onMeasure and onLayout recompute the offset from topHeight
 * and ratio. Until the first measure sets topHeight, drags and animations cannot move the panel.
 */
package com.zalvinia.sarah.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Layout of two children: a top view (first child) that can be pulled open above the content
 * (second child, which holds a sticky list). Dragging down while the list is at its top opens the
 * top view; dragging up while it is open closes it, and once it is closed the rest of the drag
 * scrolls the content. The list reports reaching and leaving its top through
 * {@link StickyListHeadersListView.ListAtTopFlagChangeListener}.
 * <p>
 * An optional {@link StickyListHeadersListView.DrawerHandler} gets a say: it decides whether a
 * drag may be taken from the children at all, and it sees every taken event first (with
 * fromTopLayout = true); when it consumes one, the top view does not move.
 */
public class DragTopLayout extends FrameLayout implements StickyListHeadersListView.ListAtTopFlagChangeListener {

    /**
     * Duration in milliseconds of the settle animation started by moveTo.
     */
    private static final long ANIMATION_MS = 200;

    /**
     * Vertical distance in pixels the finger must cover before onInterceptTouchEvent will consider
     * taking the gesture.
     */
    private final int touchSlop;
    /**
     * Speed in pixels per second above which a release follows the finger's direction instead of
     * the halfway rule.
     */
    private final int minFlingVelocity;

    /**
     * Fraction of topHeight that is shown, kept within 0 to 1 by setRatio; measure and layout both
     * derive the offset from it.
     */
    private float ratio;
    /**
     * Height of the top view from the last onMeasure, or 0 when there is no top view or it is
     * GONE.
     */
    private int topHeight;
    /**
     * Starts true so a drag can open the top view before the list has reported anything.
     */
    private boolean listAtTop = true;
    private StickyListHeadersListView.DrawerHandler drawerHandler;

    /**
     * Touch-down position, the base for the slop test in onInterceptTouchEvent.
     */
    private float downX;
    private float downY;
    /**
     * Y of the previous handled event; onTouchEvent moves the panel by the difference from it.
     */
    private float lastY;
    /**
     * Set once this layout owns the gesture, so later moves are intercepted without repeating the
     * tests.
     */
    private boolean dragging;
    /**
     * Set when the panel closes in the middle of a drag; the rest of that gesture is forwarded to
     * the content.
     */
    private boolean dispatchingToContent;
    private VelocityTracker velocityTracker;
    /**
     * Cancelled on every touch-down and every moveTo, so two animations never compete over ratio.
     */
    private ValueAnimator animator;

    public DragTopLayout(Context context) {
        this(context, null);
    }

    public DragTopLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setDrawerHandler(StickyListHeadersListView.DrawerHandler drawerHandler) {
        this.drawerHandler = drawerHandler;
    }

    @Override
    public void onListAtTopFlagChanged(boolean isListAtTop) {
        listAtTop = isListAtTop;
    }

    /**
     * How far the top view is open, 0 (closed) to 1 (fully open).
     */
    public float getRatio() {
        return ratio;
    }

    public void openTopView(boolean animate) {
        moveTo(1f, animate);
    }

    public void closeTopView(boolean animate) {
        moveTo(0f, animate);
    }

    private void moveTo(float target, boolean animate) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Jumps straight to the target when no animation is wanted, when nothing has been measured
        // yet, or when the panel is already there.
        if (!animate || topHeight == 0 || target == ratio) {
            setRatio(target);
            return;
        }
        // Runs from the current ratio, so a panel stopped at 0.3 and then opened goes from 0.3 to
        // 1 over the full 200 ms.
        animator = ValueAnimator.ofFloat(ratio, target);
        animator.setDuration(ANIMATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setRatio((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void setRatio(float ratio) {
        // Clamping makes drags past either end stop at the edge, e.g. 1.4 becomes 1.
        this.ratio = Math.max(0f, Math.min(1f, ratio));
        requestLayout();
    }

    private View getTopView() {
        // With a single child there is no top view, and getContentView treats that child as the
        // content.
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private View getContentView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() > 1 ? 1 : 0) : null;
    }

    private int getOffset() {
        // Visible pixels of the top view, e.g. height 300 at ratio 0.5 gives 150.
        return Math.round(topHeight * ratio);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        View top = getTopView();
        topHeight = 0;
        if (top != null && top.getVisibility() != GONE) {
            // The top view may take up to the full layout height, and its measured height sets how
            // far the panel opens.
            measureChild(top, widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            topHeight = top.getMeasuredHeight();
        }
        View content = getContentView();
        if (content != null) {
            // The content ends at the bottom of the layout, below the open part of the top view.
            int contentHeight = Math.max(0, height - getOffset());
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int offset = getOffset();
        int width = r - l;
        View top = getTopView();
        if (top != null && top.getVisibility() != GONE) {
            // The bottom edge sits at the offset, so at ratio 0 the view spans -topHeight to 0,
            // above the layout, and at ratio 1 it spans 0 to topHeight.
            top.layout(0, offset - topHeight, width, offset);
        }
        View content = getContentView();
        if (content != null) {
            // Since onMeasure gave the content the height minus the offset, its bottom meets the
            // layout's bottom.
            content.layout(0, offset, width, offset + content.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastY = downY;
                dragging = false;
                dispatchingToContent = false;
                if (animator != null) {
                    animator.cancel();
                    animator = null;
                }
                // Starts a fresh velocity record for the gesture; the down itself is never
                // intercepted, so the children still receive it.
                trackVelocity(ev, true);
                return false;
            case MotionEvent.ACTION_MOVE: {
                if (dragging) {
                    return true;
                }
                trackVelocity(ev, false);
                float dy = ev.getY() - downY;
                float dx = ev.getX() - downX;
                // Waits until the movement passes the slop and is more vertical than horizontal,
                // e.g. dy 20 with dx 25 stays with the children.
                if (Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(dx)) {
                    return false;
                }
                boolean allowed = drawerHandler != null
                        ? drawerHandler.shouldInterceptTouchEvent(ev, listAtTop, true)
                        : listAtTop;
                if (!allowed) {
                    return false;
                }
                // Down opens the top view, which only makes sense with the list at its top; up
                // closes it. Either way a handler may want the drag (to move a drawer around this
                // layout) even when there is no top view to move.
                boolean canMove = dy > 0 ? listAtTop && topHeight > 0 : ratio > 0;
                // Without a handler, the drag is taken only when the panel can move; with a
                // handler, e.g. with topHeight 0 and the list at its top, a downward drag is still
                // taken.
                boolean take = canMove || (drawerHandler != null && (dy < 0 || listAtTop));
                if (take) {
                    dragging = true;
                    // Measuring from the point of taking, not from the down, keeps the panel from
                    // jumping by the slop distance.
                    lastY = ev.getY();
                }
                return take;
            }
            default:
                // Up, cancel and any other action clear dragging and leave the event to the
                // children.
                dragging = false;
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Velocity is recorded even for events the handler consumes, so a later fling still covers
        // the whole drag.
        trackVelocity(event, event.getActionMasked() == MotionEvent.ACTION_DOWN);
        if (drawerHandler != null && drawerHandler.onTouchEvent(event, listAtTop, true)) {
            // Keeps lastY current so the panel does not jump once the handler stops consuming.
            lastY = event.getY();
            return true;
        }
        // The handler may have turned the event into a cancel, so the action is read afterwards.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                lastY = downY;
                // Claiming the down keeps the rest of the gesture here when no child took it.
                return true;
            case MotionEvent.ACTION_MOVE: {
                float y = event.getY();
                // The step since the previous event, not since the down, is added to the current
                // offset.
                float dy = y - lastY;
                lastY = y;
                dragging = true;
                // Once handed over, even a downward move goes to the content instead of reopening
                // the panel.
                if (dispatchingToContent) {
                    dispatchToContent(event, -1);
                    return true;
                }
                if (topHeight > 0) {
                    // Turns offset plus step back into a fraction, e.g. (150 + 30) / 300 gives
                    // 0.6.
                    setRatio((getOffset() + dy) / topHeight);
                }
                if (dy < 0 && ratio == 0f) {
                    // Closed while the finger still goes up: the content scrolls on from here.
                    dispatchingToContent = true;
                    // Sent as a down so the content starts a fresh gesture at the current point.
                    dispatchToContent(event, MotionEvent.ACTION_DOWN);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (dispatchingToContent) {
                    // Ends the content's gesture with this up or cancel.
                    dispatchToContent(event, -1);
                } else if (dragging && topHeight > 0) {
                    float velocity = 0;
                    if (velocityTracker != null) {
                        // Units of 1000 give pixels per second, the same unit as minFlingVelocity.
                        velocityTracker.computeCurrentVelocity(1000);
                        velocity = velocityTracker.getYVelocity();
                    }
                    boolean open;
                    // A fast release goes the way the finger moved, with positive meaning downward
                    // and opening; a slow release or a cancel snaps to the nearer end, e.g. ratio
                    // 0.4 closes.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(velocity) > minFlingVelocity) {
                        open = velocity > 0;
                    } else {
                        open = ratio >= 0.5f;
                    }
                    moveTo(open ? 1f : 0f, true);
                }
                dragging = false;
                dispatchingToContent = false;
                // trackVelocity obtains a new tracker on the next event.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                return true;
            }
        }
        // Other actions, such as a second pointer going down, are claimed but change nothing.
        return true;
    }

    /**
     * Passes the event on to the content in its coordinates, as the given action (-1 keeps it).
     */
    private void dispatchToContent(MotionEvent event, int action) {
        View content = getContentView();
        if (content == null) {
            return;
        }
        // A copy keeps the caller's event unchanged in action and coordinates, and it is recycled
        // after dispatch.
        MotionEvent copy = MotionEvent.obtain(event);
        if (action >= 0) {
            copy.setAction(action);
        }
        // Converts into the content's coordinates, e.g. with the content's top at 150, y 400
        // becomes 250.
        copy.offsetLocation(-content.getLeft(), -content.getTop());
        content.dispatchTouchEvent(copy);
        copy.recycle();
    }

    private void trackVelocity(MotionEvent event, boolean reset) {
        // Obtained lazily; reset only clears an existing tracker.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else if (reset) {
            velocityTracker.clear();
        }
        velocityTracker.addMovement(event);
    }
}
