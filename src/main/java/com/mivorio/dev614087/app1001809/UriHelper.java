/*
 * Sorts links by scheme and builds the text a failure message shows for one. Links with the scheme
 * mivorio belong to the app, and http, https and file links stay in the WebView. getDisplayText
 * decodes a link, formatDisplayText cuts any text to 40 characters, and getDialUri rebuilds a tel:
 * link.
 */
package com.mivorio.dev614087.app1001809;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tells link kinds apart and gives the text a failure message shows for a link.
 */
public class UriHelper {
    /** Longest text formatDisplayText keeps. */
    private static final int MAX_DISPLAY_LENGTH = 40;

    /**
     * Whether the link opens a screen of this app (scheme mivorio).
     */
    public static boolean isAppLink(Uri uri) {
        // Putting the literal first gives false instead of throwing when the link has no scheme,
        // as with a relative link; the match is case-sensitive.
        return "mivorio".equals(uri.getScheme());
    }

    /**
     * Whether the WebView shows the link itself (http, https and file links).
     */
    public static boolean isWebViewLink(Uri uri) {
        String scheme = uri.getScheme();
        // The match is case-sensitive, so HTTP or File do not count; a link without a scheme gives
        // null and matches none of them.
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
    }

    /**
     * The link as readable text, with escapes decoded.
     */
    public static String getDisplayText(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * The text cut to MAX_DISPLAY_LENGTH characters, ending in an ellipsis when cut.
     */
    public static String formatDisplayText(String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        // A 50-character text keeps its first 39 characters plus the one-character ellipsis, so
        // the result is exactly 40 long.
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /**
     * The tel: link for the dialer, without the number's visual separators.
     */
    public static Uri getDialUri(Uri uri) {
        // getSchemeSpecificPart is already decoded, so escaped separators are stripped too, and
        // fromParts encodes the result again.
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}
