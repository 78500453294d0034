package com.zalvinia.sarah.utils;

import android.content.Context;

import com.zalvinia.sarah.Constants;
import com.zalvinia.sarah.R;
import com.zalvinia.sarah.data.Area;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.DeviceAttribute;

import java.util.List;

/**
 * Manager class managing zone list items
 *
 */

public class ClimateZoneItemManager {

    private final static String TAG = "ClimateZoneItemManager";

    public final static int HEADER_ID_ERROR = -1;

    private static final char DEGREE_CHARACTER = '\u00b0';

    private Context context;
    private int pink = 0;
    private int white = 0;
    private int grey = 0;
    private int blue = 0;
    private int orange = 0;

    DeviceAttribute timeProfileModeAttribute;
    DeviceAttribute co2Attribute;
    DeviceAttribute humidityAttribute;
    DeviceAttribute temperatureTargetAttribute;
    DeviceAttribute temperatureIndoorAttribute;

    /**
     * Creates an instance of ClimateZoneItemManager
     *
     * @param context   application context
     */

    public ClimateZoneItemManager(Context context) {

        this.context = context;

        // With a null context every cached color stays 0. The string getters below would also
        // fail, because they read resources through the context.
        if (context != null) {
            // fill variables so that we do not have to access the resources so often
            pink = UI.getColor(context, R.color.neonRed);
            white = UI.getColor(context, R.color.whiteTwo);
            grey = UI.getColor(context, R.color.warmGreyThree);
            blue = UI.getColor(context, R.color.brightBlue);
            orange = UI.getColor(context, R.color.orange);
        }

        // Attributes are looked up once per manager. A null lookup means that measurement is
        // skipped and left GREY in getItem.
        timeProfileModeAttribute = Utils.data().getDeviceAttribute("core.climate.profile.is_timeprofile");
        co2Attribute = Utils.data().getDeviceAttribute("core.climate.co2");
        humidityAttribute = Utils.data().getDeviceAttribute("core.climate.humidity");
        temperatureTargetAttribute = Utils.data().getDeviceAttribute("core.climate.temperature_target");
        temperatureIndoorAttribute = Utils.data().getDeviceAttribute("core.climate.temperature_indoor");
    }

    /**
     * zone list item data class
     */
    public class ClimateZoneListItem {
        public int headerId;
        public int iconResId;
        public int itemId;
        public String label;
        public Double temperature;
        public Constants.CLIMATE_TEXT_COLOR colorTemperature;
        public Double temperatureTop;
        public Constants.CLIMATE_TEXT_COLOR colorTemperatureTop;
        public String category;
        public String mode;
        public boolean on;
        public Integer humidity;
        public Constants.CLIMATE_TEXT_COLOR humidityColor;
        public Integer co2;
        public Constants.CLIMATE_TEXT_COLOR co2Color;

        public ClimateZoneListItem(int headerId, int iconResId, int itemId, String label, Double temperature, Constants.CLIMATE_TEXT_COLOR colorTemperature,
                                   Double temperatureTop, Constants.CLIMATE_TEXT_COLOR colorTemperatureTop, String category, String mode, boolean on,
                                   Integer humidity, Constants.CLIMATE_TEXT_COLOR humidityColor, Integer co2, Constants.CLIMATE_TEXT_COLOR co2Color) {
            this.headerId = headerId;
            this.iconResId = iconResId;
            this.itemId = itemId;
            this.label = label;
            this.temperature = temperature;
            this.colorTemperature = colorTemperature;
            this.temperatureTop = temperatureTop;
            this.colorTemperatureTop = colorTemperatureTop;
            this.category = category;
            this.mode = mode;
            this.on = on;
            this.humidity = humidity;
            this.humidityColor = humidityColor;
            this.co2 = co2;
            this.co2Color = co2Color;
        }
    }

    /**
     * get zone list item
     *
     * @param zone      zone to be represented as list item
     *
     * @return zone item
     */
    public ClimateZoneListItem getItem(Device zone) {

        // get header id
        int headerId = 0;
        List<Integer> areas = zone.getAreas();
        Area room = null;
        Area floor = null;

        // determine header
        if (areas != null && areas.size() > 0) {
            // The first area id is the default header. If that room has a parent area that
            // resolves, the parent's id replaces it, so zones are grouped by floor rather than by
            // room.
            headerId = areas.get(0);
            room = Utils.data().getArea(headerId);
            if (room != null) {
                floor = Utils.data().getArea(room.getParent());
                if (floor != null) {
                    headerId = floor.getId();
                }
            }
        }

        ClimateZoneListItem item;
        if (!zone.isActive()) {
            String title = null;
            // The floor title is preferred, and the room title is used only when no floor was
            // found. This title goes into the category slot, which active zones leave null.
            if (floor != null) {
                title = floor.getTitle();
            } else if (room != null) {
                title = room.getTitle();
            }

            // An inactive zone always gets HEADER_ID_ERROR, replacing any floor or room id found
            // above. Its measurements are null and all its colors are GREY.
            headerId = HEADER_ID_ERROR;
            item = new ClimateZoneListItem(headerId, zone.getImage(), zone.getId(), zone.getTitle(), null, Constants.CLIMATE_TEXT_COLOR.GREY,
                    null, Constants.CLIMATE_TEXT_COLOR.GREY, title, null, false, null, Constants.CLIMATE_TEXT_COLOR.GREY, null, Constants.CLIMATE_TEXT_COLOR.GREY);

        } else {

            // create items from zone aspects
            Double temperatureTarget = null;
            // The target temperature color is never changed from GREY in this method.
            Constants.CLIMATE_TEXT_COLOR colorTemperatureTop = Constants.CLIMATE_TEXT_COLOR.GREY;
            if (temperatureTargetAttribute != null) {
                temperatureTarget = zone.getDoubleValue(temperatureTargetAttribute.getId());
            }

            Double temperatureIndoor = null;
            Constants.CLIMATE_TEXT_COLOR colorTemperature = Constants.CLIMATE_TEXT_COLOR.GREY;
            if (temperatureIndoorAttribute != null) {
                temperatureIndoor = zone.getDoubleValue(temperatureIndoorAttribute.getId());

                if (temperatureIndoor != null && temperatureTarget != null) {

                    // define colors of temperature indoor
                    if (Math.round(temperatureIndoor * 100) == Math.round(temperatureTarget * 100)) {
                        colorTemperature = Constants.CLIMATE_TEXT_COLOR.WHITE;
                    } else if (temperatureIndoor > temperatureTarget) {
                        colorTemperature = Constants.CLIMATE_TEXT_COLOR.BLUE;
                    } else {
                        colorTemperature = Constants.CLIMATE_TEXT_COLOR.PINK;
                    }
                }
            }

            Integer humidity = null;
            Constants.CLIMATE_TEXT_COLOR humidityColor = Constants.CLIMATE_TEXT_COLOR.GREY;
            if (humidityAttribute != null) {
                humidity = zone.getIntValue(humidityAttribute.getId());

                // get humidity color depending on thresholds
                humidityColor = UI.getColor(humidity, humidityAttribute.getThresholds());
            }

            Integer co2 = null;
            Constants.CLIMATE_TEXT_COLOR co2Color = Constants.CLIMATE_TEXT_COLOR.GREY;
            if (co2Attribute != null) {
                co2 = zone.getIntValue(co2Attribute.getId());

                // get co2 color depending on thresholds
                co2Color = UI.getColor(co2, co2Attribute.getThresholds());
            }

            // get control mode
            String mode = "FIX";
            // The mode is "FIX" unless the time profile attribute is known and the zone's bool
            // value for it is true.
            if (timeProfileModeAttribute != null && zone.getBoolValue(timeProfileModeAttribute.getId())) {
                mode = "AUTO";
            }
            item = new ClimateZoneListItem(headerId, zone.getImage(), zone.getId(), zone.getTitle(), temperatureIndoor, colorTemperature,
                    temperatureTarget, colorTemperatureTop, null, mode, zone.isActive(), humidity, humidityColor, co2, co2Color);
        }

        return item;
    }

    /**
     * get color
     *
     * @return color
     */
    public int getColor(Constants.CLIMATE_TEXT_COLOR color) {
        int result = 0;
        // Any enum constant without a case here yields 0.
        switch (color) {
            case PINK:
                result = pink;
                break;
            case WHITE:
                result = white;
                break;
            case GREY:
                result = grey;
                break;
            case BLUE:
                result = blue;
                break;
            case ORANGE:
                result = orange;
                break;
        }
        return result;
    }

    /**
     * get temperature in html format
     *
     * @param temperature   temperature
     * @param temperatureColor color of temperature
     *
     * @return temperature in html format
     */
    public String getTemperatureHTML(Double temperature, int temperatureColor) {
        // A null temperature renders as a white "_°". Otherwise the value gets one decimal, and
        // any comma from a locale decimal separator is replaced by a dot, e.g. "21,5°" becomes
        // "21.5°".
        return (temperature == null) ? setColor(white, "_" + DEGREE_CHARACTER) : setColor(temperatureColor, String.format("%.1f", temperature) +
                DEGREE_CHARACTER).replace(",", ".");
    }

    /**
     * get top html
     *
     * @param category      main category of the zone
     * @param mode          current mode of the zone (fix/auto)
     *
     * @return top html string
     */

    public String getTopHtml(String category, String mode) {
        // Target temperature label only. The value itself is rendered by getTopTileHtml.
        return getCategory(category) + getMode(mode) + getSeparator() + getTargetTemperature();
    }


    /**
     * get bottom html
     *
     * @param on            zone on / off
     * @param humidity      humidity of the zone
     * @param humidityColor color of humidity in the zone
     * @param co2           CO2 concentration in the zone
     * @param co2Color      CO2 concentration color in the zone
     *
     * @return bottom html
     */

    public String getBottomHtml(boolean on, Integer humidity, Integer humidityColor, Integer co2, int co2Color) {

        // Order is on/off, separator, humidity, separator, CO2. humidityColor is unboxed when
        // passed on, so it must not be null.
        return (on ? getOnString() : getOffString()) + getSeparator() + getHumidity() + getPercent(humidity, humidityColor) + getSeparator() + getCO2() +
                getPPM(co2, co2Color);
    }

    /**
     * get top tile html
     *
     * @param category          main category of the zone (ie. Bathroom)
     * @param temperatureTop    target temperature of the zone
     * @param temperatureColor  target temperature color of the zone
     * @param mode              current mode of the zone (fix/auto)
     *
     * @return top tile html
     */
    public String getTopTileHtml (String category, Double temperatureTop, int temperatureColor, String mode) {
        return getCategory(category) + getTemperatureHTML(temperatureTop, temperatureColor) + getSeparator() + getMode(mode);
    }

    /**
     * get middle tile html
     *
     * @param on              zone on / off
     * @param humidity        humidity in the zone
     * @param humidityColor   humidity color of the zone
     *
     * @return middle html
     */
    public String getMiddleTileHtml(boolean on, Integer humidity, Integer humidityColor) {
        // humidityColor is unboxed when passed to getPercent, so it must not be null.
        return (on ? getOnString() : getOffString()) + getSeparator() + getHumidity() + getPercent(humidity, humidityColor);
    }

    /**
     * get bottom tile html
     *
     * @param co2             CO2 concentration in the zone
     * @param co2Color        CO2 concentration color in the zone
     *
     * @return bottom tile html
     */
    public String getBottomTileHtml(Integer co2, int co2Color) {
        return getCO2() + getPPM(co2, co2Color);
    }

    /**
     * get target temperature in html
     */
    private String getTargetTemperature() {
        return setColor(grey, context.getResources().getString(R.string.CLIMATE_TARGET_TEMP));
    }

    /**
     * get mode in html
     */
    private String getMode(String mode) {
        String result = setColor(grey, context.getResources().getString(R.string.CLIMATE_MODE) + ": ") + ((mode == null) ? setColor(white, "-") :
                setColor(grey, mode));
        SarahLog.d(TAG, "MODE: " + result);
        return result;
    }

    /**
     * get category in html
     *
     * @param category       category of the zone
     *
     * @return category in html
     */

    private String getCategory(String category) {
        // A null category produces nothing, including no trailing separator.
        return (category == null) ? "" : setColor(grey, getBold(category)) + getSeparator();
    }


    private String getBold(String string) {
        return "<b>"+string+"</b>";
    }

    /**
     * get ppm in html
     *
     * @param co2             CO2 concentration in the zone
     * @param co2Color        color of CO2 concentration in the zone
     *
     * @return ppm in html
     */

    private String getPPM(Integer co2, int co2Color) {
        // A missing CO2 value shows "- ppm" in white, ignoring co2Color.
        return setColor((co2 == null) ? white : co2Color, ((co2 == null) ? "-" : co2) + " ppm");
    }

    /**
     * get CO2 in html
     *
     * @return CO2 in html
     */
    private String getCO2() {
        return setColor(grey, context.getResources().getString(R.string.CLIMATE_ZONE_CO2) + " ");
    }

    /**
     * get percentage in html
     *
     * @param percent         integer to be transformed into html
     * @param color          color of percentage
     *
     * @return percentage in html
     */

    private String getPercent(Integer percent, int color) {
        // A missing percentage shows "0%" in white, not a dash as for CO2.
        return setColor(((percent == null) ? white : color)  ,((percent == null) ? "0" : percent) + "%");
    }

    /**
     * get humidity in html
     *
     * @return humidity in html
     */
    private String getHumidity() {
        return setColor(grey, context.getResources().getString(R.string.CLIMATE_ZONE_HUMIDITY) + " ");
    }

    /**
     * get separator in html
     *
     * @return separator
     */

    private String getSeparator() {
        return setColor(grey, " | ");
    }

    /**
     * get on string
     *
     * @return on string
     */

    private String getOnString(){
        return setColor(blue, context.getResources().getString(R.string.CLIMATE_DEVICE_ACTIVE));
    }

    /**
     * get off string
     */

    private String getOffString() {
        return setColor(grey, context.getResources().getString(R.string.CLIMATE_DEVICE_INACTIVE));
    }

    /**
     * set color of string and return in html format
     *
     * @param color     color
     * @param string    string to be colored
     *
     * @return colored string in html format
     */

    private String setColor(int color, String string) {
        // The text is inserted without escaping, so HTML characters in labels pass through as
        // markup.
        return "<font color=#" + getHexColor(color) + ">" + string + "</font>";
    }

    /**
     * get hex value of color
     *
     * @param color color to be transformed to hex
     *
     * @return color in hex
     */
    private String getHexColor(int color) {
        // Integer.toHexString gives the ARGB value as eight hex digits for an opaque color;
        // dropping the first two removes the alpha byte, so 0xFFFF0000 becomes "ff0000" for the
        // HTML font tag.
        return Integer.toHexString(color).substring(2);
    }
}
