/*
 * Two helpers for grid layout: getMaxWidth gives the width a column count is worked out for, and
 * shouldAdjustColumns says whether the current orientation calls for a change.
 */
package com.ixlerel.dev5820.app747038;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen measures for laying out grids.
 */
public class ScreenUtils {

    /**
     * Columns are adjusted only in landscape, where the screen is wider than the width its column
     * count was chosen for.
     */
    public static boolean shouldAdjustColumns(final Context context) {
        // Only the configuration's orientation is read, so a square or undefined orientation
        // counts as not landscape.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The width in pixels that a grid's column count is chosen for: the screen's portrait width.
     */
    public static int getMaxWidth(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter side is the portrait width whatever the current orientation: 1080×1920 in
        // portrait and 1920×1080 in landscape both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
