// Stand-in for the TileView library's MarkerLayout (com.qozix.tileview): no registry serves that
// library, so this small replacement was written from the app's callers (views/FloorPlanView walks
// its marker children, hit-tests them and listens for marker taps).
package com.qozix.tileview.markers;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds marker views at points of the base (unscaled) content. A marker keeps its own size at any
 * scale; its anchors are fractions of its own size added to the scaled point (-0.5, -0.5 centres
 * it there). Coordinates of this layout are scaled content pixels.
 */
public class MarkerLayout extends ViewGroup {

  public interface MarkerTapListener {
    void onMarkerTap(View view, int x, int y);
  }

  private static class MarkerParams extends ViewGroup.LayoutParams {
    double x;
    double y;
    float anchorX;
    float anchorY;

    MarkerParams(int width, int height, double x, double y, float anchorX, float anchorY) {
      super(width, height);
      this.x = x;
      this.y = y;
      this.anchorX = anchorX;
      this.anchorY = anchorY;
    }
  }

  private float scale = 1f;
  private MarkerTapListener markerTapListener;
  private final Rect hitRect = new Rect();

  public MarkerLayout(Context context) {
    super(context);
    setClipChildren(false);
  }

  public void setMarkerTapListener(MarkerTapListener listener) {
    markerTapListener = listener;
  }

  public void setScale(float scale) {
    this.scale = scale;
    requestLayout();
  }

  /**
   * The marker keeps the width and height of its own layout params, if it has any.
   */
  public void addMarker(View view, double x, double y, float anchorX, float anchorY) {
    ViewGroup.LayoutParams own = view.getLayoutParams();
    int width = own != null ? own.width : LayoutParams.WRAP_CONTENT;
    int height = own != null ? own.height : LayoutParams.WRAP_CONTENT;
    addView(view, new MarkerParams(width, height, x, y, anchorX, anchorY));
  }

  public void moveMarker(View view, double x, double y) {
    ViewGroup.LayoutParams params = view.getLayoutParams();
    if (params instanceof MarkerParams) {
      ((MarkerParams) params).x = x;
      ((MarkerParams) params).y = y;
      requestLayout();
    }
  }

  public void removeMarker(View view) {
    removeView(view);
  }

  /**
   * The topmost visible marker containing the point (in this layout's coordinates), or null.
   */
  public View processHit(int x, int y) {
    for (int i = getChildCount() - 1; i >= 0; i--) {
      View child = getChildAt(i);
      if (child.getVisibility() == VISIBLE) {
        child.getHitRect(hitRect);
        if (hitRect.contains(x, y)) {
          return child;
        }
      }
    }
    return null;
  }

  /**
   * Tells the tap listener about the marker at the point, if there is one.
   */
  public void dispatchMarkerTap(int x, int y) {
    View hit = processHit(x, y);
    if (hit != null && markerTapListener != null) {
      markerTapListener.onMarkerTap(hit, x, y);
    }
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() != GONE) {
        measureChild(child, unspecified, unspecified);
      }
    }
    setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
  }

  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE || !(child.getLayoutParams() instanceof MarkerParams)) {
        continue;
      }
      MarkerParams params = (MarkerParams) child.getLayoutParams();
      int width = child.getMeasuredWidth();
      int height = child.getMeasuredHeight();
      int left = (int) Math.round(params.x * scale + params.anchorX * width);
      int top = (int) Math.round(params.y * scale + params.anchorY * height);
      child.layout(left, top, left + width, top + height);
    }
  }
}
