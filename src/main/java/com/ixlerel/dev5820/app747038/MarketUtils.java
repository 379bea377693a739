/*
 * Static helpers that keep no state. The two manufacturer checks compare Build.MANUFACTURER
 * without regard to case. getMarketId parses a store sublink into an app id, which
 * getSamsungMarketUrl builds on. openUrl sends a VIEW intent and tries one fallback.
 */
package com.ixlerel.dev5820.app747038;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store links: tells which store the device comes with, from its build data, and opens store URLs.
 */
public class MarketUtils {

    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Returns the app id of a sublink such as "details?id=com.example.app", or "" when it names none.
     */
    public static String getMarketId(String sublink) {
        Uri uri = Uri.parse("market://" + sublink);
        String id = uri.getQueryParameter("id");
        return id == null ? "" : id;
    }

    /**
     * Returns the Samsung store URL of the app that the sublink names, or null when it names none.
     */
    public static String getSamsungMarketUrl(Context context, String sublink) {
        String id = getMarketId(sublink);
        // getMarketId never returns null, so this length test is what turns a sublink without an
        // id into null.
        return id.length() > 0 ? "samsungapps://ProductDetail/" + id : null;
    }

    /**
     * Opens the store URL, or the fallback URL when no app takes the first one.
     */
    public static void openUrl(Context context, String url, String fallbackUrl) {
        try {
            context.startActivity(viewIntent(context, url));
        } catch (ActivityNotFoundException e) {
            // Only the first start is caught: if no app takes the fallback either, the
            // ActivityNotFoundException reaches the caller.
            context.startActivity(viewIntent(context, fallbackUrl));
        }
    }

    private static Intent viewIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an Activity. An Activity keeps its own task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
