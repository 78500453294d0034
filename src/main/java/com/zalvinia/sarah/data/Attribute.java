/*
 * Holds one attribute definition linked to a device, with a title, a sort order and display and
 * read-only flags, persisted as a row through Entity. Its where clause matches on both id and
 * device, so the same attribute id can exist as separate rows for different devices. All fields
 * are primitives, so missing JSON values stay 0 or false, never null.
 */
package com.zalvinia.sarah.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

/**
 * This class stores definiton of single attribute.
 * It is seperate from the device->attributes links.
 */
public class Attribute extends Entity {

    /**
     * Part of this row's identity together with id; changing it with setDevice changes which row
     * the where clause matches.
     */
    @SerializedName("device")
    private int device;

    @SerializedName("title")
    private String title;

    @SerializedName("sort_order")
    private int sortOrder;

    @SerializedName("is_readonly")
    private boolean isReadonly;

    @SerializedName("is_display_primary")
    private boolean isDisplayPrimary;

    @SerializedName("is_display_remote")
    private boolean isDisplayRemote;

    @SerializedName("is_display_settings")
    private boolean isDisplaySettings;

    public int getDevice() {
        return device;
    }

    public void setDevice(int device) {
        this.device = device;
    }

    public String getTitle() {
        return title;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isReadonly() {
        return isReadonly;
    }

    public void setReadonly(boolean isReadonly) {
        this.isReadonly = isReadonly;
    }

    public boolean isDisplayPrimary() {
        return isDisplayPrimary;
    }

    public void setDisplayPrimary(boolean isDisplayPrimary) {
        this.isDisplayPrimary = isDisplayPrimary;
    }

    public boolean isDisplayRemote() {
        return isDisplayRemote;
    }

    public void setDisplayRemote(boolean isDisplayRemote) {
        this.isDisplayRemote = isDisplayRemote;
    }

    public boolean isDisplaySettings() {
        return isDisplaySettings;
    }

    public void setDisplaySettings(boolean isDisplaySettings) {
        this.isDisplaySettings = isDisplaySettings;
    }

    @Override
    public ContentValues getContentValues(boolean forUpdate) {
        ContentValues cv = super.getContentValues(forUpdate);
        // Booleans are stored as Boolean values; load reads them back as integers and treats any
        // non-zero value as true.
        cv.put("device", device);
        cv.put("title", title);
        cv.put("sort_order", sortOrder);
        cv.put("is_readonly", isReadonly);
        cv.put("is_display_primary", isDisplayPrimary);
        cv.put("is_display_remote", isDisplayRemote);
        cv.put("is_display_settings", isDisplaySettings);
        return cv;
    }

    @Override
    public String getWhereClause() {
        // The two placeholders are filled by getWhereArgs in this order: id first, then device.
        return "id = ? AND device = ?";
    }

    @Override
    public String[] getWhereArgs() {
        // The order must match the clause: for id 5 and device 12 this gives ["5", "12"].
        return new String[]{String.valueOf(id), String.valueOf(device)};
    }

    @Override
    public String getSortBy() {
        return "sort_order";
    }

    @Override
    public boolean load(Cursor cursor) {
        // If the base fails to load, this class's columns are not read.
        if (!super.load(cursor)) {
            return false;
        }

        try {
            device = cursor.getInt(cursor.getColumnIndexOrThrow("device"));
            title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            sortOrder = cursor.getInt(cursor.getColumnIndexOrThrow("sort_order"));
            isReadonly = cursor.getInt(cursor.getColumnIndexOrThrow("is_readonly")) != 0;
            isDisplayPrimary = cursor.getInt(cursor.getColumnIndexOrThrow("is_display_primary")) != 0;
            isDisplayRemote = cursor.getInt(cursor.getColumnIndexOrThrow("is_display_remote")) != 0;
            isDisplaySettings = cursor.getInt(cursor.getColumnIndexOrThrow("is_display_settings")) != 0;
        } catch (Exception e) {
            return false;
        }

        return true;
    }
}
