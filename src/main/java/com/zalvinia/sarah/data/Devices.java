/*
 * Holds a batch of parsed devices plus the ids of deleted devices; saving the batch saves each
 * device in order, while loading or deleting it throws.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

import java.util.Iterator;
import java.util.List;

/**
 * Data model DTO for a multiple Device objects.
 */
public class Devices extends AbstractEntity {
    @SerializedName("devices")
    private List<Device> devices;
    @SerializedName("devices_deleted")
    private List<Integer> devicesDeleted;

    public List<Device> getDevices() {
        return devices;
    }

    public List<Integer> getDevicesDeleted() {
        return devicesDeleted;
    }

    @Override
    public boolean load() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean save() {
        if (devices != null) {
            for (Device item : devices) {
                // The first failed save ends the loop and returns false, leaving the remaining
                // devices unsaved; a null list counts as success.
                if (!item.save()) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    @Override
    public boolean delete() {
        throw new UnsupportedOperationException();
    }
}
