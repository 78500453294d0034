/*
 * Static helpers used across the app, built around a few lazily created, process-wide objects: the
 * DataAdapter cache, the protocol Gson, a cached GL texture limit and a typeface cache. Most
 * helpers stand alone: colour and text parsing, timestamp parsing and formatting, asset reading
 * and small view tweaks. Some read through the cache (favorites, status text, demo mode) or
 * through Settings (language, installation id). The room photo methods all share one file
 * location, derived from demo mode and the installation id.
 */
package com.zalvinia.sarah.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.DatePicker;

import com.zalvinia.sarah.data.Action;
import com.zalvinia.sarah.data.Attribute;
import com.zalvinia.sarah.data.Data;
import com.zalvinia.sarah.data.DataAdapter;
import com.zalvinia.sarah.data.Device;
import com.zalvinia.sarah.data.DeviceAttribute;
import com.zalvinia.sarah.data.Favorite;
import com.zalvinia.sarah.data.Message;
import com.zalvinia.sarah.data.Status;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Static helpers shared by the whole app: the data cache, the protocol Gson, date and colour
 * formatting, fonts, room photos and small Android conveniences.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * Languages that have demo data and localised content; every other language maps to the
     * first one.
     */
    private static final String DEFAULT_LANGUAGE = "en";
    /**
     * Matched as a prefix of the lower-cased language code, so "de" and "DE" both select it.
     */
    private static final String GERMAN_LANGUAGE = "de";

    /**
     * Fonts are assets: a name such as "DINNextLTPro-Light" is read from fonts/DINNextLTPro-Light.ttf.
     */
    private static final String FONTS_PATH = "fonts/%s.ttf";

    /**
     * Subdirectory of the app's files directory, holding one folder of room photos per
     * installation.
     */
    private static final String ROOM_PHOTOS_DIR = "room_photos";

    /**
     * Used when the GL limit cannot be queried; every GL ES 2 device supports at least this.
     */
    private static final int DEFAULT_MAX_TEXTURE_SIZE = 2048;

    /**
     * These lazily created values are guarded by the class lock through the synchronized static
     * getters; fonts uses its own lock instead.
     */
    private static DataAdapter dataAdapter;
    private static Gson gson;
    private static final HashMap<String, Typeface> fonts = new HashMap<>();
    /**
     * Boxed types let null mean "not computed yet".
     */
    private static Integer maxTextureSize;
    private static Boolean isoZoneLetters;

    /**
     * Receives the outcome of switchNetwork, always on the main thread.
     */
    public interface SwitchNetworkListener {
        void networkSwitched(boolean success);
    }

    // region DATA & JSON

    /**
     * The one in-memory cache over the database, created on first use.
     */
    public static synchronized DataAdapter data() {
        // Because the getter is synchronized, the check and the creation happen together, so
        // concurrent first calls share one adapter.
        if (dataAdapter == null) {
            dataAdapter = new DataAdapter();
        }
        return dataAdapter;
    }

    /**
     * Gson of the MQTT protocol: a Message gets its data parsed by type through
     * MessageTypeAdapter; dates are written in UTC as Data.DATE_FORMAT and read in that format
     * (Gson falls back to any ISO 8601 form).
     */
    public static synchronized Gson gson() {
        if (gson == null) {
            gson = new GsonBuilder()
                    .setDateFormat(Data.DATE_FORMAT)
                    .registerTypeAdapter(Message.class, new MessageTypeAdapter())
                    .registerTypeAdapter(Date.class, new MessageTypeAdapter.DateTimeSerializer())
                    .create();
        }
        return gson;
    }

    /**
     * JSON text of any object, for storing lists and maps in one text column. Null stays null.
     */
    public static String objectToString(Object object) {
        if (object == null) {
            return null;
        }
        // For example, a list of the integers 1 and 2 becomes [1,2].
        return gson().toJson(object);
    }

    /**
     * Inverse of objectToString. Null or empty text gives null; text that is not JSON throws.
     */
    @SuppressWarnings("unchecked")
    public static <T> T stringToObject(String string, Type type) {
        if (string == null || string.isEmpty()) {
            return null;
        }
        // The cast is unchecked, so type must describe T, for example a Type from a Gson TypeToken
        // for generic lists. Otherwise the ClassCastException appears later, where the caller uses
        // the result.
        return (T) gson().fromJson(string, type);
    }

    /**
     * Reads a whole asset (path relative to assets/) as UTF-8 text, or null if it cannot be read.
     */
    public static String getStringFromAssets(Context context, String path) {
        InputStream is = null;
        try {
            is = context.getAssets().open(path);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reads in 8 KB chunks until the end of the stream, so an asset of any size is read
            // whole.
            while ((n = is.read(buffer)) != -1) {
                bos.write(buffer, 0, n);
            }
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Exception e) {
            SarahLog.e(TAG, "Cannot read asset " + path, e);
            return null;
        } finally {
            // Closing in finally covers both the normal return and the error path.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // endregion

    // region LANGUAGE, DATES & TIME

    /**
     * Content language: the user's language as last received from Sarah, else the device
     * language; anything but German becomes English, the languages with demo data.
     */
    public static String getLanguage() {
        String language = null;
        try {
            // Settings may throw when it is not yet initialised; the device language is used then.
            language = Settings.getInstance().getLastLanguage();
        } catch (Exception e) {
            // Settings not initialised yet: fall back to the device language.
        }
        if (language == null || language.isEmpty()) {
            language = Locale.getDefault().getLanguage();
        }
        // For example, "fr" gives "en" and "de" gives "de".
        if (language != null && language.toLowerCase(Locale.US).startsWith(GERMAN_LANGUAGE)) {
            return GERMAN_LANGUAGE;
        }
        return DEFAULT_LANGUAGE;
    }

    public static Locale getCurrentLocale() {
        // Only the language is set, with no country, so formats follow that language's defaults.
        return new Locale(getLanguage());
    }

    /**
     * Time zone of the Sarah installation; the installation does not send one, so the device's
     * zone is used.
     */
    public static TimeZone getSarahTimeZone() {
        return TimeZone.getDefault();
    }

    /**
     * A new formatter for the pattern in the current locale and the Sarah time zone. "ZZZZZ"
     * means an ISO 8601 offset such as "+01:00"; where the runtime reads it otherwise (a desktop
     * JVM writes "+0100"), the equivalent "XXX" is used.
     */
    public static SimpleDateFormat getSarahDateFormat(String pattern) {
        // The replacement happens only when the runtime does not render ZZZZZ as +01:00.
        if (pattern.contains("ZZZZZ") && !hasIsoZoneLetters()) {
            pattern = pattern.replace("ZZZZZ", "XXX");
        }
        // A new instance is made for every call, so callers never share a SimpleDateFormat, which
        // keeps mutable state while it formats or parses.
        SimpleDateFormat format = new SimpleDateFormat(pattern, getCurrentLocale());
        format.setTimeZone(getSarahTimeZone());
        return format;
    }

    private static synchronized boolean hasIsoZoneLetters() {
        if (isoZoneLetters == null) {
            // The probe formats the epoch in a fixed zone one hour ahead of GMT and compares the
            // result with the ISO form. The answer is cached for the life of the process.
            SimpleDateFormat format = new SimpleDateFormat("ZZZZZ", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT+01:00"));
            isoZoneLetters = "+01:00".equals(format.format(new Date(0)));
        }
        return isoZoneLetters;
    }

    /**
     * Parses an ISO 8601 date time ("2017-03-01T10:00:00.123+01:00", "...+0100", "...Z"; no
     * offset means UTC) or seconds since the epoch; null if the text is neither.
     */
    private static Date parseTimestamp(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        // Groups 1-3 are the date, 4-5 the hour and minute, 6 the optional seconds, 7 the optional
        // fraction and 8 the optional offset. Date and time may be separated by T or by a space.
        Matcher m = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?$").matcher(text);
        if (m.matches()) {
            TimeZone zone = TimeZone.getTimeZone("UTC");
            String offset = m.group(8);
            if (offset != null && !offset.equals("Z")) {
                // The offset is normalised to four digits: "+0100" and "+01:00" give 0100, and
                // "+05" gives 0500, which becomes the zone ID GMT+05:00.
                String digits = offset.substring(1).replace(":", "");
                if (digits.length() == 2) {
                    digits += "00";
                }
                zone = TimeZone.getTimeZone("GMT" + offset.charAt(0) + digits.substring(0, 2) + ":" + digits.substring(2, 4));
            }
            Calendar calendar = Calendar.getInstance(zone);
            // clear resets every field, milliseconds included, so no part of the current time
            // leaks into the result.
            calendar.clear();
            // Calendar counts months from zero, hence the minus one.
            calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                    Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), m.group(6) != null ? Integer.parseInt(m.group(6)) : 0);
            if (m.group(7) != null) {
                // The fraction is cut or padded to milliseconds: "5" becomes 500 ms and "123456"
                // becomes 123 ms.
                String fraction = (m.group(7) + "00").substring(0, 3);
                calendar.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
            }
            return calendar.getTime();
        }
        // A plain number is read as seconds since the epoch: "1.5" gives 1500 ms.
        if (text.matches("^\\d+(\\.\\d+)?$")) {
            double seconds = Double.parseDouble(text);
            return new Date((long) (seconds * 1000));
        }
        return null;
    }

    /**
     * Server time of a ping: the ping response's own timestamp where it can be read (it may be
     * more precise than the envelope's), else the envelope timestamp, else now. Never null.
     */
    public static Date correctTimestamp(Date timestamp, String pingTimestamp) {
        Date result = null;
        try {
            // Any exception during parsing falls through to the envelope timestamp.
            result = parseTimestamp(pingTimestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result == null) {
            result = timestamp;
        }
        if (result == null) {
            result = new Date();
        }
        return result;
    }

    /**
     * Player time: seconds as "m:ss", or "h:mm:ss" from one hour on; negative counts as zero.
     */
    public static String formatTime(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // For example, 3725 seconds give 1:02:05 and 65 seconds give 1:05.
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    public static void hideYearSpinner(DatePicker datePicker) {
        hideDatePickerField(datePicker, "year");
    }

    public static void hideMonthSpinner(DatePicker datePicker) {
        hideDatePickerField(datePicker, "month");
    }

    /**
     * Hides one field ("day", "month" or "year") of a spinner-mode DatePicker, found by the
     * platform's view id.
     */
    private static void hideDatePickerField(DatePicker datePicker, String field) {
        if (datePicker == null) {
            return;
        }
        // getIdentifier returns 0 when the platform has no such id; nothing is hidden then.
        int id = Resources.getSystem().getIdentifier(field, "id", "android");
        if (id != 0) {
            View view = datePicker.findViewById(id);
            // If the picker's layout does not contain the field, view is null and the picker is
            // left unchanged.
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    // endregion

    // region TEXT & COLOURS

    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Only the first character changes, using the content locale: "kitchen" becomes "Kitchen",
        // and the rest keeps its case.
        return text.substring(0, 1).toUpperCase(getCurrentLocale()) + text.substring(1);
    }

    /**
     * Lower-case hex, as digest authentication expects.
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift removes the sign extension of negative bytes, so -1 (0xFF)
            // gives "ff".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * The colour with its saturation scaled by ratio (0 = white-ish grey of the same brightness,
     * 1 = unchanged).
     */
    public static int getSaturatedColor(int color, float ratio) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Saturation is clamped to 0..1, so a ratio above 1 can at most fully saturate. With ratio
        // 0.5, a saturation of 0.8 becomes 0.4. Hue, value and alpha are kept.
        hsv[1] = Math.max(0f, Math.min(1f, hsv[1] * ratio));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Reads a server colour: "#RRGGBB", "#AARRGGBB", "#RGB" (the hash may be missing), colour
     * names, or "rgb(r, g, b)" / "rgba(r, g, b, a)" with alpha 0..1. Throws
     * IllegalArgumentException on anything else.
     */
    public static int parseColor(String colorString) {
        if (colorString == null) {
            throw new IllegalArgumentException("No color");
        }
        String s = colorString.trim();
        // Only the rgb/rgba match works on a lower-cased copy, so "RGB(...)" is accepted too. Hex
        // values and names reach Color.parseColor as given.
        Matcher m = Pattern.compile("^rgba?\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*(?:,\\s*([0-9.]+)\\s*)?\\)$").matcher(s.toLowerCase(Locale.US));
        if (m.matches()) {
            int alpha = 255;
            if (m.group(4) != null) {
                // Alpha in 0..1 is clamped and scaled: 0.5 gives round(127.5) = 128, so "rgba(255,
                // 0, 0, 0.5)" becomes 0x80FF0000.
                alpha = Math.round(Math.max(0f, Math.min(1f, Float.parseFloat(m.group(4)))) * 255);
            }
            return Color.argb(alpha, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
        }
        if (s.matches("^#?[0-9a-fA-F]{3}$")) {
            String h = s.startsWith("#") ? s.substring(1) : s;
            // Short hex doubles each digit: "#abc" or "abc" becomes "#aabbcc".
            s = "#" + h.charAt(0) + h.charAt(0) + h.charAt(1) + h.charAt(1) + h.charAt(2) + h.charAt(2);
        } else if (s.matches("^[0-9a-fA-F]{6}$|^[0-9a-fA-F]{8}$")) {
            // Color.parseColor needs the hash, so bare six- or eight-digit hex gets one.
            s = "#" + s;
        }
        // Names and any other text are left to Color.parseColor, which throws
        // IllegalArgumentException for input it does not know.
        return Color.parseColor(s);
    }

    public static boolean isValidPhoneNumber(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        // Spaces, hyphens, slashes, parentheses and dots count as separators. "+12 (34) 567-89"
        // becomes "+123456789", nine digits, which meets the rule of 5 to 15 digits.
        String stripped = number.replaceAll("[\\s\\-/().]", "");
        return stripped.matches("^\\+?[0-9]{5,15}$") && PhoneNumberUtils.isGlobalPhoneNumber(stripped);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The text also serves as the clip's label.
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        }
    }

    // endregion

    // region VIEWS & FONTS

    public static float dpToFloatPx(Context context, float dp) {
        // Scales by the display density: 16 dp at density 2 give 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Typeface of a font asset (fonts/&lt;name&gt;.ttf), cached by name. A null name, or a font
     * that cannot be loaded, gives null, i.e. the default typeface.
     */
    public static Typeface getCustomFont(Context context, String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        synchronized (fonts) {
            if (fonts.containsKey(name)) {
                return fonts.get(name);
            }
            Typeface typeface = null;
            // A name ending in .ttf or .otf is taken as a file under fonts/; otherwise the suffix
            // is added, so "Foo" loads fonts/Foo.ttf.
            String path = (name.endsWith(".ttf") || name.endsWith(".otf")) ? "fonts/" + name : String.format(FONTS_PATH, name);
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), path);
            } catch (Exception e) {
                SarahLog.e(TAG, "Cannot load font " + path, e);
            }
            // A failed load is cached as null too. It is not retried, and later calls return null,
            // the default typeface, at once.
            fonts.put(name, typeface);
            return typeface;
        }
    }

    // endregion

    // region DEVICES & FAVORITES

    /**
     * The favorite that points to this device, or null.
     */
    public static Favorite getFavorite(Device device) {
        List<Favorite> favorites = data().getFavorites();
        if (device != null && favorites != null) {
            for (Favorite favorite : favorites) {
                // The first favorite with the device's id wins; the list comes from the shared
                // cache.
                if (favorite.getDeviceId() == device.getId()) {
                    return favorite;
                }
            }
        }
        return null;
    }

    public static boolean isFavorite(Device device) {
        return getFavorite(device) != null;
    }

    public static boolean isFavorite(Action action) {
        List<Favorite> favorites = data().getFavorites();
        if (action != null && favorites != null) {
            for (Favorite favorite : favorites) {
                // Favorites are matched by action id, the same way devices are matched by device
                // id.
                if (favorite.getActionId() == action.getId()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Logs every attribute of the device with its key and current value.
     */
    public static void printAttributes(Device device) {
        if (device == null) {
            return;
        }
        List<Attribute> attributes = device.getAttributes();
        if (attributes == null) {
            return;
        }
        for (Attribute attribute : attributes) {
            // The key comes from the cached attribute definition; "?" is logged when the cache has
            // none.
            DeviceAttribute deviceAttribute = data().getDeviceAttribute(attribute.getId());
            SarahLog.d(TAG, String.format("device %d attribute %d %s = %s", device.getId(), attribute.getId(),
                    deviceAttribute != null ? deviceAttribute.getKey() : "?", device.getValue(attribute.getId())));
        }
    }

    /**
     * The status line of a device: the formatted values of its primary attributes (all of its
     * attributes if none is primary) in sort order, joined by ", ".
     */
    public static String generateStatusText(int deviceId, List<Status> statuses) {
        StringBuilder sb = new StringBuilder();
        Device device = data().getDevice(deviceId);
        if (device == null || statuses == null) {
            return "";
        }
        List<Attribute> attributes = device.getAttributes();
        if (attributes == null) {
            return "";
        }
        boolean hasPrimary = false;
        for (Attribute attribute : attributes) {
            // This first loop only decides the mode: if any attribute is primary, non-primary ones
            // are skipped, and if none is, every attribute is shown.
            hasPrimary |= attribute.isDisplayPrimary();
        }
        // With attributes temperature (primary), battery and humidity (primary), only temperature
        // and humidity appear, in the order of the device's attribute list.
        for (Attribute attribute : attributes) {
            if (hasPrimary && !attribute.isDisplayPrimary()) {
                continue;
            }
            String value = null;
            // The first status for the attribute wins. An attribute without a status is left out
            // rather than shown empty.
            for (Status status : statuses) {
                if (status.getAttribute() == attribute.getId()) {
                    value = status.getValue();
                    break;
                }
            }
            if (value == null) {
                continue;
            }
            DeviceAttribute deviceAttribute = data().getDeviceAttribute(attribute.getId());
            String text = value;
            if (deviceAttribute != null) {
                try {
                    text = deviceAttribute.formatValue(value);
                } catch (Exception e) {
                    // not a value the display pattern can format: keep it as it is
                }
            }
            // Empty results add nothing, so separators never pile up: values A and B give "A, B".
            if (text != null && !text.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(text);
            }
        }
        return sb.toString();
    }

    // endregion

    // region NETWORK

    /**
     * Switches back from the remote broker to the local network: on a background thread it
     * checks whether a Wi-Fi (or Ethernet) network, where the local Sarah lives, is connected, and
     * then reports the result to the listener on the main thread.
     */
    public static void switchNetwork(final Context context, final SwitchNetworkListener listener) {
        // Each call starts its own thread. The listener is posted to the main looper, so it may
        // touch views.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
                    // Only a connected Wi-Fi or Ethernet network counts. Mobile data, no network,
                    // a missing manager or any exception all give false.
                    success = info != null && info.isConnected()
                            && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SarahLog.d(TAG, "switchNetwork: local network " + (success ? "available" : "not available"));
                final boolean result = success;
                if (listener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.networkSwitched(result);
                        }
                    });
                }
            }
        }).start();
    }

    // endregion

    // region BITMAPS & PHOTOS

    /**
     * Largest texture side the GPU accepts (photos beyond it cannot be shown in one piece), read
     * once from a temporary EGL context.
     */
    public static synchronized int getMaxTextureSize() {
        if (maxTextureSize == null) {
            int result = 0;
            try {
                // A throwaway EGL display, config, 1x1 pbuffer surface and context are set up only
                // to read GL_MAX_TEXTURE_SIZE. They are then unbound and destroyed, so nothing
                // stays current on this thread.
                EGL10 egl = (EGL10) EGLContext.getEGL();
                EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                egl.eglInitialize(display, new int[2]);
                int[] configAttribs = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT, EGL10.EGL_NONE};
                EGLConfig[] configs = new EGLConfig[1];
                int[] numConfigs = new int[1];
                // The query needs one config with 8-bit RGB and pbuffer support; without one it is
                // skipped and result stays 0.
                if (egl.eglChooseConfig(display, configAttribs, configs, 1, numConfigs) && numConfigs[0] > 0) {
                    EGLContext eglContext = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT, null);
                    EGLSurface surface = egl.eglCreatePbufferSurface(display, configs[0],
                            new int[]{EGL10.EGL_WIDTH, 1, EGL10.EGL_HEIGHT, 1, EGL10.EGL_NONE});
                    if (egl.eglMakeCurrent(display, surface, surface, eglContext)) {
                        int[] size = new int[1];
                        ((GL10) eglContext.getGL()).glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, size, 0);
                        result = size[0];
                        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                    }
                    egl.eglDestroySurface(display, surface);
                    egl.eglDestroyContext(display, eglContext);
                }
                egl.eglTerminate(display);
            } catch (Throwable e) {
                SarahLog.w(TAG, "Cannot query the maximum texture size", e);
            }
            // The fallback is also a floor: a failed query (0) or any smaller reported value gives
            // 2048, while a reported 4096 is kept.
            maxTextureSize = Math.max(result, DEFAULT_MAX_TEXTURE_SIZE);
        }
        return maxTextureSize;
    }

    /**
     * Decodes the file scaled down by the largest power of two that keeps it at least
     * reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromFile(File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        // For an unreadable file the bounds decode leaves the dimensions at -1, so inSampleSize
        // stays 1 and the second decode returns null.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // The sample size doubles while halving once more would still meet both requested
            // sides. For 4000x3000 with 1000x750 requested, it goes to 2, then 4, and stops,
            // decoding at 1000x750.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Title of a room photo uploaded as a Sarah resource; unique per upload, so the reply's
     * resource can be matched by it.
     */
    public static String getPhotoFileName(Context context, int roomId) {
        // The current milliseconds make the names for one room differ between uploads: room_5_
        // followed by the time and .jpg.
        return String.format(Locale.US, "room_%d_%d.jpg", roomId, System.currentTimeMillis());
    }

    /**
     * Room photos kept on the device (demo mode, or rooms that already have an image) live in the
     * app's files, one per Sarah installation and room.
     */
    private static File getRoomPhotoFile(Context context, int roomId) {
        String owner = null;
        // Demo photos and each installation's photos live in separate folders, so one
        // installation's photos are never shown for another.
        if (data().isDemoMode()) {
            owner = "demo";
        } else {
            try {
                owner = Settings.getInstance().getSarahId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (owner == null) {
            owner = "default";
        }
        // Characters other than letters, digits, underscore, dot and hyphen are replaced, so the
        // id always forms a single folder name: "a/b c" becomes "a_b_c".
        File dir = new File(new File(context.getFilesDir(), ROOM_PHOTOS_DIR), owner.replaceAll("[^A-Za-z0-9_.-]", "_"));
        return new File(dir, "room_" + roomId + ".jpg");
    }

    public static void saveRoomPhoto(Context context, Bitmap bitmap, int roomId) {
        File file = getRoomPhotoFile(context, roomId);
        File dir = file.getParentFile();
        // The folder is created on the first save; if it cannot be created, nothing is written.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            SarahLog.e(TAG, "Cannot create " + dir);
            return;
        }
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            // Saved as JPEG at quality 90; an existing photo for the room is overwritten.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        } catch (Exception e) {
            SarahLog.e(TAG, "Cannot save room photo " + file, e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static Bitmap getRoomPhoto(Context context, int roomId) {
        File file = getRoomPhotoFile(context, roomId);
        if (!file.exists()) {
            return null;
        }
        // Returns null when there is no file; decoding can also return null for a file it cannot
        // read.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public static void deleteRoomPhoto(Context context, int roomId) {
        File file = getRoomPhotoFile(context, roomId);
        // A missing file is not an error; only a failed delete of an existing file is logged.
        if (file.exists() && !file.delete()) {
            SarahLog.w(TAG, "Cannot delete room photo " + file);
        }
    }

    // endregion
}
