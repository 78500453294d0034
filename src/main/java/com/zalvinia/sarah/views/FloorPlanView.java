/*
 * Shows a zoomable, tiled floor plan image with one marker per item of a stored view, and lets the
 * user move, add and delete markers. init sets the image size and tile source, then builds the
 * markers through updateMarkers, which reloads the view from Utils.data(). An edit mode decides
 * whether taps select items, drags move markers, or close buttons ask for deletion. Changes are
 * reported to the ItemListener rather than stored here. Pan and zoom are kept in x, y and scale,
 * which the touch and placement maths rely on, and are pushed to the UpdateListener.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.ViewDisplayItem;
import com.zalvinia.sarah.data.ViewItem;
import com.zalvinia.sarah.utils.FloorBackgroundImageCache;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.Utils;
import com.qozix.tileview.TileView;
import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.markers.MarkerLayout;
import com.qozix.tileview.widgets.ZoomPanLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FloorPlanView extends TileView implements FloorPlanDeviceMarkerView.OnDeleteListener {
  private static final String TAG = "FloorPlanView";
  String basePath;
  int width;
  int height;
  com.zalvinia.sarah.data.View sarahView;
  private UpdateListener updateListener;
  private ItemListener itemListener;

  enum EditMode {
    NONE,
    MOVE,
    ADD,
    DELETE
  }

  /**
   * Decides tap, drag and close-button behaviour. Every mode switch goes through finishEditMode
   * first, so the previous mode's buttons and animations are cleared.
   */
  EditMode editMode = EditMode.NONE;
  /**
   * Current zoom and pan offset in zoomed pixels, updated by the pan and zoom callbacks below.
   */
  float scale = 1f;
  int x = 0;
  int y = 0;
  /**
   * Marker picked by the touch hit test in move mode; null when no drag is in progress.
   */
  View draggedView;

  static Random random = new Random(System.currentTimeMillis());

  public FloorPlanView(Context context) {
    super(context);
  }

  public FloorPlanView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FloorPlanView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void finishEditMode() {
    editMode = EditMode.NONE;
    setDeleteEnabled(false);
    stopAllViewsAnims();
  }

  private void stopAllViewsAnims() {
    // Casts every marker layout child, so only FloorPlanDeviceMarkerView instances may be added to
    // that layout.
    for (int i = 0; i < getMarkerLayout().getChildCount(); ++i) {
      FloorPlanDeviceMarkerView c = (FloorPlanDeviceMarkerView) getMarkerLayout().getChildAt(i);
      c.clearAnimation();
    }
  }

  public void editPosition() {
    finishEditMode();
    editMode = EditMode.MOVE;
    for (int i = 0; i < getMarkerLayout().getChildCount(); ++i) {
      final FloorPlanDeviceMarkerView c = (FloorPlanDeviceMarkerView) getMarkerLayout().getChildAt(i);

      Animation myAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
      // A random start offset of 0 to 19 ms keeps the markers from shaking in step.
      myAnimation.setStartOffset(random.nextInt(20));
      c.startAnimation(myAnimation);
    }
  }

  public void addIcons() {
    finishEditMode();
    editMode = EditMode.ADD;
  }

  /**
   * Only the first marker linked to the action is updated.
   */
  public void markAction(Action a, boolean finished) {
    for (int i = 0; i < getMarkerLayout().getChildCount(); ++i) {
      FloorPlanDeviceMarkerView c = (FloorPlanDeviceMarkerView) getMarkerLayout().getChildAt(i);
      if (c.isAction(a)) {
        if (finished) {
          c.markActionDone();
        } else {
          c.markActionStarted();
        }
        invalidate();
        break;
      }
    }
  }

  /**
   * Converts a screen position to fractions of the full image: add the pan offset, divide by
   * scale, then divide by the image size. Y is flipped so positions count from the bottom.
   * Example: 100 dp at density 2 is 200 px; with pan x 0, view width 600, image width 1000 and
   * scale 1, x1 is (200 + 300) / 1000 = 0.5. The item is passed to the listener only; no marker is
   * created here.
   */
  public void createViewItemDontAdd(ViewDisplayItem item, float y1) {
    ViewItem v = new ViewItem();
    v.setDisplayItem(item.getId());
    //spawn in the middle of the view
    float x1 = ((Utils.dpToFloatPx(getContext(), 100) + x + getWidth() * 0.5f) / width / scale);
    float y = 1f - ((y1 + this.y) / height / scale);
    v.setPositionX(x1);
    v.setPositionY(y);

    onItemAdded(v);
  }


  public FloorPlanDeviceMarkerView addIcon(ViewItem v) {
    FloorPlanDeviceMarkerView marker = (FloorPlanDeviceMarkerView) new FloorPlanDeviceMarkerView(getContext(), null).setOnDeleteListener(this);
    marker.setView(v);
    // The stored fractions become full-image pixels, with Y flipped back, and anchors of -0.5
    // centre the marker on that point.
    addMarker(marker, v.getPositionX() * width, (1f - v.getPositionY()) * height, -0.5f, -0.5f);
    return marker;
  }

  /**
   * Returns the markers' own ViewItem objects, whose positions drags have already updated.
   */
  public ArrayList<ViewItem> getViewItems() {
    ArrayList<ViewItem> result = new ArrayList<>();
    for (int i = 0; i < getMarkerLayout().getChildCount(); ++i) {
      FloorPlanDeviceMarkerView c = (FloorPlanDeviceMarkerView) getMarkerLayout().getChildAt(i);
      result.add(c.getViewItem());
    }
    return result;

  }

  public void removeIcons() {
    finishEditMode();
    editMode = EditMode.DELETE;
    setDeleteEnabled(true);
  }

  private void setDeleteEnabled(boolean enabled) {
    for (int i = 0; i < getMarkerLayout().getChildCount(); ++i) {
      FloorPlanDeviceMarkerView c = (FloorPlanDeviceMarkerView) getMarkerLayout().getChildAt(i);
      c.setDeleteEnabled(enabled);
    }
  }

  public boolean isEditing() {
    return editMode != EditMode.NONE;
  }

  public Integer getSarahViewId() {
    return sarahView != null ? Integer.valueOf(sarahView.getId()) : null;
  }

  /**
   * The tap listener reports a selection only outside edit modes. The %d_%d.jpg pattern is passed
   * to the detail level, but FileBitmapProvider builds tile paths itself from basePath, column and
   * row.
   */
  public void init(String basePath, int width, int height, final com.zalvinia.sarah.data.View sarahView) {
    this.sarahView = sarahView;
    this.basePath = basePath;
    this.width = width;
    this.height = height;


    setSize(width, height);

    getMarkerLayout().removeAllViews();
    updateMarkers();

    getMarkerLayout().setMarkerTapListener(new MarkerLayout.MarkerTapListener() {
      @Override public void onMarkerTap(View view, int x, int y) {
        if (editMode == EditMode.NONE && itemListener != null) {
          FloorPlanDeviceMarkerView marker = (FloorPlanDeviceMarkerView) view;
          itemListener.onItemSelected(marker.getViewItem());
        }
      }
    });

    addDetailLevel(1.00f, "%d_%d.jpg");
    setBitmapProvider(new FileBitmapProvider());
    setBackgroundResource(R.color.blackFour);
  }

  /**
   * Rebuilds all markers from a fresh copy of the stored view, fetched by id. If that lookup
   * returns null, sarahView becomes null and later calls do nothing. New markers start without
   * close buttons or shaking, so the current delete or move mode is reapplied at the end.
   */
  public synchronized void updateMarkers() {
    if (sarahView != null) {
      draggedView = null;
      for (int i = 0; i < getChildCount(); ++i) {
        SarahLog.d(TAG, "remove myviews: " + getChildAt(i));
      }
      SarahLog.d(TAG, "Remove before " + getMarkerLayout().getChildCount());
      stopAllViewsAnims();
      getMarkerLayout().removeAllViews();
      SarahLog.d(TAG, "Remove after " + getMarkerLayout().getChildCount());
      sarahView = Utils.data().getView(sarahView.getId());
      if (sarahView != null) {
        List<ViewItem> vis = sarahView.getItems();
        for (ViewItem v : vis) {
          SarahLog.d(TAG, "updateMarkers adding icon " + v.getId());
          addIcon(v);
        }
      }
      SarahLog.d(TAG, "Remove after2 " + getMarkerLayout().getChildCount());
      if (editMode == EditMode.DELETE) {
        setDeleteEnabled(true);
      } else if (editMode == EditMode.MOVE) {
        editPosition();
      }
    }
  }

  @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (editMode == EditMode.MOVE) {
      // Touch coordinates plus the pan offset give the point in zoomed content, which the hit test
      // uses. The event still goes to super, so a hit only arms onTouchEvent.
      View child = getMarkerLayout().processHit((int) ev.getX() + x, (int) ev.getY() + y);
      if (child != null) {
        draggedView = child;
      }
    }
    return super.onInterceptTouchEvent(ev);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    // While a marker is being dragged, every event is consumed, so the floor plan does not pan.
    if (editMode == EditMode.MOVE && draggedView != null) {
      final float touchX = event.getX();
      final float touchY = event.getY();

      switch (event.getAction()) {
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP: {
          // The listener learns about the move only when the finger lifts or the gesture is
          // cancelled.
          onItemMoved((FloorPlanDeviceMarkerView) draggedView);
          draggedView = null;
          break;
        }
        case MotionEvent.ACTION_MOVE: {
          // Touch plus pan, divided by scale, gives the point in full-image pixels. Example: pan x
          // 400, touch 200 and scale 2 give 300; with image width 1000, updateMarkerPosition
          // stores 0.3.
          float x2 = (x + touchX) / scale;
          float y2 = (y + touchY) / scale;
          moveMarker(draggedView, x2, y2);
          updateMarkerPosition((FloorPlanDeviceMarkerView) draggedView, x2, y2);
          break;
        }
      }
      return true;
    } else {
      return super.onTouchEvent(event);
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    notifyListener();
  }

  @Override public void onPanUpdate(int x, int y, ZoomPanLayout.ZoomPanListener.Origination origin) {
    super.onPanUpdate(x, y, origin);
    this.x = x;
    this.y = y;
    notifyListener();
  }

  @Override public void onZoomUpdate(float scale, ZoomPanLayout.ZoomPanListener.Origination origin) {
    super.onZoomUpdate(scale, origin);
    this.scale = scale;
    notifyListener();
  }

  @Override public void onScaleChanged(float scale, float previousScale) {
    super.onScaleChanged(scale, previousScale);
    this.scale = scale;
    notifyListener();
  }


  private class FileBitmapProvider implements BitmapProvider {
    @Override
    public Bitmap getBitmap(com.qozix.tileview.tiles.Tile tile, Context context) {

      File inputFile = new File(FloorBackgroundImageCache.getPieceFileName(basePath, tile.getColumn(), tile.getRow()));

      // BitmapFactory.decodeFile returns null when the file is absent or cannot be decoded.
      Bitmap b = BitmapFactory.decodeFile(inputFile.getAbsolutePath());
      return b;

    }
  }

  public void setUpdateListener(UpdateListener updateListener) {
    this.updateListener = updateListener;
  }

  private void notifyListener() {
    if (updateListener != null) {
      updateListener.onVisibleRectChanged(scale, x, y, getWidth(), getHeight(), width, height);
    }
  }

  public void setItemListener(ItemListener deleteListener) {
    this.itemListener = deleteListener;
  }

  /**
   * With a listener, the marker is removed only after the user confirms with the positive button;
   * without one, it is taken out of the layout directly.
   */
  @Override public void onDelete(final FloorPlanDeviceMarkerView markerView) {
    if (itemListener != null) {
      itemListener.showDeleteConfirmation(markerView, new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          if (which == DialogInterface.BUTTON_POSITIVE) {
            removeMarker(markerView);
          }
        }
      });
    } else {
      super.removeMarker(markerView);
    }
  }

  /**
   * Reports the item to itemListener without calling super, so the marker view itself stays in the
   * marker layout here.
   */
  @Override public void removeMarker(View view) {
    if (itemListener != null) {
      itemListener.onItemDeleted(((FloorPlanDeviceMarkerView) view).getViewItem());
    }
  }

  private void updateMarkerPosition(FloorPlanDeviceMarkerView markerView, float x, float y) {
    markerView.getViewItem().setPositionX(x / width);
    // The inverse of the placement in addIcon: pixels become fractions of the image, with Y
    // measured from the bottom.
    markerView.getViewItem().setPositionY(1f - y / height);
  }

  private void onItemMoved(FloorPlanDeviceMarkerView markerView) {
    if (itemListener != null) {
      itemListener.onItemMoved(markerView.getViewItem());
    }
  }

  private void onItemAdded(ViewItem viewItem) {
    if (itemListener != null) {
      itemListener.onItemAdded(viewItem);
    }
  }

  public interface ItemListener {
    void onItemSelected(ViewItem viewItem);

    void showDeleteConfirmation(FloorPlanDeviceMarkerView markerView, DialogInterface.OnClickListener listener);

    void onItemDeleted(ViewItem viewItem);

    void onItemMoved(ViewItem viewItem);

    void onItemAdded(ViewItem viewItem);
  }

  /**
   * Clears the marker views only; sarahView is kept, so updateMarkers can rebuild them.
   */
  public void removeAllMarkers() {
    getMarkerLayout().removeAllViews();
  }

  public interface UpdateListener {
    void onVisibleRectChanged(float scale, int x, int y, int width, int height, int fullWidth, int fullHeight);
  }
}
