// Stand-in for the Crashlytics crash-reporting library, which no registry serves here. The app
// only tags crash reports with the current Sarah id; with no crash reporting, the id is just kept.
package com.crashlytics.android;

public class Crashlytics {

    private static volatile String userIdentifier;

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }
}
