/*
 * Reads camera settings out of a HashMap keyed by strings and turns missing or null entries into
 * defaults or null. It also holds two fixed tables. All methods are static and keep no state. Most
 * lookups go through getString, which calls toString on whatever object is stored, so values need
 * not be String.
 */
package com.dalrono.mobotixtest;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Accessors for the camera settings map (see CameraFragment.setupMobotix for the keys) and the
 * few fixed tables the player needs.
 */
public class Constants {

    /**
     * Compared ignoring case, so "yes" and "Yes" also count. Any other text, or a missing key, is
     * false.
     */
    private static final String YES = "YES";

    /**
     * Known camera types; MxPEGDecoder treats index 0 (and an unknown type) as the MxPEG camera.
     */
    private static final List<String> CAMERA_TYPES = Arrays.asList("Mobotix");

    /**
     * Remote-control actions of the camera's signal outputs, as {index, name, action}.
     * Index 0 is taken for output 1 (the door opener) and index 8 for output 2 (the light).
     */
    private static final String[][] ACTION_INFO = {
            {"0", "Door", "/control/rcontrol?action=sigout&profile=dooropen"},
            {"8", "Light", "/control/rcontrol?action=lighton"},
    };

    /**
     * Returns field 1 (name) or 2 (action) of the output action with the given index, or "" if
     * there is none.
     */
    public static String getActionInfo(int index, int field) {
        // Linear scan that matches the index as text against column 0, e.g. getActionInfo(8, 1)
        // gives "Light" and getActionInfo(1, 1) gives "". Field 0 returns the index text itself,
        // and a field outside the row also gives "".
        for (String[] row : ACTION_INFO) {
            if (row[0].equals(String.valueOf(index)) && field >= 0 && field < row.length) {
                return row[field];
            }
        }
        return "";
    }

    public static List<String> getCameraArray() {
        // Returns the same list on every call; a list from Arrays.asList allows set but not add or
        // remove.
        return CAMERA_TYPES;
    }

    /** "file", "http" or "https"; http when not set. */
    public static String getConnType(HashMap<String, Object> camera) {
        Object type = camera != null ? camera.get("Connection_Type") : null;
        // Both a null map and a missing key give "http".
        return type != null ? type.toString() : "http";
    }

    public static boolean getEventStream(HashMap<String, Object> camera) {
        return isYes(camera, "Mobotix_EventStream");
    }

    public static boolean getPushToTalk(HashMap<String, Object> camera) {
        return isYes(camera, "Mobotix_PushToTalk");
    }

    public static File getFile(HashMap<String, Object> camera) {
        // Unlike the other accessors this one calls camera.get directly, so camera must not be
        // null. A stored File is returned as it is, and any other object becomes a path through
        // toString.
        Object file = camera.get("Camera_File");
        if (file instanceof File) {
            return (File) file;
        }
        return file != null ? new File(file.toString()) : null;
    }

    public static String getServer(HashMap<String, Object> camera) {
        return getString(camera, "Server");
    }

    /** The port as text; without one the default port of the connection type. */
    public static String getPort(HashMap<String, Object> camera) {
        String port = getString(camera, "Port");
        // An empty or missing port falls back by connection type: "https" in any case gives "443",
        // and everything else, including "file", gives "80".
        if (port == null || port.length() == 0) {
            port = getConnType(camera).equalsIgnoreCase("https") ? "443" : "80";
        }
        return port;
    }

    public static String getUserName(HashMap<String, Object> camera) {
        return getString(camera, "UserName");
    }

    public static String getPassword(HashMap<String, Object> camera) {
        return getString(camera, "Password");
    }

    private static String getString(HashMap<String, Object> camera, String key) {
        Object value = camera != null ? camera.get(key) : null;
        return value != null ? value.toString() : null;
    }

    private static boolean isYes(HashMap<String, Object> camera, String key) {
        return YES.equalsIgnoreCase(getString(camera, key));
    }
}
