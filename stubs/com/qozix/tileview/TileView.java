// Stand-in for the TileView library (com.qozix.tileview): no registry serves that library, so this
// small replacement was written from the app's callers (views/FloorPlanView, which extends it, and
// views/FloorPlanViewContainer). It shows tiled detail levels whose tiles come from a
// BitmapProvider on a worker thread, and a marker layer, in a pannable and pinch-zoomable view.
package com.qozix.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.markers.MarkerLayout;
import com.qozix.tileview.tiles.Tile;
import com.qozix.tileview.widgets.ZoomPanLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Tiles are squares of TILE_SIZE pixels of a detail level; a level registered for scale s holds
 * the base image scaled by s, so tile (c, r) covers base pixels from c * TILE_SIZE / s. At any
 * scale the level with the smallest scale not below it is shown (else the largest). Only the
 * tiles in view are kept. Markers are placed in base coordinates through the marker layout.
 */
public class TileView extends ZoomPanLayout implements ZoomPanLayout.ZoomPanListener {

  private static final int TILE_SIZE = 256;

  private static class DetailLevel {
    final float scale;
    /** Names the level's tiles (e.g. "%d_%d.jpg"), so tiles of different levels never mix. */
    final Object data;

    DetailLevel(float scale, Object data) {
      this.scale = scale;
      this.data = data;
    }
  }

  private final MarkerLayout markerLayout;
  private final List<DetailLevel> detailLevels = new ArrayList<>();
  private final Map<String, Bitmap> loadedTiles = new HashMap<>();
  private final Set<String> pendingTiles = new HashSet<>();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
  private final RectF tileRect = new RectF();
  private ExecutorService tileLoader;
  private BitmapProvider bitmapProvider;
  private Context providerContext;
  private boolean paused;
  /** Raised whenever loaded tiles stop being valid, so loads started before are dropped. */
  private int generation;

  public TileView(Context context) {
    this(context, null);
  }

  public TileView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TileView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    providerContext = context;
    markerLayout = new MarkerLayout(context);
    addView(markerLayout);
    setZoomPanListener(this);
  }

  public MarkerLayout getMarkerLayout() {
    return markerLayout;
  }

  /**
   * Adds a level of tiles for the given scale; data names its tiles.
   */
  public void addDetailLevel(float scale, Object data) {
    detailLevels.add(new DetailLevel(scale, data));
    updateTiles();
  }

  public void setBitmapProvider(BitmapProvider provider) {
    bitmapProvider = provider;
    clearTiles();
    updateTiles();
  }

  @Override public void setSize(int width, int height) {
    super.setSize(width, height);
    clearTiles();
    updateTiles();
  }

  /**
   * Places a marker at base point (x, y); anchors are fractions of the marker's own size.
   */
  public void addMarker(View view, double x, double y, float anchorX, float anchorY) {
    markerLayout.addMarker(view, x, y, anchorX, anchorY);
  }

  public void moveMarker(View view, double x, double y) {
    markerLayout.moveMarker(view, x, y);
  }

  public void removeMarker(View view) {
    markerLayout.removeMarker(view);
  }

  /**
   * Stops loading tiles; tiles already shown stay.
   */
  public void pause() {
    paused = true;
    generation++;
    pendingTiles.clear();
  }

  public void resume() {
    paused = false;
    updateTiles();
  }

  /**
   * Forgets the detail levels, tiles and bitmap provider, ready for another plan; the context is
   * the one handed to the bitmap provider from now on.
   */
  public void reinit(Context context) {
    providerContext = context;
    detailLevels.clear();
    bitmapProvider = null;
    clearTiles();
    invalidate();
  }

  /**
   * Scrolls back to the top-left corner of the content.
   */
  public void resetToOrigin() {
    scrollTo(0, 0);
    updateTiles();
  }

  @Override public void onPanUpdate(int x, int y, ZoomPanLayout.ZoomPanListener.Origination origin) {
    updateTiles();
  }

  @Override public void onZoomUpdate(float scale, ZoomPanLayout.ZoomPanListener.Origination origin) {
    updateTiles();
  }

  @Override public void onScaleChanged(float scale, float previousScale) {
    super.onScaleChanged(scale, previousScale);
    markerLayout.setScale(scale);
  }

  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    updateTiles();
  }

  @Override protected void onSingleTap(int x, int y) {
    markerLayout.dispatchMarkerTap(x + getScrollX(), y + getScrollY());
  }

  private void clearTiles() {
    generation++;
    loadedTiles.clear();
    pendingTiles.clear();
  }

  private DetailLevel currentLevel() {
    DetailLevel best = null;
    DetailLevel largest = null;
    float scale = getScale();
    for (DetailLevel level : detailLevels) {
      if (largest == null || level.scale > largest.scale) {
        largest = level;
      }
      if (level.scale >= scale && (best == null || level.scale < best.scale)) {
        best = level;
      }
    }
    return best != null ? best : largest;
  }

  private static String tileKey(DetailLevel level, int column, int row) {
    return level.scale + "/" + level.data + "/" + column + "/" + row;
  }

  /**
   * Range of tile columns or rows of a level that are in view: {first, last}, empty if first > last.
   */
  private int[] visibleRange(DetailLevel level, int scroll, int viewSize, int baseSize) {
    float levelPerContent = level.scale / getScale();
    int count = (int) Math.ceil(baseSize * level.scale / TILE_SIZE);
    int first = (int) Math.floor(scroll * levelPerContent / TILE_SIZE);
    int last = (int) Math.floor((scroll + viewSize - 1) * levelPerContent / TILE_SIZE);
    return new int[] {Math.max(0, first), Math.min(count - 1, last)};
  }

  /**
   * Drops tiles out of view and starts loading the missing ones in view.
   */
  private void updateTiles() {
    DetailLevel level = currentLevel();
    if (level == null || getWidth() == 0 || getHeight() == 0) {
      return;
    }
    int[] columns = visibleRange(level, getScrollX(), getWidth(), getBaseWidth());
    int[] rows = visibleRange(level, getScrollY(), getHeight(), getBaseHeight());
    Set<String> wanted = new HashSet<>();
    for (int c = columns[0]; c <= columns[1]; c++) {
      for (int r = rows[0]; r <= rows[1]; r++) {
        wanted.add(tileKey(level, c, r));
      }
    }
    Iterator<String> it = loadedTiles.keySet().iterator();
    while (it.hasNext()) {
      if (!wanted.contains(it.next())) {
        it.remove();
      }
    }
    pendingTiles.retainAll(wanted);
    if (!paused && bitmapProvider != null) {
      for (int c = columns[0]; c <= columns[1]; c++) {
        for (int r = rows[0]; r <= rows[1]; r++) {
          String key = tileKey(level, c, r);
          if (!loadedTiles.containsKey(key) && !pendingTiles.contains(key)) {
            pendingTiles.add(key);
            loadTile(key, new Tile(c, r));
          }
        }
      }
    }
    invalidate();
  }

  private void loadTile(final String key, final Tile tile) {
    if (tileLoader == null) {
      tileLoader = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override public Thread newThread(Runnable r) {
          Thread thread = new Thread(r, "TileView tiles");
          thread.setDaemon(true);
          return thread;
        }
      });
    }
    final BitmapProvider provider = bitmapProvider;
    final Context context = providerContext;
    final int loadGeneration = generation;
    tileLoader.execute(new Runnable() {
      @Override public void run() {
        Bitmap bitmap = null;
        try {
          bitmap = provider.getBitmap(tile, context);
        } catch (RuntimeException e) {
          e.printStackTrace();
        }
        final Bitmap result = bitmap;
        mainHandler.post(new Runnable() {
          @Override public void run() {
            if (loadGeneration != generation || !pendingTiles.remove(key)) {
              return;
            }
            if (result != null) {
              loadedTiles.put(key, result);
              invalidate();
            }
          }
        });
      }
    });
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    DetailLevel level = currentLevel();
    if (level == null || loadedTiles.isEmpty()) {
      return;
    }
    // Content pixels per level pixel.
    float factor = getScale() / level.scale;
    int[] columns = visibleRange(level, getScrollX(), getWidth(), getBaseWidth());
    int[] rows = visibleRange(level, getScrollY(), getHeight(), getBaseHeight());
    for (int c = columns[0]; c <= columns[1]; c++) {
      for (int r = rows[0]; r <= rows[1]; r++) {
        Bitmap bitmap = loadedTiles.get(tileKey(level, c, r));
        if (bitmap != null && !bitmap.isRecycled()) {
          float left = c * TILE_SIZE * factor;
          float top = r * TILE_SIZE * factor;
          tileRect.set(left, top, left + bitmap.getWidth() * factor, top + bitmap.getHeight() * factor);
          canvas.drawBitmap(bitmap, null, tileRect, tilePaint);
        }
      }
    }
  }

  @Override protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (tileLoader != null) {
      tileLoader.shutdownNow();
      tileLoader = null;
    }
    generation++;
    pendingTiles.clear();
  }
}
