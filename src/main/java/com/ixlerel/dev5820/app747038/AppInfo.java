/*
 * Gives the app's name either as its label's string resource or as text, so callers can keep the
 * id and resolve it later.
 */
package com.ixlerel.dev5820.app747038;

import android.content.Context;

/**
 * The app's name, for texts that fall back to it.
 */
public class AppInfo {

    /**
     * The string resource of the app's label, or 0 when the label is not a resource.
     */
    public static int getNameResId(final Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The name from the given resource, or the label the package manager gives when it is 0 or -1.
     */
    public static String getName(final Context context, final int nameResId) {
        if (nameResId > 0) {
            return context.getString(nameResId);
        }
        // labelRes is 0 when the label is a literal string, so the package manager's loaded label
        // is used instead.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
