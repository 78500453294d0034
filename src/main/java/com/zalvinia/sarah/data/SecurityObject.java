/*
 * A Gson-mapped item with a text key, a label and an on/off flag. label has no setter, so it only
 * comes from received JSON. active is a primitive, so it is always written, as false when never
 * set.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

/**
 * An item of the security service (e.g. an action run when armed) that can be switched on and
 * off. Sending one with only key and active set changes just that item.
 */
public class SecurityObject {

    @SerializedName("key")
    private String key;

    @SerializedName("label")
    private String label;

    @SerializedName("active")
    private boolean active;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
