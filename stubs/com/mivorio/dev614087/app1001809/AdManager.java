/*
 * Only initialize does anything, posting onReady to the main looper. Both loadAd overloads and
 * resume are empty.
 */
package com.mivorio.dev614087.app1001809;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network the screens show banners from, which is not part of this build.
 * It loads no ads and leaves the contentAdLayout as it is; it is ready at once.
 */
public class AdManager {
    /**
     * Runs onReady on the main thread once the ad network is ready (here: right after the
     * caller's current work).
     */
    public static void initialize(Activity activity, Runnable onReady) {
        new Handler(Looper.getMainLooper()).post(onReady);
    }

    /**
     * Would load a banner into the layout; leaves it as it is.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would load a banner for the placement into the layout; leaves it as it is.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout, AdSettings.Placement placement) {
    }

    /**
     * Would refresh the banners after the screen restarts; does nothing.
     */
    public static void resume() {
    }
}
