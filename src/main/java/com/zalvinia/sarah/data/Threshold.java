/*
 * Holds one threshold as Gson reads it from JSON: a lower and an upper border kept as strings, and
 * an integer level; with no setters, the fields change only through deserialization.
 */
package com.zalvinia.sarah.data;

import com.google.gson.annotations.SerializedName;

public class Threshold
{
    public static final int THRESHOLD_LEVEL_NORMAL = 0;
    public static final int THRESHOLD_LEVEL_WARNING = 10;
    public static final int THRESHOLD_LEVEL_ERROR = 20;

    @SerializedName("lower_border")
    private String lowerBorder;

    @SerializedName("upper_border")
    private String upperBorder;

    @SerializedName("threshold_level")
    private int thresholdLevel;

    public String getLowerBorder()
    {
        return lowerBorder;
    }

    public String getUpperBorder()
    {
        return upperBorder;
    }

    public int getThresholdLevel()
    {
        return thresholdLevel;
    }
}
