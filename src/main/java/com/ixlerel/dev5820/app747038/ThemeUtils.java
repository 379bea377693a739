/*
 * Static helpers that read values from a Context's theme and derive colours from them. They give a
 * theme's background, a black or white colour that stands out on it, and a dimmed mix of two
 * colours.
 */
package com.ixlerel.dev5820.app747038;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours read from the app's themes.
 */
public class ThemeUtils {

    /**
     * The resource id that the theme attribute points at, or 0 when the theme does not set it.
     */
    public static int getAttrResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // resolveRefs is false, so a reference attribute is not followed and data holds the
        // resource id it names, not the value behind it.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /**
     * The colour the theme attribute gives, or 0 when the theme does not set it.
     */
    public static int getAttrColor(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed to the final value; data holds the
        // colour when that value is a colour.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /**
     * The dominant colour of a theme: its background colour.
     */
    public static int getThemeColor(final Context context, final int themeResId) {
        final TypedArray array = context.obtainStyledAttributes(themeResId,
                new int[] { android.R.attr.colorBackground });
        try {
            // Falls back to white when the theme sets no colorBackground.
            return array.getColor(0, Color.WHITE);
        } finally {
            // The TypedArray is recycled after the read, also when getColor throws.
            array.recycle();
        }
    }

    /**
     * White on a dark colour, black on a light one.
     */
    public static int getContrastColor(final int color) {
        // Weighted brightness from 0 to 255, with green counting most. Pure red (255, 0, 0) gives
        // about 76, below 128, so the result is white; yellow (255, 255, 0) gives about 226, so
        // the result is black.
        final double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance < 128 ? Color.WHITE : Color.BLACK;
    }

    /**
     * The active colour half way towards the dominant colour, for controls that are switched off.
     */
    public static int getInactiveColor(final int dominantColor, final int activeColor) {
        // Each channel is the integer mean of the two inputs, so white with black gives (127, 127,
        // 127). Color.rgb makes the result opaque, which drops the alpha of both inputs.
        return Color.rgb((Color.red(dominantColor) + Color.red(activeColor)) / 2,
                (Color.green(dominantColor) + Color.green(activeColor)) / 2,
                (Color.blue(dominantColor) + Color.blue(activeColor)) / 2);
    }
}
