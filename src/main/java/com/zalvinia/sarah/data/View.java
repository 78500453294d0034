/*
 * Represents a view, a laid-out screen with a title, sort order, background and size, together
 * with the ViewItems placed on it. Its items are read lazily from the ViewItem table, filtered by
 * this view's id. save writes the view row first, then each item stamped with this view's id, then
 * deletes the item ids listed as deleted. Views sort by sort_order.
 */
package com.zalvinia.sarah.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalvinia.sarah.utils.Database;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class View extends Entity {

	@SerializedName("title")
	private String			title;
	@SerializedName("sort_order")
	private int				sortOrder;
	@SerializedName("background")
	private int				background;
	@SerializedName("width")
	private int				width;
	@SerializedName("height")
	private int				height;
    @SerializedName("items")
    private List<ViewItem>  items;
	@SerializedName("items_deleted")
	private List<Integer>	itemsDeleted;

	public String getTitle() {
		return title;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public int getBackground() {
		return background;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public List<ViewItem> getItems() {
		if (items == null) {
            // acquire and release surround both the query and the reading of the cursor.
            Database.acquire();
            // Uses the same order as ViewItem.getSortBy: lowest position_z first, with ties broken
            // by id.
            Cursor cursor = Database.query(ViewItem.class.getSimpleName(), null, "view = ?", new String[]{ String.valueOf(id) }, "position_z, id");
			ArrayList<ViewItem> list = new ArrayList<ViewItem>();
			while (cursor.moveToNext()) {
                ViewItem item = new ViewItem();
                item.load(cursor);
                list.add(item);
			}
			cursor.close();
			Database.release();
			// Cached after the first query. Later calls return this list without querying again
			// until setItems replaces it.
			items = list;
		}
		return items;
	}

    public void setItems(List<ViewItem> items) {
        this.items = items;
    }

    public void setItemsDeleted(List<Integer> itemsDeleted) {
        this.itemsDeleted = itemsDeleted;
    }

    @Override
	public String getSortBy() {
		return "sort_order";
	}


	@Override
	public ContentValues getContentValues(boolean update) {
		ContentValues cv = super.getContentValues(update);
		// Inserts and updates write the same full set of columns; a null title is written as null.
		cv.put("title",			title);
		cv.put("sort_order",	sortOrder);
		cv.put("background",	background);
		cv.put("width",			width);
		cv.put("height",		height);
		return cv;
	}

	@Override
	public boolean load(Cursor cursor) {
        boolean ret = true;
        if (ret && super.load(cursor)) {
            try {
                title	   = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                sortOrder  = cursor.getInt   (cursor.getColumnIndexOrThrow("sort_order"));
                background = cursor.getInt   (cursor.getColumnIndexOrThrow("background"));
                width      = cursor.getInt   (cursor.getColumnIndexOrThrow("width"));
                height     = cursor.getInt   (cursor.getColumnIndexOrThrow("height"));
            }
            catch (Exception e) {
                ret = false;
            }
        }
        else {
            ret = false;
        }
		return ret;
	}

	@Override
	public boolean save() {
		// Items are written and deleted only when the view row itself saved.
		if (super.save()) {
			if (items != null) {
				for (ViewItem item : items) {
					// Stamps this view's id so the row points at this view and matches ViewItem's
					// id-and-view where clause.
					item.setView(id);
					if (!item.save()) {
						// The first item that fails stops the loop, so the deletions below are
						// skipped.
						return false;
					}
				}
			}

			if (itemsDeleted != null) {
				// One instance is reused; setting both id and view limits each delete to an item
				// that belongs to this view.
				ViewItem viewItem = new ViewItem();
				for (int itemId : itemsDeleted) {
					viewItem.setId(itemId);
					viewItem.setView(id);
					viewItem.delete();
				}
			}

			return true;
		}
		return false;
	}
}
