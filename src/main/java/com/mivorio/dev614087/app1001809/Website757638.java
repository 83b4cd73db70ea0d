/*
 * An activity that hosts a WebView showing either configured content or an asset page named in the
 * launching intent. It sends tel, sms, mailto, geo, market, vnd.youtube and app links to other
 * apps, and connects the WebView's geolocation prompts to runtime location permissions.
 * AppWebViewClient decides in handleUrl which URLs leave the WebView, recording lastUrl so that a
 * later about:blank navigation can replay or reload the last link. currentUrl drives refresh and
 * the retry dialog shown on load errors. AppWebChromeClient parks a pending geolocation request in
 * geoCallback/geoOrigin, and onRequestPermissionsResult completes it for request code 1.
 */
package com.mivorio.dev614087.app1001809;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website757638 extends MivorioActivity
{
    /**
     * Assigned in onCreateOptionsMenu and null until the menu exists, so every use checks for
     * null.
     */
    MenuItem refreshMenuItem;
    /**
     * Assigned in onCreate and set to null again after the render process dies, which is why later
     * callers test it.
     */
    WebView webView;
    /**
     * -1 marks the name resource as not yet resolved; onCreate fills it in only then.
     */
    int appNameRes = -1;
    private int requestCode = -1;

    private boolean useInAppHandling = false;
    private boolean pageLoading = false;
    /**
     * The last URL that started loading other than about:blank. Refresh and Retry use it to get
     * back to the real page after an error blanked the view.
     */
    private String currentUrl;
    /**
     * Gates both the WebView's geolocation setting in onCreate and whether geolocation prompts are
     * answered at all.
     */
    private boolean geolocationEnabled = false;
    /**
     * True between onResume and onPause; the error dialog is shown only while it holds.
     */
    private boolean resumed;
    /**
     * One switch that drives the built-in zoom, support zoom, overview mode and wide viewport
     * settings together.
     */
    private boolean zoomEnabled = true;

    private static String[] locationPermissions =
		{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * A geolocation request held while the rationale dialog or the runtime permission request is
     * open. onRequestPermissionsResult clears both fields once it answers.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    final class AppWebViewClient extends WebViewClient
    {
        /**
         * The last URL handled, whether sent to another app or left to the WebView. handleUrl
         * reads it when the page is blanked.
         */
        String lastUrl = "";

        /**
         * lastUrl is recorded before the launch, so an about:blank replay still sees the link even
         * if no app accepts it. Any exception returns false and shows a toast, except when
         * errorMessageId is 0. The callers in handleUrl ignore the result.
         */
        private boolean launchIntent( String action, Uri url, int errorMessageId )
        {
            lastUrl = url.toString();

            try
            {
                startActivity( new Intent( action, url ) );
                return true;
            }
            catch ( Exception e )
            {
                if ( errorMessageId != 0 )
                {
                    Toast.makeText( getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT ).show();
                }
                return false;
            }
        }

        /**
         * Works like launchIntent, but builds the intent through LinkLauncher and always shows the
         * same toast on failure.
         */
        private boolean launchExternalIntent( Uri url, String scheme )
        {
            lastUrl = url.toString();

            try
            {
                startActivity( LinkLauncher.buildIntent( url, scheme ) );
                return true;
            }
            catch ( Exception e )
            {
                Toast.makeText( getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT ).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URL itself, because it was handed
         * elsewhere or swallowed, and false to let the WebView load it. The checks run in order:
         * app links first, then fixed schemes, then in-app handling, then the asset and
         * about:blank cases.
         */
        private boolean handleUrl( WebView webView, Uri url )
        {
            String scheme = url.getScheme();
            String urlString = url.toString();

            if ( UriHelper.isAppLink( url ) )
            {
                // A failed app link still returns true, so the WebView never tries to load it; the
                // user sees a toast instead.
                if ( !LinkLauncher.openLink( Website757638.this, url ) )
                {
                    Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UriHelper.getDisplayText( url ) ), Toast.LENGTH_SHORT ).show();
                }
                lastUrl = url.toString();
                return true;
            }

            if ( "tel".equals( scheme ) )
            {
                // tel links are converted to a dial URI and opened with ACTION_DIAL, so the number
                // is shown in the dialer rather than called.
                launchIntent( Intent.ACTION_DIAL, UriMapper.applyLinkOptions( UriHelper.getDialUri( url ), 5432 ), R.string.dialer_not_available );
                return true;
            }

            // sms and smsto go to an external app only when in-app handling is off. Otherwise they
            // fall through to the in-app branch below.
            if ( !useInAppHandling && ( "sms".equals( scheme ) || "smsto".equals( scheme ) ) )
            {
                launchExternalIntent( UriMapper.applyLinkOptions( url, 5432 ), scheme );
                return true;
            }

            if ( "mailto".equals( scheme ) )
            {
                launchIntent( Intent.ACTION_VIEW, UriMapper.applyLinkOptions( url, 5418 ), R.string.no_email_clients_configured );
                return true;
            }

            if ( "geo".equals( scheme ) )
            {
                launchIntent( Intent.ACTION_VIEW, UriMapper.applyLinkOptions( url, 5418 ), R.string.no_app_found_to_open_map_location );
                return true;
            }

            if ( "market".equals( scheme ) )
            {
                launchIntent( Intent.ACTION_VIEW, UriMapper.applyLinkOptions( url, 5432 ), R.string.no_app_found_to_open_market_link );
                return true;
            }

            if ( "vnd.youtube".equals( scheme ) )
            {
                launchIntent( Intent.ACTION_VIEW, UriMapper.applyLinkOptions( url, 5383 ), R.string.no_app_found_to_open_url );
                return true;
            }

            // Inside this branch only a WebView-handled link returns false. Any exception from
            // mapping or opening, other than ActivityNotFoundException which is caught inside,
            // falls through to the failure toasts below.
            if ( Website757638.this.useInAppHandling )
            {
                Uri mappedUri = null;
                String mappedUrl = null;

                try
                {
                    if ( UriHelper.isWebViewLink( url ) )
                    {
                        // allow webview to handle itself
                        lastUrl = urlString;
                        return false;
                    }

                    mappedUri = UriMapper.mapLink( url );
                    mappedUrl = mappedUri.toString();

                    try
                    {
                        LinkLauncher.openUrl( webView.getContext(), mappedUrl );
                    }
                    catch ( ActivityNotFoundException e )
                    {
                        Toast.makeText( getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT ).show();
                    }
                    lastUrl = mappedUrl;
                    return true;
                }
                catch ( Exception ignored ) { }

                // The failure message names the original link for WebView links, otherwise the
                // mapped link if mapping succeeded, otherwise the original again.
                if ( UriHelper.isWebViewLink( url ) )
                {
                    Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UriHelper.formatDisplayText( UriHelper.getDisplayText( url ) ) ), Toast.LENGTH_SHORT ).show();
                    lastUrl = urlString;
                    return true;
                }

                if ( mappedUri != null )
                {
                    Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UriHelper.getDisplayText( mappedUri ) ), Toast.LENGTH_SHORT ).show();
                    lastUrl = mappedUrl;
                    return true;
                }

                Toast.makeText( getApplicationContext(), getString( R.string.failed_to_open_url, UriHelper.getDisplayText( url ) ), Toast.LENGTH_SHORT ).show();
                lastUrl = urlString;
                return true;
            }

            // This asset URL loads inside the WebView without updating lastUrl.
            if ( "file:///android_asset/webkit/".equals( urlString ) )
            {
                // allow webview to handle itself for this url
                return false;
            }

            // about:blank is always consumed. If lastUrl had one of the externally handled
            // schemes, that link is dispatched again; otherwise lastUrl is reloaded in the
            // WebView. For example, after tel:123 a blank navigation dials again.
            if ( "about:blank".equalsIgnoreCase( urlString ) )
            {
                // Check if the last link was one handled outside the WebView. If so, we need to continue handling it
                boolean lastLinkProcessed = false;

                Uri lastUri = Uri.parse( lastUrl );
                String lastScheme;
                if ( lastUri != null && (lastScheme = lastUri.getScheme()) != null )
                {
                    lastLinkProcessed = "mivorio".equals( lastScheme ) ||
                                        "tel".equals( lastScheme ) ||
                                        "mailto".equals( lastScheme ) ||
                                        "geo".equals( lastScheme ) ||
                                        "market".equals( lastScheme ) ||
                                        "vnd.youtube".equals( lastScheme ) ||
                                        "sms".equals( lastScheme ) ||
                                        "smsto".equals( lastScheme );
                }

                if ( lastLinkProcessed )
                {
                    handleUrl( webView, lastUri );
                }
                else
                {
                    // We've just blanked the page. Let's load the last requested page
                    webView.loadUrl( lastUrl );
                }
                return true;
            }

            // allow webview to handle everything else
            lastUrl = urlString;
            return false;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request )
        {
            // On API 24 and up the request carries a Uri, so no parsing is needed.
            return handleUrl( view, request.getUrl() );
        }

        @Override
        public boolean shouldOverrideUrlLoading( WebView view, String url )
        {
            // A null or empty URL is recorded as lastUrl and consumed, so nothing loads.
            if ( url != null && !url.equals( "" ) )
            {
                return handleUrl( view, Uri.parse( url ) );
            }
            lastUrl = url;
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest( WebView view, String url )
        {
            return super.shouldInterceptRequest( view, url );
        }

        @Override
        public void onLoadResource( WebView view, String url )
        {
        }

        @Override
        public void onPageStarted( WebView view, String url, Bitmap favicon )
        {
            // about:blank is not stored, so currentUrl still points at the real page after an
            // error blanks the view.
            if ( !url.equals( "about:blank" ) )
            {
                currentUrl = url;
            }

            // onCreateOptionsMenu reads pageLoading in case loading starts before the menu exists.
            pageLoading = true;
            updateRefreshIcon();
        }

        @Override
        public void onPageFinished( WebView view, String url )
        {
            pageLoading = false;

            if ( refreshMenuItem != null )
            {
                // Collapses the refresh action view, undoing updateRefreshIcon.
                android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
            }

            // Flushes cookies gathered during the load to persistent storage.
            CookieSyncManager.getInstance().sync();

            if ( url.equals( "about:blank" ) )
            {
                // Clearing history on the blank page leaves canGoBack false, so Back in onKeyDown
                // leaves the activity instead of returning to the failed page.
                view.clearHistory();
            }
        }

        private void handleLoadError( final WebView view, String failingURL )
        {
            // Only a failure of the main page (currentUrl) reacts; failed subresources are
            // ignored. The page is replaced with about:blank, and the dialog appears only while
            // the activity is resumed and not finishing.
            if ( currentUrl != null && currentUrl.equals( failingURL ) )
            {
                view.loadUrl( "about:blank" );
                if ( resumed && !isFinishing() )
                {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( Website757638.this );
                    builder.setTitle( "No Internet connection" );
                    builder.setMessage( "Please check your connection and try again." );
                    builder.setPositiveButton( "Retry", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            if ( currentUrl != null )
                            {
                                // currentUrl still holds the failed URL, because the blank page is
                                // never recorded, so Retry loads it again.
                                view.loadUrl( currentUrl );
                            }
                        }
                    } );
                    builder.setNegativeButton( "Cancel", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            dialog.dismiss();
                        }
                    } );
                    builder.create().show();
                }
            }
        }

        @Override
        public void onReceivedError( WebView view, int errorCode, String description, String failingURL )
        {
            handleLoadError( view, failingURL );
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError( WebView view, WebResourceRequest request, WebResourceError error )
        {
            error.getErrorCode();
            handleLoadError( view, request.getUrl().toString() );
        }

        @Override
        public boolean onRenderProcessGone( WebView view, RenderProcessGoneDetail detail )
        {
            // Returning true tells the system the app has handled the dead renderer. The view is
            // destroyed and nulled, and every later WebView use checks for null.
            if ( webView != null )
            {
                webView.destroy();
                webView = null;
            }
            return true;
        }
    }

    final class AppWebChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota( String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater )
        {
            // Grants double the estimated size; for example, an estimate of 5 MB gets a 10 MB
            // quota.
            quotaUpdater.updateQuota( estimatedSize * 2L );
        }

        @Override
        public void onGeolocationPermissionsShowPrompt( String origin, GeolocationPermissions.Callback callback )
        {
            if ( geolocationEnabled )
            {
                // Both location permissions must already be granted for the request to be allowed
                // at once. The false argument means the decision is not remembered for the origin.
                if ( ContextCompat.checkSelfPermission( Website757638.this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED &&
                     ContextCompat.checkSelfPermission( Website757638.this, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED )
                {
                    // allow if Location permission already granted
                    callback.invoke( origin, true, false );
                }
                else
                {
                    // The request is kept so the dialog handlers or onRequestPermissionsResult can
                    // answer it later.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // we need to prompt the user for Location permissions.
                    if ( ActivityCompat.shouldShowRequestPermissionRationale( Website757638.this, Manifest.permission.ACCESS_FINE_LOCATION ) ||
                         ActivityCompat.shouldShowRequestPermissionRationale( Website757638.this, Manifest.permission.ACCESS_COARSE_LOCATION ) )
                    {
                        // The user has previously opted to not allow the requested permissions
                        String explanation = getString( R.string.location_permission_request );
                        DialogInterface.OnClickListener buttonClicked = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                // Cancel denies immediately. OK re-requests the permissions, and
                                // the answer then arrives in onRequestPermissionsResult under code
                                // 1.
                                switch ( which )
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Do not allow access to Location
                                        geoCallback.invoke( geoOrigin, false, false );
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask for the Location permissions again
                                        ActivityCompat.requestPermissions( Website757638.this, locationPermissions, 1 ); // Location requestCode
                                        return;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelClicked = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                // Do not give permission for Location access, but as this was
                                // a dismissal by the user, do not store the permission denial.
                                geoCallback.invoke( geoOrigin, false, false );
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder( Website757638.this )
                                .setMessage( explanation )
                                .setPositiveButton( android.R.string.ok, buttonClicked )
                                .setNegativeButton( android.R.string.cancel, buttonClicked )
                                .setOnCancelListener( cancelClicked )
                                .create()
                                .show();
                    }
                    else
                    {
                        // The Location permission has not been granted and has either not
                        // yet been requested by the user or "Never ask again" was checked.
                        // Call the Runtime permission APIs to prompt for the permission.
                        ActivityCompat.requestPermissions( Website757638.this, locationPermissions, 1 ); // Location requestCode
                    }
                }
            }
            else
            {
                // Location access is not enabled for this app
                callback.invoke( origin, false, false );
            }
        }
    }

    @Override
    protected void setContentView()
    {
        // Supplies the WebView layout; onCreate's findViewById for webView1 depends on it.
        setContentView( R.layout.webview_main );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Website757638_activity_title );
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Back first walks the WebView history. The activity handles Back only when there is none
        // left.
        // webView is null once its render process is gone.
        if ( (keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack() )
        {
            webView.goBack();
            return true;
        }

        return super.onKeyDown( keyCode, event );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable( this, "material" );
    }

    /**
     * Calls a public no-argument WebView method by name through reflection. A missing method or a
     * failed call is ignored silently, and nothing happens when webView is null.
     */
    private void invokeWebViewMethod( String methodName )
    {
        if ( webView != null )
        {
            try
            {
                Method webViewMethod = WebView.class.getMethod( methodName );
                webViewMethod.invoke( webView );
            }
            catch ( NoSuchMethodException ignored ) { }
            catch ( IllegalAccessException ignored ) { }
            catch ( InvocationTargetException ignored ) { }
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        // This runs only while appNameRes is still unresolved.
        if ( appNameRes == -1 )
        {
            // Resolved once and kept for the life of this activity instance.
            appNameRes = AppNameResolver.getAppNameResId( this );
        }

        setToolbarTitle( R.string.Website757638_activity_title );

        // getInstance in onPause, onResume and onPageFinished needs this instance to exist first.
        CookieSyncManager.createInstance( this );
        webView = (WebView) findViewById( R.id.webView1 );

        // Both clients are installed before any loadUrl below, so the first page already goes
        // through handleUrl.
        webView.setWebChromeClient( new AppWebChromeClient() );
        if ( geolocationEnabled )
        {
            webView.getSettings().setGeolocationEnabled( true );
        }
        webView.setWebViewClient( new AppWebViewClient() );
        webView.getSettings().setJavaScriptEnabled( true );
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically( true );
        webView.getSettings().setLightTouchEnabled( true );
        webView.getSettings().setDatabaseEnabled( true );
        // Web SQL databases are stored under the app's own data directory.
        webView.getSettings().setDatabasePath( "/data/data/" + getPackageName() + "/databases/" );
        webView.getSettings().setDomStorageEnabled( true );
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            // On API 21 and up, mixed content uses compatibility mode and third-party cookies are
            // allowed.
            webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
            CookieManager.getInstance().setAcceptThirdPartyCookies( webView, true );
        }

        // The plugin state is set only on API levels above ECLAIR_MR1.
        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 )
        {
            webView.getSettings().setPluginState( WebSettings.PluginState.ON );
        }

        // Zoom & Scaling controls - disable the on-screen controls
        webView.getSettings().setBuiltInZoomControls( zoomEnabled );
        // On-screen zoom buttons stay hidden even when pinch zoom is enabled.
        webView.getSettings().setDisplayZoomControls( false );
        webView.getSettings().setSupportZoom( zoomEnabled );
        webView.getSettings().setLoadWithOverviewMode( zoomEnabled );
        webView.getSettings().setUseWideViewPort( zoomEnabled );

        // Set up hooks for file downloads
        webView.setDownloadListener( new DownloadListener()
        {
            @Override
            public void onDownloadStart( String url, String userAgent, String contentDisposition, String mimeType, long contentLength )
            {
                // A download is offered to any app that views its URL and MIME type. If none
                // exists, the URL is opened through LinkLauncher instead.
                Intent intentViewExternalFile = new Intent( Intent.ACTION_VIEW );
                intentViewExternalFile.setDataAndType( Uri.parse( url ), mimeType );
                try
                {
                    startActivity( intentViewExternalFile );
                }
                catch ( ActivityNotFoundException e )
                {
                    LinkLauncher.openUrl( webView.getContext(), url );
                }
            }
        } );

        // if we've been called with a navigation page - do it now
        String navigationPage = "";
        Intent intent = getIntent();
        if ( intent != null )
        {
            navigationPage = intent.getStringExtra( "com.mivorio.dev614087.app1001809.NAVIGATION_PAGE" );
        }
        if ( navigationPage != null && !navigationPage.equals( "" ) )
        {
            webView.loadUrl( "file:///android_asset/" + "Website757638" + navigationPage );
        }
        else if ( savedInstanceState != null )
        {
            webView.restoreState( savedInstanceState );
        }
        else
        {
            // otherwise load our configured content
            webView.loadUrl( getString( R.string.Website757638_webview_content ) );
        }

        AdManager.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ), AdSettings.Placement.CONTENT );
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        if ( webView != null )
        {
            // Stores the WebView's back/forward state for restoreState in onCreate.
            webView.saveState( outState );
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
		super.onDelayedAdLoad();
        AdManager.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ), AdSettings.Placement.CONTENT );
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // WebView pause and resume go through reflection; a missing method is simply skipped.
        invokeWebViewMethod( "onPause" );
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        invokeWebViewMethod( "onResume" );
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    protected void updateRefreshIcon()
    {
        if ( refreshMenuItem != null )
        {
            // Expanding the action view marks a load in progress; onPageFinished collapses it.
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.webview_options_menu, menu );

        refreshMenuItem = menu.findItem( R.id.refresh );

        // Update the 'page refresh' icon (might have loaded already...)
        if ( pageLoading )
        {
            updateRefreshIcon();
        }

        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
            case R.id.refresh:
                if ( webView != null )
                {
                    // currentUrl is preferred over reload. After an error the view holds
                    // about:blank, so reload would only reload the blank page.
                    if ( currentUrl != null )
                    {
                        webView.loadUrl( currentUrl );
                    }
                    else
                    {
                        webView.reload();
                    }
                }
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected( item );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
		// Other request codes go to the superclass unchanged.
		if ( requestCode != 1 ) // Location requestCode
        {
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            return;
        }

		if ( geoCallback != null && geoOrigin != null )
        {
            // We have a pending Geolocation request - handle it
			boolean allowAccess = false;

            // if all requested permissions were granted - allow access
            if ( grantResults.length > 0 )
            {
                allowAccess = true;
                for ( int result : grantResults )
                {
                    if ( result != PackageManager.PERMISSION_GRANTED )
                    {
                        allowAccess = false;
                        break;
                    }
                }
            }

            if ( allowAccess )
            {
        		// This means that a Location permission was requested and granted.
        		// Allow Geolocation access, but do not store the "Allow" permission grant.
                geoCallback.invoke( geoOrigin, true, false );
            }
            else
            {
				// Location permission was not granted from the Permissions Dialog.
				// Prevent Geolocation access, but do not store the "Prevent" permission denial.
                geoCallback.invoke( geoOrigin, false, false );
            }

            // Clearing the pending request stops a later result from answering a callback that has
            // already been used.
            geoCallback = null;
            geoOrigin = null;
            return;
        }

        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
    }
}
