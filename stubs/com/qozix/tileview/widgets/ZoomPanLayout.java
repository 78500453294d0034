// Stand-in for the TileView library's ZoomPanLayout (com.qozix.tileview): no registry serves that
// library, so this small replacement was written from the app's callers (views/FloorPlanView and
// FloorPlanViewContainer). It gives a ViewGroup whose children span a scaled content area that can
// be panned (drag, fling) and pinch-zoomed within scale limits.
package com.qozix.tileview.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.OverScroller;

/**
 * Content of the base size given to setSize is shown at the current scale; the scroll position is
 * the top-left of the visible part in scaled pixels. The scale never goes below the one at which
 * the content fills the view (nor below a small positive floor), so every point in view is on the
 * content and setScale(0) shows as much of it as fills the view.
 */
public class ZoomPanLayout extends ViewGroup {

  /**
   * Told of every scroll change (onPanUpdate, with the scroll position) and every scale change
   * (onZoomUpdate). The origination is the gesture causing it, or null when code changed it.
   */
  public interface ZoomPanListener {
    enum Origination {
      DRAG,
      FLING,
      PINCH
    }

    void onPanUpdate(int x, int y, Origination origin);

    void onZoomUpdate(float scale, Origination origin);
  }

  private static final float SMALLEST_SCALE = 0.001f;

  private int baseWidth;
  private int baseHeight;
  private float scale = 1f;
  private float minScale = 0f;
  private float maxScale = 1f;

  private ZoomPanListener zoomPanListener;
  private ZoomPanListener.Origination origination;

  private ScaleGestureDetector scaleDetector;
  private OverScroller scroller;
  private VelocityTracker velocityTracker;
  private int touchSlop;
  private int minFlingVelocity;
  private int maxFlingVelocity;

  private float downX;
  private float downY;
  private float lastX;
  private float lastY;
  private boolean dragging;
  private boolean gestureMoved;

  public ZoomPanLayout(Context context) {
    this(context, null);
  }

  public ZoomPanLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ZoomPanLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setWillNotDraw(false);
    setClipChildren(true);
    ViewConfiguration configuration = ViewConfiguration.get(context);
    touchSlop = configuration.getScaledTouchSlop();
    minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    scroller = new OverScroller(context);
    scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override public boolean onScale(ScaleGestureDetector detector) {
        gestureMoved = true;
        origination = ZoomPanListener.Origination.PINCH;
        applyScale(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        return true;
      }
    });
  }

  protected void setZoomPanListener(ZoomPanListener listener) {
    zoomPanListener = listener;
  }

  /**
   * Base (unscaled) size of the content.
   */
  public void setSize(int width, int height) {
    baseWidth = width;
    baseHeight = height;
    applyScale(scale, getWidth() / 2f, getHeight() / 2f);
    requestLayout();
    invalidate();
  }

  protected int getBaseWidth() {
    return baseWidth;
  }

  protected int getBaseHeight() {
    return baseHeight;
  }

  protected float getScale() {
    return scale;
  }

  public void setScaleLimits(float min, float max) {
    minScale = min;
    maxScale = max;
    applyScale(scale, getWidth() / 2f, getHeight() / 2f);
  }

  /**
   * Zooms around the centre of the view; the value is kept within the limits.
   */
  public void setScale(float newScale) {
    applyScale(newScale, getWidth() / 2f, getHeight() / 2f);
  }

  /**
   * Called after every change of scale.
   */
  public void onScaleChanged(float scale, float previousScale) {
  }

  private float constrainScale(float s) {
    float lowest = Math.max(minScale, SMALLEST_SCALE);
    if (baseWidth > 0 && baseHeight > 0 && getWidth() > 0 && getHeight() > 0) {
      float fill = Math.max(getWidth() / (float) baseWidth, getHeight() / (float) baseHeight);
      lowest = Math.max(lowest, fill);
    }
    float highest = Math.max(maxScale, SMALLEST_SCALE);
    lowest = Math.min(lowest, highest);
    return Math.max(lowest, Math.min(highest, s));
  }

  /**
   * The content point under (focusX, focusY) stays under it.
   */
  private void applyScale(float requested, float focusX, float focusY) {
    float newScale = constrainScale(requested);
    float previous = scale;
    if (newScale != previous) {
      float contentX = (getScrollX() + focusX) / previous;
      float contentY = (getScrollY() + focusY) / previous;
      scale = newScale;
      onScaleChanged(newScale, previous);
      if (zoomPanListener != null) {
        zoomPanListener.onZoomUpdate(newScale, origination);
      }
      requestLayout();
      scrollTo((int) (contentX * newScale - focusX), (int) (contentY * newScale - focusY));
      invalidate();
    } else {
      // Limits or size may have changed: the scroll position is checked again.
      scrollTo(getScrollX(), getScrollY());
    }
  }

  private int getScaledWidth() {
    return (int) (baseWidth * scale);
  }

  private int getScaledHeight() {
    return (int) (baseHeight * scale);
  }

  private int getMaxScrollX() {
    return Math.max(0, getScaledWidth() - getWidth());
  }

  private int getMaxScrollY() {
    return Math.max(0, getScaledHeight() - getHeight());
  }

  @Override public void scrollTo(int x, int y) {
    x = Math.max(0, Math.min(getMaxScrollX(), x));
    y = Math.max(0, Math.min(getMaxScrollY(), y));
    super.scrollTo(x, y);
  }

  @Override protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    super.onScrollChanged(l, t, oldl, oldt);
    if (zoomPanListener != null) {
      zoomPanListener.onPanUpdate(l, t, origination);
    }
  }

  @Override public void computeScroll() {
    if (scroller.computeScrollOffset()) {
      origination = ZoomPanListener.Origination.FLING;
      scrollTo(scroller.getCurrX(), scroller.getCurrY());
      if (scroller.isFinished()) {
        origination = null;
      } else {
        postInvalidateOnAnimation();
      }
    }
  }

  @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // The filling scale depends on the view size.
    applyScale(scale, w / 2f, h / 2f);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
    int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
    setMeasuredDimension(width, height);
    int childWidth = Math.max(getScaledWidth(), width);
    int childHeight = Math.max(getScaledHeight(), height);
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
      }
    }
  }

  /**
   * Children cover the whole scaled content (at least the view), from the content origin.
   */
  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
      }
    }
  }

  /**
   * Called for a touch that neither moved nor zoomed; x and y are view coordinates.
   */
  protected void onSingleTap(int x, int y) {
  }

  @Override public boolean dispatchTouchEvent(MotionEvent ev) {
    if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
      if (velocityTracker == null) {
        velocityTracker = VelocityTracker.obtain();
      } else {
        velocityTracker.clear();
      }
    }
    if (velocityTracker != null) {
      velocityTracker.addMovement(ev);
    }
    return super.dispatchTouchEvent(ev);
  }

  /**
   * Children get taps; a drag past the touch slop or a second finger is taken over for panning
   * and zooming.
   */
  @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        startGesture(ev);
        return false;
      case MotionEvent.ACTION_POINTER_DOWN:
        lastX = focusX(ev, -1);
        lastY = focusY(ev, -1);
        return true;
      case MotionEvent.ACTION_MOVE:
        if (!dragging && pastSlop(ev)) {
          startDrag();
          lastX = ev.getX();
          lastY = ev.getY();
        }
        return dragging;
      default:
        return dragging;
    }
  }

  @Override public boolean onTouchEvent(MotionEvent ev) {
    scaleDetector.onTouchEvent(ev);
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        startGesture(ev);
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        gestureMoved = true;
        lastX = focusX(ev, -1);
        lastY = focusY(ev, -1);
        break;
      case MotionEvent.ACTION_POINTER_UP:
        lastX = focusX(ev, ev.getActionIndex());
        lastY = focusY(ev, ev.getActionIndex());
        break;
      case MotionEvent.ACTION_MOVE: {
        float fx = focusX(ev, -1);
        float fy = focusY(ev, -1);
        if (!dragging && (ev.getPointerCount() > 1 || pastSlop(ev))) {
          startDrag();
        }
        if (dragging) {
          if (origination != ZoomPanListener.Origination.PINCH) {
            origination = ZoomPanListener.Origination.DRAG;
          }
          scrollBy((int) (lastX - fx), (int) (lastY - fy));
        }
        lastX = fx;
        lastY = fy;
        break;
      }
      case MotionEvent.ACTION_UP:
        if (dragging) {
          fling();
        } else if (!gestureMoved) {
          onSingleTap((int) ev.getX(), (int) ev.getY());
        }
        endGesture();
        break;
      case MotionEvent.ACTION_CANCEL:
        endGesture();
        break;
    }
    return true;
  }

  private void startGesture(MotionEvent ev) {
    scroller.forceFinished(true);
    downX = lastX = ev.getX();
    downY = lastY = ev.getY();
    dragging = false;
    gestureMoved = false;
    origination = null;
  }

  private void startDrag() {
    dragging = true;
    gestureMoved = true;
    ViewParent parent = getParent();
    if (parent != null) {
      parent.requestDisallowInterceptTouchEvent(true);
    }
  }

  private void endGesture() {
    dragging = false;
    if (scroller.isFinished()) {
      origination = null;
    }
  }

  private boolean pastSlop(MotionEvent ev) {
    return Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop;
  }

  private void fling() {
    if (velocityTracker == null) {
      return;
    }
    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
    int vx = (int) velocityTracker.getXVelocity();
    int vy = (int) velocityTracker.getYVelocity();
    if (Math.abs(vx) > minFlingVelocity || Math.abs(vy) > minFlingVelocity) {
      scroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0, getMaxScrollX(), 0, getMaxScrollY());
      origination = ZoomPanListener.Origination.FLING;
      postInvalidateOnAnimation();
    }
  }

  /**
   * Average of the pointers, leaving out the one at skipIndex (one going up), or -1 for none.
   */
  private static float focusX(MotionEvent ev, int skipIndex) {
    float sum = 0;
    int count = 0;
    for (int i = 0; i < ev.getPointerCount(); i++) {
      if (i != skipIndex) {
        sum += ev.getX(i);
        count++;
      }
    }
    return count > 0 ? sum / count : ev.getX();
  }

  private static float focusY(MotionEvent ev, int skipIndex) {
    float sum = 0;
    int count = 0;
    for (int i = 0; i < ev.getPointerCount(); i++) {
      if (i != skipIndex) {
        sum += ev.getY(i);
        count++;
      }
    }
    return count > 0 ? sum / count : ev.getY();
  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (velocityTracker != null) {
      velocityTracker.recycle();
      velocityTracker = null;
    }
  }
}
