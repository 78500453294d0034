/*
 * Shared compile-time constants: timeouts, settings for a network broadcast, numeric climate
 * profile and mode codes, test host names, the logs folder name, build-flavor flags and a week-day
 * ordering. Several timeouts are derived from SSL_TIMEOUT, so changing it moves them too.
 */
package com.zalvinia.sarah;

import java.util.Calendar;

public class Constants {

    public static final String SARAH_ID_PLACEHOLDER = "__SARAH_ID__";
    
    public static final long BROADCAST_TIMEOUT = 5000L;
    public static final int BROADCAST_PORT = 8888;
    public static final String BROADCAST_MESSAGE = "hello sarah";

    public static final long SSL_TIMEOUT = 45000L;
    public static final long GET_DATABASE_TIMEOUT = 300000L;
    /**
     * 45000 / 3 gives 15000, and the set-device, run-action and set-status timeouts reuse this
     * value.
     */
    public static final long PING_TIMEOUT = SSL_TIMEOUT / 3;
    public static final long SET_DEVICE_TIMEOUT = PING_TIMEOUT;
    public static final long SET_ACTION_TIMEOUT = 60000L;
    public static final long RUN_ACTION_TIMEOUT = PING_TIMEOUT;
    public static final long SET_STATUS_TIMEOUT = PING_TIMEOUT;

    public static final long SET_STATUS_SLIDER_DELAY = 500L;//ms

    /**
     * Profile codes are spaced-out ints, not positions: comfort 0, eco 10, cool 100, night 200,
     * holiday 300.
     */
    public static final int CLIMATE_PROFILE_NIGHT = 200;
    public static final int CLIMATE_PROFILE_COOL = 100;
    public static final int CLIMATE_PROFILE_ECO = 10;
    public static final int CLIMATE_PROFILE_COMFORT = 0;
    public static final int CLIMATE_PROFILE_HOLIDAY = 300;

    public static final int CLIMATE_MODE_COOLING = 200;
    public static final int CLIMATE_MODE_HEATING = 100;
    public static final int CLIMATE_MODE_IDLE = 0;


    public static final String TEST_HOST = "testhost.example";
    public static final String TEST_HOST2 = "testhost2.example";

    public static final String LOGS_FOLDER = "logs";

    public enum CLIMATE_TEXT_COLOR {
        PINK,
        WHITE,
        GREY,
        BLUE,
        ORANGE
    }

    /**
     * True only when BuildConfig.FLAVOR is exactly "SARAH", as it is set here.
     */
    public static final boolean IS_PRODUCTION = BuildConfig.FLAVOR.equals("SARAH");
    public static final boolean IS_DEVELOPMENT = BuildConfig.FLAVOR.equals(BuildConfig.FLAVOR + "_dev");
    /**
     * Monday-first order: index 0 holds Calendar.MONDAY and index 6 holds Calendar.SUNDAY, unlike
     * Calendar's own Sunday-first numbering.
     */
    public static final int[] WEEK_DAYS = new int[]{Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};
}
