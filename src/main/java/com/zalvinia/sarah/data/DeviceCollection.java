/*
 * Holds a titled, ordered collection of device items and service ids, filled from JSON and stored
 * as one database row. The two lists are serialized to strings in getContentValues and rebuilt in
 * load from the declared fields' generic types. getSortBy names sort_order as the ordering column.
 */
package com.zalvinia.sarah.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalvinia.sarah.utils.Utils;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceCollection extends Entity {

    @SerializedName("title")
    private String title;
    @SerializedName("sort_order")
    private int sortOrder;
    @SerializedName("items")
    private List<DeviceItem> items;
    @SerializedName("services")
    private List<Integer> services;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public List<DeviceItem> getItems() {
        return items;
    }

    public void setItems(List<DeviceItem> items) {
        this.items = items;
    }

    public List<Integer> getServices() {
        return services;
    }

    public void setServices(List<Integer> services) {
        this.services = services;
    }

    @Override
    public ContentValues getContentValues(boolean alsoId) {
        ContentValues cv = super.getContentValues(alsoId);
        cv.put("title", title);
        cv.put("sort_order", sortOrder);
        cv.put("items", Utils.objectToString(items));
        cv.put("services", Utils.objectToString(services));
        return cv;
    }

    /**
     * Overrides the base ordering so that collections sort by their sort_order value.
     */
    @Override
    public String getSortBy() {
        return "sort_order";
    }

    @Override
    public boolean load(Cursor cursor) {
        // Any failure while reading, including a name passed to getDeclaredField that no longer
        // matches a field, makes load return false.
        if(super.load(cursor)) {
            try {
                title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                sortOrder = cursor.getInt(cursor.getColumnIndexOrThrow("sort_order"));
                items = (List<DeviceItem>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("items")), DeviceCollection.class.getDeclaredField("items").getGenericType());
                services = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("services")), DeviceCollection.class.getDeclaredField("services").getGenericType());
                return true;
            } catch(Exception e) {}
        }
        return false;
    }
}
