// Stand-in for the TileView library's Tile (com.qozix.tileview): no registry serves that library,
// so this small replacement was written from the app's callers (views/FloorPlanView reads the
// column and row of the tile it is asked to load).
package com.qozix.tileview.tiles;

/**
 * One square piece of a detail level, by its column and row (both from 0, top-left first).
 */
public class Tile {
  private final int column;
  private final int row;

  public Tile(int column, int row) {
    this.column = column;
    this.row = row;
  }

  public int getColumn() {
    return column;
  }

  public int getRow() {
    return row;
  }
}
