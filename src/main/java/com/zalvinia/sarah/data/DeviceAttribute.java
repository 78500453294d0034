/*
 * Describes one kind of device attribute: its base type, bounds, labels, thresholds and display
 * pattern, filled from JSON and stored as a database row. formatValue turns a raw stored value
 * into display text by base type. It maps binary and select values to labels and runs other values
 * through the display pattern as a format string. formatValueUnit then splits that text into a
 * number and a unit. Device.getFormattedValue looks these definitions up to decide how datetime
 * values are shown.
 */
package com.zalvinia.sarah.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalvinia.sarah.utils.Utils;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceAttribute extends Entity {

    @SerializedName("title")
    private String title;
    @SerializedName("attribute_base_type")
    private String attributeBaseType;
    @SerializedName("key")
    private String key;
    @SerializedName("display_pattern")
    private String displayPattern;
    @SerializedName("value_labels")
    private List<ValueLabel> valueLabels;
    @SerializedName("is_readonly")
    private boolean isReadonly;
    @SerializedName("is_global")
    private boolean isGlobal;
    @SerializedName("min_value")
    private double minValue;
    @SerializedName("max_value")
    private double maxValue;
    /**
     * Typed as Object because the JSON value may be a number, string or boolean. Gson reads a JSON
     * number such as 5 as a Double, so getDefaultValue returns "5.0". After load, this field holds
     * the column's string.
     */
    @SerializedName("default_value")
    private Object defaultValue;
    @SerializedName("step_size")
    private double stepSize;
    @SerializedName("thresholds")
    private List<Threshold> thresholds;
    @SerializedName("attribute_info_title")
    private String attributeInfoTitle;
    @SerializedName("attribute_info_description")
    private String attributeInfoDescription;
    @SerializedName("has_longpress")
    private boolean hasLongPress;

    public String getTitle() {
        return title;
    }

    public String getAttributeBaseType() {
        return attributeBaseType;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayPattern() {
        return displayPattern;
    }

    public List<ValueLabel> getValueLabels() {
        return valueLabels;
    }

    public void setValueLabels(List<ValueLabel> valueLabels) {
        this.valueLabels = valueLabels;
    }

    public boolean isReadonly() {
        return isReadonly;
    }

    public boolean isGlobal() {
        return isGlobal;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public String getDefaultValue() {
        return defaultValue != null ? defaultValue.toString() : null;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public double getStepSize() {
        return stepSize;
    }

    public List<Threshold> getThresholds() {
        return thresholds;
    }

    public String getAttributeInfoTitle() {
        return attributeInfoTitle;
    }

    public String getAttributeInfoDescription() {
        return attributeInfoDescription;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean hasLongPress() {
        return hasLongPress;
    }

    //
    // Database
    //

    @Override
    public ContentValues getContentValues(boolean alsoId) {
        // Unlike Device, every column is put even when its field is null.
        ContentValues cv = super.getContentValues(alsoId);
        cv.put("title", title);
        cv.put("attribute_base_type", attributeBaseType);
        cv.put("key", key);
        cv.put("display_pattern", displayPattern);
        cv.put("value_labels", Utils.objectToString(valueLabels));
        cv.put("is_readonly", isReadonly);
        cv.put("is_global", isGlobal);
        cv.put("min_value", minValue);
        cv.put("max_value", maxValue);
        // Written through getDefaultValue, so a non-string JSON value is stored as its text.
        cv.put("default_value", getDefaultValue());
        cv.put("step_size", stepSize);
        cv.put("thresholds", Utils.objectToString(thresholds));
        cv.put("attribute_info_title", attributeInfoTitle);
        cv.put("attribute_info_description", attributeInfoDescription);
        cv.put("has_longpress", hasLongPress);
        return cv;
    }

    @Override
    public boolean load(Cursor cursor) {
        if(super.load(cursor)){
            try{
                title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                attributeBaseType = cursor.getString(cursor.getColumnIndexOrThrow("attribute_base_type"));
                key = cursor.getString(cursor.getColumnIndexOrThrow("key"));
                displayPattern = cursor.getString(cursor.getColumnIndexOrThrow("display_pattern"));
                // The field name strings must match the declared fields. A mismatch ends load with
                // false through the caught exception.
                valueLabels = (List<ValueLabel>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("value_labels")), DeviceAttribute.class.getDeclaredField("valueLabels").getGenericType());
                isReadonly = cursor.getInt(cursor.getColumnIndexOrThrow("is_readonly")) != 0;
                isGlobal = cursor.getInt(cursor.getColumnIndexOrThrow("is_global")) != 0;
                minValue = cursor.getDouble(cursor.getColumnIndexOrThrow("min_value"));
                maxValue = cursor.getDouble(cursor.getColumnIndexOrThrow("max_value"));
                defaultValue = cursor.getString(cursor.getColumnIndexOrThrow("default_value"));
                stepSize = cursor.getDouble(cursor.getColumnIndexOrThrow("step_size"));
                thresholds = (List<Threshold>) Utils.stringToObject(cursor.getString(cursor.getColumnIndexOrThrow("thresholds")), DeviceAttribute.class.getDeclaredField("thresholds").getGenericType());
                attributeInfoTitle = cursor.getString(cursor.getColumnIndexOrThrow("attribute_info_title"));
                attributeInfoDescription = cursor.getString(cursor.getColumnIndexOrThrow("attribute_info_description"));
                hasLongPress = cursor.getInt(cursor.getColumnIndexOrThrow("has_longpress")) != 0;
                return true;
            } catch(Exception e){}
        }
        return false;
    }

    //
    // DeviceAttribute value formatting
    //

    /**
     * Reads a stored binary value. A number is first cut to its integer part, so "1.0" reads as
     * "1". Digits are then replaced textually, so "1" becomes "true" while "10" becomes
     * "truefalse", which parses as false; any other text not equal to "true" ignoring case gives
     * false.
     */
    public static boolean parseBinaryValue(String value) {
        try {
            // Value must not be null, because only NumberFormatException is caught here.
            value = String.valueOf((int) Double.parseDouble(value));
        } catch(NumberFormatException e) {}
        value = value.replace("1", Boolean.toString(true));
        value = value.replace("0", Boolean.toString(false));
        return Boolean.parseBoolean(value);
    }

    /**
     * Null or empty input becomes the empty string, and attributeBaseType must be set because the
     * switch is on that String. Unknown base types go to the display-pattern branch. A value with
     * no matching label or pattern comes back unchanged.
     */
    public String formatValue(String value){
        if(value != null && !value.isEmpty()) {
            switch(attributeBaseType){
                case "binary":
                    // Needs at least two labels: index 1 is the label for true and index 0 the
                    // label for false. With fewer labels, the raw value is kept.
                    if(valueLabels != null && valueLabels.size() > 1) {
                        if(parseBinaryValue(value))
                            value = valueLabels.get(1).getLabel();
                        else
                            value = valueLabels.get(0).getLabel();
                    }
                    break;
                case "color_hsv":
                    break;
                // Tries three lookups in order: an exact string match on a label value, then a
                // list of values joined by label, then the value cut to an integer.
                case "select":
                    if(valueLabels != null) {
                        boolean found = false;
                        // compare values
                        for (ValueLabel label : valueLabels) {
                            if (value.equals(label.getValue())) {
                                value = label.getLabel();
                                found = true;
                                break;
                            }
                        }
                        // split value
                        if(!found) {
                            // A multi-select value such as "[1,3]" is read as a list, and each
                            // element is matched numerically. With labels 1 to "A" and 3 to "C",
                            // the result is "A, C". A parse failure ends matching for that element
                            // only.
                            List<Object> fvalues = null;
                            try {
                                fvalues = (List<Object>) Utils.stringToObject(value, List.class);
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                            StringBuilder fstr = new StringBuilder();
                            if(fvalues != null) {
                                for (Object value2 : fvalues) {
                                    try {
                                        double dvalue = Double.parseDouble(value2.toString());
                                        for (ValueLabel label : valueLabels) {
                                            if (dvalue == Double.parseDouble(label.getValue())) {
                                                if (fstr.length() > 0)
                                                    fstr.append(", ");
                                                fstr.append(label.getLabel());
                                            }
                                        }
                                    } catch (Exception  e) {}
                                }
                            }
                            if(fstr.length() > 0){
                                found = true;
                                value = fstr.toString();
                            }
                        }
                        // check for integer values
                        if(!found){
                            // Covers values such as "2.0" when the label value is "2".
                            try {
                                String intValue = String.valueOf((int)Float.parseFloat(value));
                                for (ValueLabel label : valueLabels) {
                                    if (intValue.equals(label.getValue())) {
                                        value = label.getLabel();
                                        break;
                                    }
                                }
                            } catch(Exception e){}
                        }
                    }
                    break;
                default:
                    String pattern = displayPattern != null ? displayPattern : "";
                    // A pattern with a %...d conversion formats an integer, and a decimal value is
                    // truncated, so "21.7" with "%d °C" gives "21 °C". This d check runs before
                    // the f check.
                    if(pattern.matches(".*\\%.*d.*")){
                        int itemp;
                        try {
                            itemp = Integer.parseInt(value);
                        } catch(Exception e){
                            // If the value is not a number at all, this NumberFormatException
                            // reaches the caller.
                            itemp = (int)Float.parseFloat(value);
                        }
                        value = String.format(pattern, itemp);
                    }
                    else if(pattern.matches(".*\\%.*f.*")) {
                        float ftemp = Float.parseFloat(value);
                        value = String.format(pattern, ftemp);
                        // String.format uses the default locale, which may produce a decimal
                        // comma. Every comma in the result, including any in the pattern text,
                        // becomes a dot, so "21,8 °C" becomes "21.8 °C".
                        value = value.replace(",", ".");
                    }
                    break;
            }
        }
        else
            value = "";
        return value;
    }

    /**
     * Returns {number, unit}. Without a display pattern, the unit is empty and the whole formatted
     * text is the number.
     */
    public String[] formatValueUnit(String value){
        String formatted = formatValue(value);
        String unit = "";
        if(displayPattern != null && displayPattern.length() > 0){
            // Removes only a leading run of digits, minus signs, dots and commas, and the rest is
            // the unit. For "21.8 °C" the unit is "°C". When a pattern is set, text starting with
            // a letter, such as a label, becomes all unit with an empty number.
            unit = formatted.replaceFirst("[\\-0-9\\.\\,]*", "").trim();
            // Removes every occurrence of the unit text, not only the suffix, leaving "21.8" in
            // the example above.
            formatted = formatted.replace(unit, "").trim();
        }
        return new String[]{formatted, unit};
    }
}
