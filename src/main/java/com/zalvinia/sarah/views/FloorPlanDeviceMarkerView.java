/*
 * Builds one floor plan marker from a ViewItem. setView looks up the item's display item and
 * inflates one of three layouts: device image, device text or action. It then colours the
 * background circle and hides the close button. The floor plan later drives the marker through
 * setDeleteEnabled, which shows the close button and forwards its click to the OnDeleteListener.
 * It also calls markActionStarted and markActionDone, which recolour an action marker's border and
 * icon tint. setView must run before the other methods, because it fills the child view fields.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.ViewDisplayItem;
import com.zalvinia.sarah.data.ViewItem;
import com.zalvinia.sarah.utils.SarahLog;
import com.zalvinia.sarah.utils.UI;
import com.zalvinia.sarah.utils.Utils;

public class FloorPlanDeviceMarkerView extends RelativeLayout {

  private static final String TAG = "FloorPlanDevMarkerView";
  Handler h = new Handler();
  /**
   * Set only for action markers and stays null for image and text markers, so isAction returns
   * false for those.
   */
  Integer actionId;
  BackgroundCircleView backgroundCircleView;
  View close;
  OnDeleteListener onDeleteListener;
  ViewDisplayItem displayItem;
  ViewItem viewItem;
  ImageView icon;

  public FloorPlanDeviceMarkerView(Context context) {
    super(context);
  }

  public FloorPlanDeviceMarkerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public FloorPlanDeviceMarkerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ViewItem getViewItem() {
    return viewItem;
  }

  /**
   * If view is null or no display item matches its id, nothing is inflated and the child view
   * fields stay null. Each branch hides the close button and applies the same fallback colours: a
   * 220-alpha dark grey fill and a half-transparent white border.
   */
  public void setView(ViewItem view) {
    this.viewItem = view;
    if (view != null) {
      displayItem = Utils.data().getViewDisplayItem(view.getDisplayItem());
      if (displayItem != null) {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (displayItem.isDeviceImage()) {
          inflater.inflate(R.layout.floor_plan_device_marker, this, true);
          backgroundCircleView = findViewById(R.id.background_circle_view);
          close = findViewById(R.id.close);
          icon = findViewById(R.id.icon);

          setDeleteEnabled(false); //hidden until the floor plan enables delete mode

          setIcon(displayItem.getImage(), (int) Utils.dpToFloatPx(getContext(), 22));

          backgroundCircleView.setColors(parseColor(displayItem.getBackgroundColor(), Color.argb(220, 61, 61, 61)), parseColor(displayItem.getBorderColor(), Color.argb(128, 255, 255, 255)));
        } else if (displayItem.isDeviceText()) {
          inflater.inflate(R.layout.floor_plan_text_marker, this, true);
          backgroundCircleView = findViewById(R.id.background_circle_view);
          close = findViewById(R.id.close);
          TextView text = findViewById(R.id.text);
          text.setText(displayItem.getDisplayText());

          setDeleteEnabled(false); //hidden until the floor plan enables delete mode

          backgroundCircleView.setColors(parseColor(displayItem.getBackgroundColor(), Color.argb(220, 61, 61, 61)), parseColor(displayItem.getBorderColor(), Color.argb(128, 255, 255, 255)));
        } else {
          actionId = displayItem.getAction();

          inflater.inflate(R.layout.floor_plan_action_marker, this, true);
          backgroundCircleView = findViewById(R.id.background_circle_view);
          close = findViewById(R.id.close);
          icon = findViewById(R.id.icon);

          setDeleteEnabled(false); //hidden until the floor plan enables delete mode

          // This local shadows the icon field. An image id of 0 means none was set, so the linked
          // action's icon is used instead; if that action is not found, the id stays 0.
          int icon = displayItem.getImage();
          if (icon == 0) {
            Action action = Utils.data().getAction(actionId);
            if (action != null) {
              icon = action.getIcon();
            }
          }

          setIcon(icon, (int) Utils.dpToFloatPx(getContext(), 32));
          setWhiteIcon();

          backgroundCircleView.setColors(parseColor(displayItem.getBackgroundColor(), Color.argb(220, 61, 61, 61)), parseColor(displayItem.getBorderColor(), Color.argb(128, 255, 255, 255)));
          backgroundCircleView.setSquare(true);
        }
      }
    }
  }

  public void markActionDone() {
    SarahLog.d(TAG, "markActionDone");
    backgroundCircleView.setColors(parseColor(displayItem.getBackgroundColor(), Color.argb(220, 61, 61, 61)), parseColor(displayItem.getBorderColor(), Color.argb(128, 255, 255, 255)));
    backgroundCircleView.invalidate();
    setWhiteIcon();
    invalidate();
  }

  public void markActionStarted() {
    SarahLog.d(TAG, "markActionStarted");
    // While the action runs, the border becomes opaque blue (0, 127, 255) and the icon is tinted
    // brightBlue. markActionDone restores the display item's border colour and the white tint.
    backgroundCircleView.setColors(parseColor(displayItem.getBackgroundColor(), Color.argb(220, 61, 61, 61)), Color.argb(255, 0, 127, 255));
    setBlueIcon();
    backgroundCircleView.invalidate();
    invalidate();
  }

  private void setWhiteIcon() {
    int color = ContextCompat.getColor(getContext(), R.color.whiteTwo);
    icon.setColorFilter(color);
  }

  private void setBlueIcon() {
    int color = ContextCompat.getColor(getContext(), R.color.brightBlue);
    icon.setColorFilter(color);
  }

  /**
   * Compares against the action id that setView stored.
   */
  public boolean isAction(Action a) {
    return actionId != null && a.getId() == actionId;
  }

  private void setIcon(int imageid, int size) {
    UI.loadImageKeepAspect(imageid, size, size, icon);
  }

  /**
   * The click listener is attached only when enabling. Disabling just hides the button with GONE,
   * so it takes no layout space.
   */
  public void setDeleteEnabled(boolean enabled) {
    close.setVisibility(enabled ? VISIBLE : GONE);
    if (enabled) {
      close.setOnClickListener(new OnSingleClickListener() {
        @Override public void onSingleClick(View view) {
          if (onDeleteListener != null) {
            onDeleteListener.onDelete(FloorPlanDeviceMarkerView.this);
          }
        }
      });
    }
  }

  public FloorPlanDeviceMarkerView setOnDeleteListener(OnDeleteListener onDeleteListener) {
    this.onDeleteListener = onDeleteListener;
    return this;
  }

  /**
   * Only null falls back to def; a malformed string makes Color.parseColor throw. An eight-digit
   * string is read as RRGGBBAA: Color.parseColor takes its first byte as alpha, so the channels
   * are rotated back. Example: "#3D3D3DDC" parses as alpha 0x3D, red 0x3D, green 0x3D, blue 0xDC,
   * and argb(0xDC, 0x3D, 0x3D, 0x3D) gives 220-alpha dark grey, the same as the fill default.
   */
  public static int parseColor(String color, int def) {
    SarahLog.d(TAG, "parseColor " + color);
    if (color != null) {
      int col = Color.parseColor(color);
      SarahLog.d(TAG, "parseColor A " + Color.blue(col) + " R " + Color.alpha(col) + " G " + Color.red(col) + " B " + Color.green(col));
      col = Color.argb(Color.blue(col), Color.alpha(col), Color.red(col), Color.green(col));

      SarahLog.d(TAG, "parseColor OUT: " + Integer.toHexString(col));
      return col;

    }
    return def;
  }

  public interface OnDeleteListener {
    void onDelete(FloorPlanDeviceMarkerView marker);
  }
}
