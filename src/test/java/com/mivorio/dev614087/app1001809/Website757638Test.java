/*
 * Tests the website screen through Robolectric shadows. openScreen launches the activity, runs any
 * work it posted, and keeps the WebView, the client the activity installed on it, and the
 * configured page URL. Each test then calls the client's callbacks, keys or menu items directly.
 * It checks the started intents, the last loaded URL, dialogs and toasts, without any real page
 * loading.
 */
package com.mivorio.dev614087.app1001809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Website757638Test {
    private Website757638 activity;
    private WebView webView;
    private WebViewClient client;
    private String page;

    @Before
    public void openScreen() {
        activity = Robolectric.buildActivity(Website757638.class).setup().get();
        // Runs work the activity posted to the main thread during setup, before its views and
        // client are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        webView = (WebView) activity.findViewById(R.id.webView1);
        // The tests call this client's methods directly in place of real navigation.
        client = shadowOf(webView).getWebViewClient();
        page = activity.getString(R.string.Website757638_webview_content);
    }

    @Test
    public void opensConfiguredPageUnderItsTitle() {
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        assertEquals("Website", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void linksStartTheirAppsOrShowTheirToast() {
        // A return of true means the client handled the link itself instead of letting the WebView
        // load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:555-0100"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dash is dropped from the number: "tel:555-0100" must become "tel:5550100".
        assertEquals("tel:5550100", dial.getDataString());

        // Only the started intent's data is checked for mail links, not the return value.
        client.shouldOverrideUrlLoading(webView, "mailto:a@example.com");
        assertEquals("mailto:a@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(webView, "market://details?id=x");
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=x", market.getDataString());

        // A web link stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));

        // With activity checking on, starting an intent that nothing resolves throws. No dialer is
        // registered, so the tel link must fall back to the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(webView, "tel:555");
        assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainPageErrorOffersRetryAndRefreshBringsPageBack() {
        client.onPageStarted(webView, page, null);
        // The failing URL is an image, not the page, so the WebView must keep the page: the last
        // load is still the page URL.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.com/img.png");
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        // An error on the page URL itself must blank the WebView and show a dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button retries, and the reload shows up only after the main looper idles.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());

        // Loading about:blank first proves that Refresh loads the configured page and does not
        // reload the current URL.
        webView.loadUrl("about:blank");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInHistory() {
        shadowOf(webView).pushEntryToHistory(page);
        shadowOf(webView).pushEntryToHistory("https://example.com/second");
        // With two history entries the WebView can go back. Back is consumed, goBack runs once,
        // and the screen stays open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // After the render process is gone, Back no longer reaches the destroyed view.
        client.onRenderProcessGone(webView, null);
        // Only the return value is checked here. Back is still reported as handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void upGoesToFirstStartableScreenListedBefore() {
        // Audio559586 no longer resolves, so Up must pass it by; the screen expected instead is
        // Audio559587.
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName(activity, "com.mivorio.dev614087.app1001809.Audio559586"));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.mivorio.dev614087.app1001809.Audio559587", up.getComponent().getClassName());
        // The Up intent must carry CLEAR_TOP, and the website screen finishes itself after
        // starting it.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }
}
