/*
 * Gives entities whose attribute values are stored as strings a set of typed getters and setters.
 * Subclasses supply the storage through getValue and setValue, keyed by attribute id. Each getter
 * parses the stored string and falls back to a default (0, false, zeros or null) when the value is
 * missing or fails to parse, printing the stack trace in most failure cases. Setters write
 * String.valueOf of the value, and setOptionalHSVValue writes a ";"-joined string.
 */
package com.zalvinia.sarah.data;

import android.graphics.Color;

import com.zalvinia.sarah.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base definition for all entites that have attributes and states.
 */
public abstract class AttributedEntity extends Entity {

    /**
     * Parsing is left to DeviceAttribute.parseBinaryValue; a missing value or any exception gives
     * false.
     */
    public boolean getBoolValue(int attributeId) {
        boolean value = false;
        String strValue = getValue(attributeId);
        if (strValue != null) {
            try {
                value = DeviceAttribute.parseBinaryValue(strValue);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Stores "true" or "false".
     */
    public void setBoolValue(int attributeId, boolean value) {
        setValue(attributeId, String.valueOf(value));
    }

    /**
     * Parses as a float and then truncates toward zero, so "21.7" gives 21 and "-0.9" gives 0.
     */
    public int getIntValue(int attributeId) {
        int value = 0;
        String strValue = getValue(attributeId);
        if (strValue != null) {
            try {
                value = (int) Float.parseFloat(strValue);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return value;
    }

    public void setIntValue(int attributeId, int value) {
        setValue(attributeId, String.valueOf(value));
    }

    public float getFloatValue(int attributeId) {
        float value = 0;
        String strValue = getValue(attributeId);
        if (strValue != null) {
            try {
                value = Float.parseFloat(strValue);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return value;
    }

    public void setFloatValue(int attributeId, float value) {
        setValue(attributeId, String.valueOf(value));
    }

    public double getDoubleValue(int attributeId) {
        double value = 0;
        String strValue = getValue(attributeId);
        if (strValue != null) {
            try {
                value = Double.parseDouble(strValue);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Color.parseColor accepts "#RRGGBB", "#AARRGGBB" or a known color name; anything else gives
     * 0.
     */
    public int getColorValue(int attributeId) {
        int value = 0;
        String strValue = getValue(attributeId);
        if (strValue != null) {
            try {
                value = Color.parseColor(strValue);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Expects "h;s;v", where each part may have decimals: "120.5;80;60" gives [120, 80, 60]. Fewer
     * than three parts gives all zeros. A bad part stops parsing, so "10;x;30" gives [10, 0, 0].
     */
    public int[] getHSVValue(int attributeId) {
        int[] value = new int[3];
        String strValue = getValue(attributeId);
        if (strValue != null) {
            // Without a limit, split drops trailing empty strings, so "10;20;" gives two parts and
            // the result stays all zeros.
            String[] hsv = strValue.split(";");
            if (hsv.length > 2) {
                try {
                    value[0] = (int) Float.parseFloat(hsv[0]);
                    value[1] = (int) Float.parseFloat(hsv[1]);
                    value[2] = (int) Float.parseFloat(hsv[2]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return value;
    }

    /**
     * Like getHSVValue, but a missing or unparsable part becomes null instead of stopping the
     * other parts: "10;;30" gives [10, null, 30].
     */
    public Integer[] getOptionalHSVValue(int attributeId) {
        Integer[] value = new Integer[3];
        String strValue = getValue(attributeId);
        if (strValue != null) {
            // The -1 limit keeps trailing empty parts, so "10;;" still has three parts and gives
            // [10, null, null].
            String[] hsv = strValue.split(";", -1);
            if (hsv.length > 2) {
                for (int i = 0; i < 3; i++) {
                    try {
                        value[i] = (int) Float.parseFloat(hsv[i]);
                    } catch (Exception ex) {

                    }
                }
            }
        }
        return value;
    }

    /**
     * Reverses getOptionalHSVValue: [10, null, 30] is written as "10;;30". The array must be
     * non-null and hold at least three entries.
     */
    public void setOptionalHSVValue(int attributeId, Integer[] hsvValue) {
        StringBuilder strValue = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                strValue.append(";");
            }
            if (hsvValue[i] != null) {
                strValue.append(hsvValue[i]);
            }
        }
        setValue(attributeId, strValue.toString());
    }

    /**
     * Reads only the second part, using Integer.parseInt, so "0;80;60" gives 80 but a decimal part
     * such as "80.5" fails and gives 0.
     */
    public int getSValue(int attributeId) {
        int value = 0;
        String strValue = getValue(attributeId);
        if (strValue != null) {
            String[] hsv = strValue.split(";");
            if (hsv.length > 1) {
                try {
                    value = Integer.parseInt(hsv[1]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return value;
    }

    /**
     * Reads the third part the same way; at least three parts are needed, otherwise the result is
     * 0.
     */
    public int getVValue(int attributeId) {
        int value = 0;
        String strValue = getValue(attributeId);
        if (strValue != null) {
            String[] hsv = strValue.split(";");
            if (hsv.length > 2) {
                try {
                    value = Integer.parseInt(hsv[2]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return value;
    }

    /**
     * Parses with the pattern "yyyy-MM-dd'T'HH:mm:ssZZZZZ" and returns null when the value is
     * missing or fails to parse. Only ParseException is caught.
     */
    public Date getDateValue(int attributeId) {
        String strValue = getValue(attributeId);
        if (strValue != null) {
            SimpleDateFormat sdf = Utils.getSarahDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            try {
                return sdf.parse(strValue);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Subclasses return null when no value is stored; every typed getter treats null as its
     * default.
     */
    public abstract String getValue(int attributeId);

    public abstract void setValue(int attributeId, String value);

}
