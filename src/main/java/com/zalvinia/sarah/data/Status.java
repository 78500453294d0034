/*
 * Stores one attribute and value pair for an entity id, filled from JSON by Gson or from a
 * database row. The id and attribute together select the row for updates.
 */
package com.zalvinia.sarah.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

public class Status extends Entity {

	@SerializedName("attribute")
	private Object attribute;
	@SerializedName("value")
	private Object value;

	/**
	 * Gson may hand over a JSON number as a Double, so a value of 3.0 becomes 3. Null or any other
	 * type gives 0.
	 */
	public int getAttribute() {
		if (attribute != null) {
			if (attribute instanceof Integer) {
				return (Integer) attribute;
			}
			else if (attribute instanceof Double) {
				return ((Double) attribute).intValue();
			}
		}
		return 0;
	}

	public void setAttribute(int attribute) {
		this.attribute = attribute;
	}

	public String getValue() {
		return value != null ? value.toString() : null;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Status() {
	}

	public Status(int attribute, String value) {
		this.attribute = attribute;
		this.value = value;
	}

	@Override
	public ContentValues getContentValues(boolean forUpdate) {
		ContentValues cv = super.getContentValues(forUpdate);
		cv.put("attribute", getAttribute());
		cv.put("value", getValue());
		return cv;
	}

	@Override
	public String getWhereClause() {
		return "id = ? AND attribute = ?";
	}

	@Override
	public String[] getWhereArgs() {
		return new String[] { String.valueOf(id), String.valueOf(attribute) };
	}

	@Override
	public boolean load(Cursor cursor) {
		if (super.load(cursor)) {
			try {
				// After load, attribute is an Integer and value is a String, whatever types Gson
				// had given them before.
				attribute = cursor.getInt(cursor.getColumnIndexOrThrow("attribute"));
				value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
				return true;
			}
			catch (Exception ignored) {
			}
		}
		return false;
	}
}
