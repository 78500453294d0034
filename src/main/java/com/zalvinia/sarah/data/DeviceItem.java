/*
 * A Gson-mapped pair of a device number and the AttributeValue presets stored for it in the
 * collection. The getters and setters neither copy nor check anything, so a message without
 * attribute_presets leaves the list null.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A device in a device collection (e.g. a speaker in a speaker group) with the attribute values
 * preset for it there (e.g. its volume).
 */
public class DeviceItem {

    @SerializedName("device")
    private int device;

    @SerializedName("attribute_presets")
    private List<AttributeValue> attributePresets;

    public int getDevice() {
        return device;
    }

    public void setDevice(int device) {
        this.device = device;
    }

    public List<AttributeValue> getAttributePresets() {
        return attributePresets;
    }

    public void setAttributePresets(List<AttributeValue> attributePresets) {
        this.attributePresets = attributePresets;
    }
}
