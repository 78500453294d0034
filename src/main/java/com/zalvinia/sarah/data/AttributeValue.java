/*
 * Gson maps a JSON object with an integer attribute and a string value into this class through the
 * no-argument constructor. The typed getters trim the text and parse it again on every call, and
 * they fall back to false or 0 instead of throwing.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

/**
 * Value of one device attribute, e.g. a weather reading or a preset volume. The value is kept as
 * the text it arrived as; the typed getters parse it.
 */
public class AttributeValue {

    @SerializedName("attribute")
    private int attribute;

    @SerializedName("value")
    private String value;

    public AttributeValue() {
    }

    public AttributeValue(int attribute, String value) {
        this.attribute = attribute;
        this.value = value;
    }

    public int getAttribute() {
        return attribute;
    }

    public String getValue() {
        return value;
    }

    /**
     * "true" (any case) or a non-zero number is true.
     */
    public boolean getBoolValue() {
        if (value == null) {
            return false;
        }
        // Boolean.parseBoolean accepts only "true", so "1", "2.5" or "-1" reach the numeric test
        // and give true, while "yes" gives false.
        if (Boolean.parseBoolean(value.trim())) {
            return true;
        }
        try {
            return Double.parseDouble(value.trim()) != 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * A fraction is truncated, e.g. "3.7" gives 3; a value that is not a number gives 0.
     */
    public int getIntValue() {
        if (value == null) {
            return 0;
        }
        try {
            // Integer parsing is tried first. "3.7", "1e3" or a number beyond int range fall
            // through to the double parse, and the cast caps out-of-range values at
            // Integer.MIN_VALUE or Integer.MAX_VALUE.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            try {
                return (int) Double.parseDouble(value.trim());
            } catch (NumberFormatException e2) {
                return 0;
            }
        }
    }

    /**
     * A value that is not a number gives 0.
     */
    public float getFloatValue() {
        if (value == null) {
            return 0;
        }
        try {
            // Float parsing also accepts forms such as "1e3", "NaN" and "Infinity".
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
