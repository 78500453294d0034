// Stand-in for the TileView library's BitmapProvider (com.qozix.tileview): no registry serves that
// library, so this small replacement was written from the app's caller (views/FloorPlanView
// implements it to read tiles from its cache files).
package com.qozix.tileview.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import com.qozix.tileview.tiles.Tile;

/**
 * Supplies the picture of one tile. Called off the UI thread; null means the tile has no picture.
 */
public interface BitmapProvider {
  Bitmap getBitmap(Tile tile, Context context);
}
