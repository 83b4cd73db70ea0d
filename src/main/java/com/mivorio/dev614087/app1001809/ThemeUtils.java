/*
 * Static helpers that read attribute values from a context's theme. The colour getters all go
 * through getColor, and resolveTheme gives a wrapped context that can be passed to them to read
 * another theme's colours.
 */
package com.mivorio.dev614087.app1001809;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Looks up theme attributes and the colours of a theme such as the toolbar theme.
 */
public class ThemeUtils {
    /**
     * The resource the theme attribute points to, or 0 when the theme does not set it.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of attribute references is followed to the final value;
        // false means the theme leaves the attribute unset.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // resourceId is 0 when the attribute resolves to an inline value rather than a resource.
        return value.resourceId;
    }

    /**
     * A context whose theme is the context's theme with the given theme laid over it.
     */
    public static Context resolveTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour, the one titles and icons take.
     */
    public static int getDefaultColor(Context context) {
        // With fallback 0, a theme lacking the attribute yields 0, a fully transparent colour.
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The theme's accent colour, or the fallback when it has none.
     */
    public static int getAccentColor(Context context, int fallback) {
        return getColor(context, R.attr.colorAccent, fallback);
    }

    /**
     * The colour the context's theme gives the attribute, or 0 when it has none.
     */
    public static int getThemeColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * The colour of the attribute (the default colour of a colour state list).
     */
    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, fallback);
        // The array is pooled and must be recycled, which is why the colour is read into a local
        // first.
        values.recycle();
        return color;
    }
}
