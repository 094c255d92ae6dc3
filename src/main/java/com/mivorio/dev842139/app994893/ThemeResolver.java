package com.mivorio.dev842139.app994893;

import android.content.Context;
import android.util.TypedValue;

/** Reads colours from the theme. */
public class ThemeResolver {

    /** The theme's primary colour, or -1 when the theme has none. */
    public static int getColorScheme(Context context) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references down to the final value, so data holds the colour
        // itself.
        return context.getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
    }

    /** The name a share falls back on: the app's own; the theme value does not change it. */
    public static String resolveAccentName(Context context, int themeValue) {
        // The label the package manager loads for the application, the same one the launcher
        // shows.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
