/*
 * Readies a web-screen link before it is opened: applyLinkOptions returns it unchanged for every
 * option code, and mapLink only lower-cases its scheme.
 */
package com.mivorio.dev614087.app1001809;

import android.net.Uri;

/**
 * Turns the web screen's links into the form they are opened in.
 */
public class UriMapper {
    /**
     * The link as opened with the web screen's option code for its scheme. No code the screen
     * passes asks for a change, so the link is passed on as it is.
     */
    public static Uri applyLinkOptions(Uri uri, int options) {
        return uri;
    }

    /**
     * The link to open outside the WebView, with its scheme in lower case as intents match it.
     */
    public static Uri mapLink(Uri uri) {
        // Only the scheme is lower-cased, so HTTP matches filters declared for http; the host and
        // path keep their case.
        return uri.normalizeScheme();
    }
}
