/*
 * Describes a dashboard widget that Gson fills from JSON; its type takes one of the listed
 * constant values. Scalar fields map to their own columns. The lists (status, tiles, device and
 * circuit consumptions) are each turned into a string with Utils.objectToString and stored in a
 * single column. load rebuilds those lists with Utils.stringToObject, passing the generic type of
 * the matching field, which it gets by reflection. Widgets sort by sort_order.
 */
package com.zalvinia.sarah.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalvinia.sarah.utils.Utils;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Widget extends Entity {

    /**
     * Known values for the type field.
     */
    public static final String  TYPE_WIDGET_BASE                        = "widget_base";
    public static final String  TYPE_SURVEILLANCE_DEVICE                = "surveillance_device";
    public static final String  TYPE_SECURITY_STATUS                    = "security_status";
    public static final String  TYPE_HOME_STATUS                        = "core_home_status";
    public static final String  TYPE_ACTIVITY_SIMULATION_STATUS         = "activitysimulation_status";
    public static final String  TYPE_ENERGY_CONSUMPTION_CIRCUIT         = "energy_consumption_circuit";
    public static final String  TYPE_ENERGY_CONSUMPTION_DEVICE          = "energy_consumption_device";
    public static final String  TYPE_ENERGY_CONSUMPTION_CURRENT         = "energy_consumption_current";

    @SerializedName("title")
    private String              title;
    @SerializedName("sort_order")
    private int                 sortOrder;
    /**
     * Not a column of its own type: it is held as one text column and parsed back in load.
     */
    @SerializedName("status")
    private List<AttributeValue> status;
    @SerializedName("type")
    private String              type;
    @SerializedName("image_id")
    private int                 imageId;
    @SerializedName("service_id")
    private int                 serviceId;
    @SerializedName("device_id")
    private int                 deviceId;
    @SerializedName("key")
    private String              key;
    @SerializedName("editable")
    private boolean             editable;
    @SerializedName("subtitle")
    private String              subtitle;
    @SerializedName("background_color")
    private String              backgroundColor;
    @SerializedName("width")
    private int                 width;
    /**
     * Like status, tiles and both consumption lists are each stored as one text column.
     */
    @SerializedName("tiles")
    private List<WidgetTile>    tiles;
    @SerializedName("device_consumptions")
    private List<WidgetDeviceConsumption> deviceConsumptions;
    @SerializedName("circuit_consumptions")
    private List<WidgetCircuitConsumption> circuitConsumptions;
    @SerializedName("description")
    private String              description;


    public String getTitle() {
        return title;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public List<AttributeValue> getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public int getImageId() {
        return imageId;
    }

    public int getServiceId() {
        return serviceId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public String getKey() {
        return key;
    }

    public boolean isEditable() {
        return editable;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public int getWidth() {
        return width;
    }

    public List<WidgetTile> getTiles() {
        return tiles;
    }

    public List<WidgetDeviceConsumption> getDeviceConsumptions() {
        return deviceConsumptions;
    }

    public List<WidgetCircuitConsumption> getCircuitConsumptions() { return circuitConsumptions; }

    public String getDescription() {
        return description;
    }


    @Override
    public String getSortBy() {
        return "sort_order";
    }

    @Override
    public ContentValues getContentValues(boolean update) {
        ContentValues cv = super.getContentValues(update);

        cv.put("title",                 title);
        cv.put("sort_order",            sortOrder);
        // The string form written here is what load passes to stringToObject.
        cv.put("status",                Utils.objectToString(status));
        cv.put("type",                  type);
        cv.put("image_id",              imageId);
        cv.put("service_id",            serviceId);
        cv.put("device_id",             deviceId);
        cv.put("key",                   key);
        // The boolean is written here and read back in load as an integer, where non-zero means
        // true.
        cv.put("editable",              editable);
        cv.put("subtitle",              subtitle);
        cv.put("background_color",      backgroundColor);
        cv.put("width",                 width);
        cv.put("tiles",                 Utils.objectToString(tiles));
        cv.put("device_consumptions",   Utils.objectToString(deviceConsumptions));
        cv.put("circuit_consumptions",   Utils.objectToString(circuitConsumptions));
        cv.put("description",           description);

        return cv;
    }

    @Override
    public boolean load(Cursor cursor) {
        boolean ret = true;
        if (ret && super.load(cursor)) {
            try {
                title                   = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                sortOrder               = cursor.getInt(cursor.getColumnIndexOrThrow("sort_order"));
                // The field's generic type, List<AttributeValue>, lets stringToObject rebuild
                // elements of the right class. The raw List cast accepts its result. Renaming the
                // field makes getDeclaredField throw, and load then returns false.
                status                  = (List) Utils.stringToObject(cursor.getString (cursor.getColumnIndexOrThrow("status")),
                                          Widget.class.getDeclaredField("status").getGenericType());
                type                    = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                imageId                 = cursor.getInt(cursor.getColumnIndexOrThrow("image_id"));
                // Columns are looked up by name, so the order of these reads does not matter.
                deviceId                = cursor.getInt(cursor.getColumnIndexOrThrow("device_id"));
                serviceId               = cursor.getInt(cursor.getColumnIndexOrThrow("service_id"));
                key                     = cursor.getString(cursor.getColumnIndexOrThrow("key"));
                editable                = cursor.getInt(cursor.getColumnIndexOrThrow("editable")) != 0;
                subtitle                = cursor.getString(cursor.getColumnIndexOrThrow("subtitle"));
                backgroundColor         = cursor.getString(cursor.getColumnIndexOrThrow("background_color"));
                width                   = cursor.getInt(cursor.getColumnIndexOrThrow("width"));
                // Uses the same reflection lookup as status. The field names passed to
                // getDeclaredField must match the Java field names, not the JSON keys.
                tiles                   = (List) Utils.stringToObject(cursor.getString (cursor.getColumnIndexOrThrow("tiles")),
                                          Widget.class.getDeclaredField("tiles").getGenericType());
                deviceConsumptions      = (List) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("device_consumptions")),
                        Widget.class.getDeclaredField("deviceConsumptions").getGenericType());
                circuitConsumptions     = (List) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("circuit_consumptions")),
                        Widget.class.getDeclaredField("circuitConsumptions").getGenericType());
                description             = cursor.getString(cursor.getColumnIndexOrThrow("description"));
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
