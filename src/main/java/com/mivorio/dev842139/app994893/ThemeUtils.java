package com.mivorio.dev842139.app994893;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from a theme. */
public class ThemeUtils {

    /** The resource id that a theme attribute names, 0 when it names none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resourceId is 0 when the attribute holds a literal value rather than a reference to a
        // resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        // The wrapper layers themeResId over the context's own theme, and styles resolved through
        // it use that theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour of a theme attribute, or 0 when the theme does not set it. */
    public static int getAttrColor(Context context, int attr) {
        // Reads the attribute from the context's current theme.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            // A TypedArray must be recycled after use; finally does this even when getColor
            // throws.
            array.recycle();
        }
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's colour for inactive things, its secondary text colour, or the fallback. */
    public static int getDisabledColor(Context context, int fallback) {
        int color = getAttrColor(context, android.R.attr.textColorSecondary);
        // 0, transparent black, counts as unset and gives the fallback.
        return (color != 0) ? color : fallback;
    }
}
