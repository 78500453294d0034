/*
 * Describes an element that can be placed on a view and that Gson maps from JSON. Its type string
 * selects one of three kinds: device image, device text or action image. The is* checks compare
 * that string without regard to case. All fields are written as columns in getContentValues and
 * read back in load.
 */
package com.zalvinia.sarah.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

public class ViewDisplayItem extends Entity {

	/**
	 * Values that the type field is compared against by isDeviceImage, isDeviceText and
	 * isActionImage.
	 */
	public static final String	TYPE_DEVICE_IMAGE			= "device_image";
	public static final String	TYPE_DEVICE_TEXT			= "device_text";
	public static final String	TYPE_ACTION_IMAGE			= "action_image";

	@SerializedName("title")
	private String				title;
	@SerializedName("type")
	private String				type;
	@SerializedName("device")
	private int					device;
	@SerializedName("action")
	private int					action;
	@SerializedName("image")
	private int					image;
	@SerializedName("display_text")
	private String				displayText;
	/**
	 * Colors are kept as strings exactly as received; no parsing happens here.
	 */
	@SerializedName("background_color")
	private String				backgroundColor;
	@SerializedName("border_color")
	private String				borderColor;

	
	
	public int getImage() {
		return image;
	}
	
	public void setImage(int i) {
		image = i;
	}

	public int getDevice() {
		return device;
	}

	public String getType() {
		return type;
	}

	/**
	 * Case-insensitive, so "Device_Image" also matches. type must be non-null, or the call throws
	 * NullPointerException.
	 */
	public boolean isDeviceImage() {
		return getType().compareToIgnoreCase(TYPE_DEVICE_IMAGE) == 0;
	}

	public boolean isDeviceText() {
		return getType().compareToIgnoreCase(TYPE_DEVICE_TEXT) == 0;
	}

	public boolean isActionImage() {
		return getType().compareToIgnoreCase(TYPE_ACTION_IMAGE) == 0;
	}

	public String getDisplayText() {
		return displayText;
	}

	public String getTitle() {
		return title;
	}

	public int getAction() {
		return action;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public String getBorderColor() {
		return borderColor;
	}


	@Override
	public ContentValues getContentValues(boolean update) {
		ContentValues cv = super.getContentValues(update);
		// Every column is written whether update is true or false.
		cv.put("title",				title);
		cv.put("type",				type);
		cv.put("device",			device);
		cv.put("action",			action);
		cv.put("image",				image);
		cv.put("display_text",		displayText);
		cv.put("background_color",	backgroundColor);
		cv.put("border_color",		borderColor);
		return cv;
	}

	@Override
	public boolean load(Cursor cursor) {
        boolean ret = true;
        // Returns true only when super.load succeeds and every column below is found.
        if (ret && super.load(cursor)) {
            try {
                title           = cursor.getString (cursor.getColumnIndexOrThrow("title"));
                type            = cursor.getString (cursor.getColumnIndexOrThrow("type"));
                device          = cursor.getInt    (cursor.getColumnIndexOrThrow("device"));
                action          = cursor.getInt    (cursor.getColumnIndexOrThrow("action"));
                image           = cursor.getInt    (cursor.getColumnIndexOrThrow("image"));
                displayText     = cursor.getString (cursor.getColumnIndexOrThrow("display_text"));
                backgroundColor = cursor.getString (cursor.getColumnIndexOrThrow("background_color"));
                borderColor     = cursor.getString (cursor.getColumnIndexOrThrow("border_color"));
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
}
