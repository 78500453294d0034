/*
 * A read-only Gson-mapped entry. value and label are kept as strings and are filled only by
 * parsing, since there are no setters or constructor arguments. image stays null when the JSON
 * omits it.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

/**
 * Display label, and optional image, of one value of an enumerated attribute. For binary
 * attributes the first label is "off" and the second "on".
 */
public class ValueLabel {

    @SerializedName("value")
    private String value;

    @SerializedName("label")
    private String label;

    /**
     * Boxed: null when the value has no image of its own.
     */
    @SerializedName("image")
    private Integer image;

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public Integer getImage() {
        return image;
    }
}
