/*
 * Base view for grid tiles. It fixes its own layout size from a dimension resource and takes its
 * sort order from the favorite a subclass returns. Screens get tile actions through TileActivator,
 * and DeletionListener carries a single delete callback. Subclasses provide getFavorite() and
 * override setAvailableForDeletion() to show their handles.
 */
package com.zalvinia.sarah.views;

import android.content.Context;
import android.widget.FrameLayout;

import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Favorite;

/**
 * Square tile shown in the tablet grids (FancyHorizontalGridLayout, FancyVerticalGridLayout) and
 * moved there by TileDragger. Subclasses inflate their content into the tile.
 */
public abstract class Tile extends FrameLayout {

    /**
     * Callbacks of the screen that shows the tiles.
     */
    public interface TileActivator {
        void openTile(Tile tile);

        /**
         * Called after a drag-and-drop reorder with the sort order of the tile that held the
         * target position.
         */
        void moveTile(Tile tile, int sortOrder);

        void deleteTile(Tile tile);
    }

    public interface DeletionListener {
        void onDelete(Tile tile);
    }

    public Tile(Context context) {
        super(context);
        // The grids measure tiles AT_MOST their layout params, so the tile brings a fixed size.
        int size = getResources().getDimensionPixelSize(R.dimen.tablet_favorite_tile_width);
        setLayoutParams(new LayoutParams(size, size));
    }

    /**
     * The favorite the tile shows, or null for a plain device tile.
     */
    public abstract Favorite getFavorite();

    /**
     * Sort order of the favorite behind the tile; tiles without a favorite sort as 0.
     */
    public int getSortOrder() {
        Favorite favorite = getFavorite();
        return favorite != null ? favorite.getSortOrder() : 0;
    }

    /**
     * Edit mode on or off. The base tile has no handles of its own; subclasses show their delete
     * and drag handles.
     */
    public void setAvailableForDeletion(boolean available) {
    }
}
