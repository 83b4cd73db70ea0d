/*
 * Looks up the app's label through a Context: getAppNameResId reads the label's string id from the
 * application info, and getAppName turns such an id into text.
 */
package com.mivorio.dev614087.app1001809;

import android.content.Context;

/**
 * Gives the app's name.
 */
public class AppNameResolver {
    /**
     * The string id of the app's label.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The app name for the id getAppNameResId gave.
     */
    public static String getAppName(Context context, int nameRes) {
        return context.getString(nameRes);
    }
}
