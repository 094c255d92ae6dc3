/*
 * Shows web content in a WebView and decides, link by link, whether each link loads in the view or
 * goes to another app. ActivityWebViewClient sends every navigation through handleUrl, which hands
 * dial, message, mail, map, store and video links to other apps as intents and records the last
 * handled URL in previousUrl so that a later about:blank can be redirected. The page start and
 * finish callbacks keep lastUrl and pageLoading up to date, and these drive the toolbar refresh
 * spinner, the Retry dialog and the refresh menu item. ActivityChromeClient answers geolocation
 * prompts and keeps the pending callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult completes it. The lifecycle methods pause and resume the WebView and
 * cookie syncing, and save and restore its state.
 */
package com.mivorio.dev842139.app994893;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;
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
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Facebook68940 extends MivorioActivity {
    /**
     * Both permissions are requested together under request code 1, and onRequestPermissionsResult
     * only completes a geolocation prompt for that code.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    WebView webView;
    private boolean resumed;
    /**
     * Holds the last URL that started loading, but never about:blank, so refresh and Retry return
     * to the real page rather than the blank placeholder shown after an error.
     */
    private String lastUrl;
    int colorScheme = -1;
    private int cachedValue = -1;
    private boolean customSchemeEnabled = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so onCreateOptionsMenu can show the
     * spinner if the menu is built while a page is still loading.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Holds the pending geolocation answer only while a permission request or rationale dialog is
     * open, and is reset to null once onRequestPermissionsResult has answered it.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    MenuItem refreshItem;

    final class ActivityWebViewClient extends WebViewClient {
        /**
         * Holds the last URL that handleUrl dealt with, whether it loaded or went to another app,
         * so an about:blank navigation can tell what came before it.
         */
        String previousUrl = "";

        /**
         * Records the URI before the attempt, so about:blank recovery still sees it even if no app
         * can handle it; a messageResId of 0 shows no toast, and the boolean result is ignored by
         * handleUrl.
         */
        private boolean launchIntent(String action, Uri uri, int messageResId) {
            previousUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (messageResId != 0) {
                    Toast.makeText(getApplicationContext(), messageResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Returns true when the activity has dealt with the link and the WebView must not load it,
         * and false to let the WebView load it itself.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Internal app links always count as handled, even when opening fails, so the WebView
            // never tries to load them.
            if (UriHelper.isInternalLink(uri)) {
                if (!IntentLauncher.openAppUri(Facebook68940.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                previousUrl = uri.toString();
                return true;
            }
            // Check for standard registered protocols here
            if ("tel".equals(scheme)) {
                Uri normalizedUri = UriHelper.normalizeTelUri(uri);
                launchIntent(Intent.ACTION_DIAL, IntentBuilder.annotate(normalizedUri, 5432), R.string.dialer_not_available);
                return true;
            } else if (!customSchemeEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri fixedUri = IntentBuilder.annotate(uri, 5432);
                launchUri(fixedUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.annotate(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.annotate(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.annotate(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, IntentBuilder.annotate(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            // Check for registered protocols here.
            if (customSchemeEnabled) {
                // Declared outside the try so its catch can tell whether the conversion
                // succeeded and report the converted name instead of the original.
                Uri fixedUri = null;
                try {
                    // Links that belong in the WebView return false here before any conversion, so
                    // only other schemes reach IntentBuilder.convert.
                    if (UriHelper.shouldLoadInWebView(uri)) {
                        previousUrl = url;
                        return false;
                    }
                    fixedUri = IntentBuilder.convert(uri);
                    url = fixedUri.toString();
                    try {
                        IntentLauncher.launchUrl(view.getContext(), url);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    previousUrl = url;
                    return true;
                } catch (Exception e) {
                    if (UriHelper.shouldLoadInWebView(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.formatForDisplay(UriHelper.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else {
                        if (fixedUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(fixedUri)), Toast.LENGTH_SHORT).show();
                            previousUrl = url;
                            return true;
                        }
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                    previousUrl = uri.toString();
                    return true;
                }
            } else {
                // The asset root loads in place without updating previousUrl, so it never becomes
                // the target of about:blank recovery.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    // An about:blank navigation is redirected, not loaded: the previous URL's
                    // scheme decides whether it is handed back to handleUrl or reloaded in the
                    // view.
                    boolean isSchemeReloadNeeded;
                    // Reload page if app scheme was clicked previously
                    Uri lastUri = Uri.parse(previousUrl);
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        isSchemeReloadNeeded = UriHelper.APP_SCHEME.equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                    } else {
                        isSchemeReloadNeeded = false;
                    }
                    // For example, after a tel link previousUrl holds that tel URI, so a later
                    // about:blank goes through handleUrl again and opens the dialer again rather
                    // than loading a blank page.
                    if (isSchemeReloadNeeded) {
                        // Reload previous path so app scheme can be re-handled
                        handleUrl(view, lastUri);
                    } else {
                        // A previous web page is simply loaded again, so the blank page is
                        // replaced by the page seen before it.
                        view.loadUrl(previousUrl);
                    }
                    return true;
                } else {
                    previousUrl = url;
                    return false;
                }
            }
        }

        /**
         * Message links are built by IntentLauncher.createIntent instead of a plain ACTION_VIEW
         * intent; as with launchIntent, previousUrl is set before launching.
         */
        private boolean launchUri(Uri uri, String scheme) {
            previousUrl = uri.toString();
            try {
                Intent intent = IntentLauncher.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private void showConnectionError(final WebView view, String failingUrl) {
            // Errors for any URL other than the last page started, such as a failed image, are
            // ignored, so only a failure of the main page blanks the view.
            if (lastUrl == null || !lastUrl.equals(failingUrl)) return;
            view.loadUrl("about:blank");
            // The page is blanked first; the dialog is then built only while the activity is in
            // the foreground and not closing.
            if (!resumed || isFinishing()) return;
            AlertDialog.Builder builder = new AlertDialog.Builder(Facebook68940.this);
            builder.setTitle("No Internet connection");
            builder.setMessage("Please check your connection and try again.");
            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    if (lastUrl != null) {
                        // Retry reads lastUrl when the button is tapped, not when the dialog is
                        // built, and about:blank never overwrites it.
                        view.loadUrl(lastUrl);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                MenuItemCompat.setActionView(refreshItem, (View) null);
            }
            // Flushes cookies after every page so the session survives a restart on versions that
            // rely on CookieSyncManager.
            CookieSyncManager.getInstance().sync();
            // Emptying the history on the blank page means the Back key in onKeyDown then falls
            // through to the activity's default behavior instead of stepping back into the failed
            // page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                lastUrl = url;
            }
            pageLoading = true;
            showRefreshIndicator();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Both error callbacks, the older per-URL one and the per-request one, go through
            // showConnectionError so they are filtered the same way.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            showConnectionError(view, request.getUrl().toString());
        }

        /**
         * Returning true keeps the app alive after the renderer dies. The view is destroyed and
         * webView is nulled, and later callers, onKeyDown among them, check for null.
         */
        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL cancels the load by returning true and is stored as previousUrl
            // as it is.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrl(view, uri);
            } else {
                previousUrl = url;
                return true;
            }
        }
    }

    /**
     * Handles database quota requests and geolocation permission prompts.
     */
    final class ActivityChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asked for, so a database estimated at 5 MB gets a 10
            // MB quota and leaves room to grow.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation turned off for this screen, every prompt is denied at once and
            // nothing is remembered.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }
            // Location is allowed only when both fine and coarse permissions are already granted;
            // the false third argument means the answer is not remembered for the origin.
            if (ContextCompat.checkSelfPermission(Facebook68940.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Facebook68940.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            // The callback and origin are stored before any request, because the dialog listeners
            // and onRequestPermissionsResult answer later through these fields.
            geoCallback = callback;
            geoOrigin = origin;
            // A rationale dialog comes before the system request only when the platform says an
            // explanation is due; otherwise the request goes out directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook68940.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Facebook68940.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String message = getString(R.string.location_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Choosing OK starts the system request, and its result arrives in
                                // onRequestPermissionsResult under code 1.
                                ActivityCompat.requestPermissions(Facebook68940.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Choosing Cancel or dismissing the dialog denies the origin
                                // straight away and leaves the stored fields set until the next
                                // prompt replaces them.
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };
                AlertDialog dialog = new AlertDialog.Builder(Facebook68940.this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create();
                dialog.show();
            } else {
                ActivityCompat.requestPermissions(Facebook68940.this, locationPermissions, 1);
            }
        }
    }

    /**
     * Calls a no-argument WebView method by name through reflection, and any lookup or call
     * failure is swallowed, so a missing method is a silent no-op.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Swaps the refresh menu item for a spinner; onPageFinished removes it again by clearing the
     * action view.
     */
    protected final void showRefreshIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(Facebook68940.this));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Facebook68940_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen can be reached only when the activity uses the material theme.
        return themeChecker.usesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // colorScheme starts at -1, which marks it as not yet resolved.
        if( colorScheme == -1 ) {
            colorScheme = ThemeResolver.getColorScheme(this);
        }
        setToolbarTitle(R.string.Facebook68940_activity_title);
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ActivityChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new ActivityWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Databases are kept under the app's own data directory, which is built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed content and third-party cookies are set only on API 21 and above, where these
        // settings exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // The one zoomEnabled flag turns zoom support, pinch controls, overview mode and wide
        // viewport on or off together, while the on-screen zoom buttons stay hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads first go to an app that can view the file's MIME type; if none exists, the URL
        // is passed to IntentLauncher.launchUrl.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.launchUrl(webView.getContext(), url);
                }
            }
        });
        String path = "";
        Intent intent = getIntent();
        if (intent != null) {
            path = intent.getStringExtra("com.mivorio.dev842139.app994893.NAVIGATION_PAGE");
        }
        // A navigation extra takes priority over saved state; it is appended directly to the asset
        // folder URL, so a path without a leading slash, such as page.html, would be joined onto
        // the folder name.
        if (path != null && !path.equals("")) {
            String baseUrl = "file:///android_asset/Facebook68940";
            String navUrl = baseUrl + path;
            webView.loadUrl(navUrl);
        } else if (savedInstanceState != null) {
            // Restores what onSaveInstanceState stored with saveState, and is used only when no
            // navigation extra was given.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Facebook68940_webview_content));
        }

        findViewById(R.id.contentAdLayout);
        int contentTopFull = AdConfig.AdConstants.contentTopFull;
        AdLoader.loadAds(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        // onPageStarted may run before the menu exists and so find refreshItem null; this call
        // shows the spinner that was missed.
        if (pageLoading) {
            showRefreshIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        int contentTopFull = AdConfig.AdConstants.contentTopFull;
        AdLoader.loadAds(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) {
            if (webView != null) {
                // Loading lastUrl rather than calling reload matters after an error, because
                // reload would reload the about:blank page that is showing.
                if (lastUrl != null) {
                    webView.loadUrl(lastUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        // Clearing resumed stops showConnectionError from building a dialog while the activity is
        // paused.
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result array, as happens when the request is cancelled, leaves allGranted
        // false, so the origin is denied.
        boolean allGranted = false;
        if (grantResults.length > 0) {
            allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
        }
        // The answer is not remembered for the origin, and both fields are cleared so a later
        // result with code 1 is passed to the superclass instead.
        geoCallback.invoke(geoOrigin, allGranted, false);
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // Saved only while the WebView exists, because onRenderProcessGone may already have
            // destroyed it and set it to null.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
}
