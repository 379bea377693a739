// Stand-in for the analytics service, which is not part of this app: every event is written to the log.
package com.ixlerel.dev5820.app747038;

import android.util.Log;

import java.util.Map;

public class EventTracker {
    private static final String TAG = "EventTracker";

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }

    public static void logEvent(String name, String value, Map<String, String> params) {
        Log.i(TAG, name + ": " + value + (params == null ? "" : " " + params));
    }
}
