/*
 * Holds one category, a title and a sort order, persisted as a row through Entity. Rows are sorted
 * by the "sort_order" column.
 */
package com.zalvinia.sarah.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

public class Category extends Entity {

	@SerializedName("title")
	private String title;
	
	@SerializedName("sort_order")
	private Integer sortOrder;

	public String getTitle() {
		return title;
	}

	/**
	 * A null sort order reads as 0, and that 0 is what getContentValues stores.
	 */
	public int getSortOrder() {
		return sortOrder != null ? sortOrder : 0;
	}
	
	@Override
	public ContentValues getContentValues(boolean forUpdate) {
		ContentValues cv = super.getContentValues(forUpdate);
		cv.put("title", title);
		cv.put("sort_order", getSortOrder());
		
		return cv;
	}

    @Override
    public String getSortBy() {
        return "sort_order";
    }

    @Override
	public boolean load(Cursor cursor) {
		// If the base fails to load, the title and sort order are not read.
		if (!super.load(cursor)) {
			return false;
		}
		try {
			title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			sortOrder = cursor.getInt(cursor.getColumnIndexOrThrow("sort_order"));
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}
}
