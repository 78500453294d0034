/*
 * Holds a resource record that Gson fills from JSON by the @SerializedName keys and that is stored
 * in and read back from a database row. getContentValues adds this class's columns to the base
 * values from Entity, and load(Cursor) reads the same columns back after the base load succeeds.
 * The searchWords, resources and services lists are kept as single strings through
 * Utils.objectToString and restored with Utils.stringToObject. Most numbers are boxed so a missing
 * JSON key stays null, and their getters turn null into 0. dataBinary is neither written nor
 * loaded by these two methods.
 */
package com.zalvinia.sarah.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalvinia.sarah.utils.Utils;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Resource extends Entity {

    public static final String TYPE_COLLECTION = "collection";

    @SerializedName("title")
    private String title;

    @SerializedName("sub_title")
    private String subTitle;

    @SerializedName("sort_order")
    private Integer sortOrder;

    @SerializedName("search_words")
    private List<String> searchWords;

    @SerializedName("type")
    private String type;

    @SerializedName("resource_key")
    private String resourceKey;

    @SerializedName("mime_type")
    private String mimeType;

    @SerializedName("file_extension")
    private String fileExtension;

    @SerializedName("width")
    private Integer width;

    @SerializedName("height")
    private Integer height;

    @SerializedName("duration")
    private Integer duration;

    @SerializedName("image_id")
    private Integer imageId;

    @SerializedName("data_binary")
    private String dataBinary;

    @SerializedName("resources")
    private List<Integer> resources;

    @SerializedName("services")
    private List<Integer> services;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    /**
     * A null sort order, from a key missing in the JSON, reads as 0.
     */
    public int getSortOrder() {
        return sortOrder != null ? sortOrder : 0;
    }

    public List<String> getSearchWords() {
        return searchWords;
    }

    public String getType() {
        return type;
    }

    public void setType (String type) {
        this.type = type;
    }

    public String getResourceKey() {
        return resourceKey;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public int getWidth() {
        return width != null ? width : 0;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height != null ? height : 0;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getDuration() {
        return duration != null ? duration : 0;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public List<Integer> getResources() {
        return resources;
    }

    public List<Integer> getServices() {
        return services;
    }

    public int getImageId() {
        return imageId != null ? imageId : 0;
    }

    public void setDataBinary (String dataBinary) {
        this.dataBinary = dataBinary;
    }

    public String getDataBinary() {
        return this.dataBinary;
    }

    /**
     * Writes the numbers through their getters, so a null width, height, duration, sort order or
     * image id is stored as 0, not as a null column. The lists are flattened to strings, since a
     * column holds one value. dataBinary is left out, so it does not survive a save and load.
     */
    @Override
    public ContentValues getContentValues(boolean forUpdate) {
        ContentValues cv = super.getContentValues(forUpdate);

        cv.put("title", title);
        cv.put("sub_title", subTitle);
        // Uses the getter rather than the field so a null sort order is stored as 0.
        cv.put("sort_order", getSortOrder());
        cv.put("search_words", Utils.objectToString(searchWords));
        cv.put("type", type);
        cv.put("resource_key", resourceKey);
        cv.put("mime_type", mimeType);
        cv.put("file_extension", fileExtension);
        cv.put("width", getWidth());
        cv.put("height", getHeight());
        cv.put("duration", getDuration());
        cv.put("resources", Utils.objectToString(resources));
        cv.put("services", Utils.objectToString(services));
        cv.put("image_id", getImageId());

        return cv;
    }

    @Override
    public String getSortBy() {
        return "sort_order";
    }

    /**
     * Returns true only when the base load and every column read here succeed. Any exception, such
     * as a missing column from getColumnIndexOrThrow or a reflection failure, is swallowed and
     * gives false. Fields assigned before the failing read keep their new values.
     */
    @Override
    public boolean load(Cursor cursor) {
        if (super.load(cursor)) {
            try {
                title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                subTitle = cursor.getString(cursor.getColumnIndexOrThrow("sub_title"));
                sortOrder = cursor.getInt(cursor.getColumnIndexOrThrow("sort_order"));
                // The declared field's generic type, here List<String>, tells stringToObject which
                // element type to rebuild. The lookup uses the field name as a string, so renaming
                // the field makes load return false.
                searchWords = (List<String>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("search_words")), Resource.class.getDeclaredField("searchWords").getGenericType());
                type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                resourceKey = cursor.getString(cursor.getColumnIndexOrThrow("resource_key"));
                mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
                fileExtension = cursor.getString(cursor.getColumnIndexOrThrow("file_extension"));
                width = cursor.getInt(cursor.getColumnIndexOrThrow("width"));
                height = cursor.getInt(cursor.getColumnIndexOrThrow("height"));
                duration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
                // Same reflective lookup as for searchWords, giving List<Integer> so the ids come
                // back as Integer values.
                resources = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("resources")), Resource.class.getDeclaredField("resources").getGenericType());
                services = (List<Integer>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("services")), Resource.class.getDeclaredField("services").getGenericType());
                imageId = cursor.getInt(cursor.getColumnIndexOrThrow("image_id"));

                return true;
            } catch (Exception exception) {
            }
        }

        return false;
    }
}
