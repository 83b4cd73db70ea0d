/*
 * Turns links into intents. SMS schemes become a compose intent, and app links name one of the
 * package's own screens by host, with an optional page. Other URLs open in whatever app views
 * them.
 */
package com.mivorio.dev614087.app1001809;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents for links the web screen hands to other screens and apps.
 */
public class LinkLauncher {
    /**
     * A compose intent for sms and smsto links, a view intent for any other scheme.
     */
    public static Intent buildIntent(Uri uri, String scheme) {
        boolean isSms = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(isSms ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the app screen an app link names: mivorio://Website757638/page.html opens
     * Website757638 on its asset page /page.html. False when there is no such screen.
     */
    public static boolean openLink(Activity activity, Uri uri) {
        // The host must match a screen's simple class name exactly, within the app's own package;
        // a missing host or an unknown name ends in ActivityNotFoundException and false.
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        // A path of just "/" names no page, so no page extra is sent.
        if (uri.getPath() != null && uri.getPath().length() > 1) {
            intent.putExtra("com.mivorio.dev614087.app1001809.NAVIGATION_PAGE", uri.getPath());
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the URL in the app that views it; throws ActivityNotFoundException when none does.
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
