/*
 * An Android screen that shows web content in a WebView under a toolbar whose refresh item turns
 * into a spinner while a page loads. onCreate configures the WebView, then loads one of three
 * things: an asset page named by an intent extra, the saved back/forward state, or the configured
 * start URL. PageWebViewClient records each started URL in lastUrl and sets the shared loading
 * flag. It sends link clicks with app-handled schemes to other apps and answers failed main-page
 * loads with a blank page and a retry dialog. ChromeWebClient parks geolocation prompts in the
 * pending fields until onRequestPermissionsResult answers them. The lifecycle methods pause and
 * resume the WebView and cookie syncing, and they keep the resumed flag that gates the retry
 * dialog.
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

/**
 * The base activity calls the overridden hooks below to pick its title, analytics labels, toolbar
 * and parent navigation.
 */
public class Website752076 extends MivorioActivity {
    /**
     * One static instance serves every instance of this screen; only isParentReachable uses it.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    WebView webView;
    /**
     * The URL of the last page load that started, with about:blank skipped. Because of that skip,
     * it still names a failed page after the view has been blanked, so refresh and Retry can load
     * it again.
     */
    private String lastUrl;
    MenuItem refreshItem;
    /**
     * True between onResume and onPause. showRetryDialog checks it so that no dialog is built
     * while the screen is not in front.
     */
    private boolean resumed;
    /**
     * -1 means the scheme is not resolved yet; onCreate resolves it only while it still holds that
     * value.
     */
    int colorScheme = -1;
    private int pendingIndex = -1;
    /**
     * While false, sms/smsto links open through startIntentForUri and other ordinary links load in
     * the WebView. While true, ordinary links go through UriHelper.shouldLoadInWebView and
     * IntentBuilder.convert in handleUrl.
     */
    private boolean useCustomUrlHandling = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it so a menu
     * created during a load still shows the spinner.
     */
    private boolean loading = false;
    /**
     * While false, the WebView geolocation setting stays off and every prompt that reaches
     * ChromeWebClient is answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Both location permissions are requested as one batch with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Holds the WebView's answer callback across the system permission dialog;
     * onRequestPermissionsResult invokes it and then sets it back to null.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    /**
     * The origin to pass back with pendingLocationCallback; it is cleared at the same point.
     */
    private String pendingLocationOrigin = null;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website752076_activity_title);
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
        // The parent screen can be reached only when the "material" theme is in use.
        return themeChecker.usesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles browser-level callbacks from the WebView: database quota requests and geolocation
     * prompts.
     */
    final class ChromeWebClient extends WebChromeClient {
        ChromeWebClient() {
        }

        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size. For example, an estimate of 5 MB yields a 10 MB
            // quota, which leaves room for growth before the next request.
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // When the flag is off, control skips to the final denial without storing the
            // callback.
            if (Website752076.this.geolocationEnabled) {
                // Both fine and coarse location must already be held before the page's origin is
                // allowed without asking.
                if (ContextCompat.checkSelfPermission(Website752076.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Website752076.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // These are stored so the answer can be given later, from the rationale dialog
                    // or from onRequestPermissionsResult.
                    Website752076.this.pendingLocationCallback = callback;
                    Website752076.this.pendingLocationOrigin = origin;
                    // The rationale is true when the user has denied a permission before, so the
                    // message is shown before asking again.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website752076.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website752076.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = Website752076.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK forwards to the system request. Cancel denies at once. The
                                // retain flag is false in every answer, so the WebView asks again
                                // on its next prompt.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Website752076.this.pendingLocationCallback.invoke(Website752076.this.pendingLocationOrigin, false, false);
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website752076.this, Website752076.locationPermissions, 1);
                                        return;
                                    default:
                                        return;
                                }
                            }
                        };
                        // Dismissing the dialog with back or by tapping outside it counts as a
                        // denial too.
                        new AlertDialog.Builder(Website752076.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogOnClickListener).setNegativeButton(android.R.string.cancel, dialogOnClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Website752076.this.pendingLocationCallback.invoke(Website752076.this.pendingLocationOrigin, false, false);
                            }
                        }).create().show();
                        return;
                    }
                    // With no rationale needed, the request goes straight to the system, and the
                    // answer arrives in onRequestPermissionsResult with code 1.
                    ActivityCompat.requestPermissions(Website752076.this, Website752076.locationPermissions, 1);
                    return;
                }
                // Allows this origin for the current request only; retain=false means the grant is
                // not remembered.
                callback.invoke(origin, true, false);
                return;
            }
            callback.invoke(origin, false, false);
        }
    }

    /**
     * Swaps the refresh action for an indeterminate spinner. onPageFinished restores the icon by
     * clearing the action view. Before the menu exists, refreshItem is null and nothing happens.
     */
    protected final void updateRefreshIcon() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, new ProgressBar(this));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scheme is resolved only when no value has been set yet.
        if (this.colorScheme == -1) {
            this.colorScheme = ThemeResolver.getColorScheme(this);
        }
        setToolbarTitle(R.string.Website752076_activity_title);
        // The CookieSyncManager.getInstance calls in onPause, onResume and onPageFinished rely on
        // this instance existing.
        CookieSyncManager.createInstance(this);
        this.webView = findViewById(R.id.webView1);
        // The clients are installed before any URL is loaded, so the first page's callbacks
        // already reach them.
        this.webView.setWebChromeClient(new ChromeWebClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Places the WebView database under the app's data directory, built from the package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content and third-party cookies are set only on API 21 and later, where these
            // calls exist.
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoom enabled, pinch zoom works but setDisplayZoomControls(false) hides the
        // on-screen zoom buttons. Overview mode and the wide viewport follow the same flag.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are not saved here; they are passed to whichever app views that URL and MIME
        // type. If no activity matches, IntentLauncher.launchUrl is tried with the bare URL.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Website752076.this.startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    IntentLauncher.launchUrl(Website752076.this.webView.getContext(), url);
                }
            }
        });
        String pageParam = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageParam = intent.getStringExtra("com.mivorio.dev842139.app994893.NAVIGATION_PAGE");
        }
        if (pageParam == null || pageParam.equals("") || !isAssetPageUrl("file:///android_asset/Website752076" + pageParam)) {
            // Without a valid asset page, a saved state restores the previous back/forward list
            // rather than reloading the start URL.
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(getString(R.string.Website752076_webview_content));
            }
        } else {
            this.webView.loadUrl("file:///android_asset/Website752076" + pageParam);
        }
        // Requests the content ads at creation; onDelayedAdLoad repeats the same steps.
        findViewById(R.id.contentAdLayout);
        int placementId = AdConfig.AdConstants.contentTopFull;
        AdLoader.loadAds(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Kept so updateRefreshIcon and onPageFinished can change it. The menu can be created
        // after onPageStarted has already fired, hence the loading check.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            updateRefreshIcon();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        int placementId = AdConfig.AdConstants.contentTopFull;
        AdLoader.loadAds(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history while it can. Otherwise, or when the WebView was
        // destroyed after a renderer crash, the key gets the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.webView == null || !this.webView.canGoBack()) {
            return super.onKeyDown(keyCode, event);
        }
        this.webView.goBack();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh loads lastUrl rather than reloading, because after a failure the view shows
        // about:blank, and reload would only repeat the blank page. reload is used only when no
        // page has started yet.
        if (item.getItemId() != R.id.refresh) {
            return super.onOptionsItemSelected(item);
        }
        if (this.webView != null) {
            if (this.lastUrl != null) {
                this.webView.loadUrl(this.lastUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    // Returns whether the given file URL points below the app's asset folder.
    private static boolean isAssetPageUrl(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null || !path.startsWith("/android_asset/")) {
            return false;
        }
        // The path is split on both slash and backslash. Any ".." segment rejects the URL, so
        // "/android_asset/a/../../x" cannot climb out of the asset folder.
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    // Calls a no-argument WebView method by name through reflection, ignoring failures.
    private void invokeWebViewMethod(String methodName) {
        if (this.webView != null) {
            try {
                // getMethod finds only a public method with no parameters. Lookup and invocation
                // errors are swallowed so that the lifecycle callback carries on.
                WebView.class.getMethod(methodName).invoke(this.webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses WebView work and cookie syncing while the screen is hidden; onResume reverses
        // both steps in the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean allGranted = true;
        // Only request code 1 with a prompt still pending is handled here; any other result goes
        // to the base class.
        if (requestCode != 1 || this.pendingLocationCallback == null || this.pendingLocationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result array counts as denied, as when the request is interrupted. Otherwise
        // every entry must be granted; one entry that is not denies the whole request.
        if (grantResults.length > 0) {
            // For example, {GRANTED, DENIED} stops at i=1 with allGranted false, while {GRANTED,
            // GRANTED} runs to the end with allGranted still true.
            int length = grantResults.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                } else if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                } else {
                    i++;
                }
            }
        } else {
            allGranted = false;
        }
        // The page gets its answer once, then both pending fields are cleared so a later result
        // cannot invoke a callback that has already been answered.
        this.pendingLocationCallback.invoke(this.pendingLocationOrigin, allGranted, false);
        this.pendingLocationCallback = null;
        this.pendingLocationOrigin = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null) {
            // Stores the back/forward list that onCreate restores when no asset page is requested.
            this.webView.saveState(outState);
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
        // The layout must contain webView1, which onCreate looks up right after this.
        setContentView(R.layout.webview_main);
    }

    /**
     * Watches page loads for the toolbar spinner and lastUrl, turns load errors into a retry
     * dialog, and routes link clicks.
     */
    final class PageWebViewClient extends WebViewClient {
        /**
         * The last URL that handleUrl routed, external links included. When an about:blank load
         * follows, this value is sent again or reloaded.
         */
        String lastHandledUrl = "";

        PageWebViewClient() {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so lastUrl keeps naming the page that showRetryDialog
            // replaced with a blank.
            if (!url.equals("about:blank")) {
                Website752076.this.lastUrl = url;
            }
            Website752076.this.loading = true;
            Website752076.this.updateRefreshIcon();
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            Website752076.this.loading = false;
            if (Website752076.this.refreshItem != null) {
                MenuItemCompat.setActionView(Website752076.this.refreshItem, (View) null);
            }
            // Pushes cookies to storage after each finished page.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // After the blank error page, the whole back/forward list is cleared, so back
                // cannot return to the blank page or to entries before it.
                view.clearHistory();
            }
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The crashed WebView is destroyed and set to null. The other methods check it for
            // null before use. Returning true tells the system the app handled the loss, so the
            // app process continues.
            if (Website752076.this.webView != null) {
                Website752076.this.webView.destroy();
                Website752076.this.webView = null;
            }
            return true;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // Both error overloads pass the failing URL on. showRetryDialog acts only when it
            // equals lastUrl, so failures of other resources that do not match lastUrl are
            // ignored.
            showRetryDialog(view, request.getUrl().toString());
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showRetryDialog(view, failingUrl);
        }

        // When the current page fails to load, blanks the view and offers a retry.
        private void showRetryDialog(final WebView view, String url) {
            // Only a failure of the page last started is handled: the view is blanked, and the
            // dialog appears only while the activity is resumed and not finishing.
            if (Website752076.this.lastUrl != null) {
                if (Website752076.this.lastUrl.equals(url)) {
                    view.loadUrl("about:blank");
                    if (Website752076.this.resumed && !Website752076.this.isFinishing()) {
                        new AlertDialog.Builder(Website752076.this).setTitle("No Internet connection").setMessage("Please check your connection and try again.").setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                if (Website752076.this.lastUrl != null) {
                                    // lastUrl still names the failed page because onPageStarted
                                    // skipped the blank page.
                                    view.loadUrl(Website752076.this.lastUrl);
                                }
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
                    }
                }
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Devices that use the request overload go straight to handleUrl; the string overload
            // checks for null or empty input first.
            return handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // A null or empty URL is consumed and nothing is loaded.
            if (urlString == null || urlString.equals("")) {
                this.lastHandledUrl = urlString;
                return true;
            }
            return handleUrl(view, Uri.parse(urlString));
        }

        /**
         * Returns true when the link is consumed (opened elsewhere, or answered with a toast) and
         * false to let the WebView load it. Schemes are tested in a fixed order: internal links,
         * tel, sms/smsto while the flag is off, mailto, geo, market, vnd.youtube, then the rest.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            boolean knownScheme = false;
            String scheme = uri.getScheme();
            String urlString = uri.toString();
            if (UriHelper.isInternalLink(uri)) {
                if (!IntentLauncher.openAppUri(Website752076.this, uri)) {
                    Toast.makeText(Website752076.this.getApplicationContext(), Website752076.this.getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                this.lastHandledUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in; the call is not placed.
                startIntentWithFallback(Intent.ACTION_DIAL, IntentBuilder.annotate(UriHelper.normalizeTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else {
                // With useCustomUrlHandling on, sms and smsto skip this branch and reach the later
                // handling instead.
                if (!Website752076.this.useCustomUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                    startIntentForUri(IntentBuilder.annotate(uri, 5432), scheme);
                    return true;
                }
                if ("mailto".equals(scheme)) {
                    startIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.annotate(uri, 5418), R.string.no_email_clients_configured);
                    return true;
                } else if ("geo".equals(scheme)) {
                    startIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.annotate(uri, 5418), R.string.no_app_found_to_open_map_location);
                    return true;
                } else {
                    if ("market".equals(scheme)) {
                        startIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.annotate(uri, 5432), R.string.no_app_found_to_open_market_link);
                        return true;
                    } else if ("vnd.youtube".equals(scheme)) {
                        startIntentWithFallback(Intent.ACTION_VIEW, IntentBuilder.annotate(uri, 5383), R.string.no_app_found_to_open_url);
                        return true;
                    } else {
                        if (!Website752076.this.useCustomUrlHandling) {
                            // This asset URL, and any other URL not caught earlier, is left to the
                            // WebView and returns false. Ordinary URLs are also recorded in
                            // lastHandledUrl.
                            if ("file:///android_asset/webkit/".equals(urlString)) {
                                return false;
                            }
                            if ("about:blank".equalsIgnoreCase(urlString)) {
                                // A blank page follows an external link; resend that link or reload the previous URL.
                                Uri lastUri = Uri.parse(this.lastHandledUrl);
                                if (lastUri != null) {
                                    scheme = lastUri.getScheme();
                                    // If the previous link used an app-handled scheme, handleUrl
                                    // runs again to relaunch it; for example, "tel:123" reopens
                                    // the dialer. Any other previous URL is reloaded in the
                                    // WebView.
                                    if (UriHelper.APP_SCHEME.equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) || "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
                                        knownScheme = true;
                                    }
                                }
                                if (knownScheme) {
                                    handleUrl(view, lastUri);
                                } else {
                                    view.loadUrl(this.lastHandledUrl);
                                }
                                return true;
                            }
                            this.lastHandledUrl = urlString;
                            return false;
                        }
                        String convertedUrl = null;
                        Uri convertedUri = null;
                        try {
                            // URLs that belong in the WebView return false; other URLs are
                            // converted and sent to an outside app, and a missing app only shows a
                            // toast.
                            if (UriHelper.shouldLoadInWebView(uri)) {
                                this.lastHandledUrl = urlString;
                                return false;
                            }
                            convertedUri = IntentBuilder.convert(uri);
                            convertedUrl = convertedUri.toString();
                            try {
                                IntentLauncher.launchUrl(view.getContext(), convertedUrl);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(Website752076.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                            }
                            this.lastHandledUrl = convertedUrl;
                            return true;
                        } catch (Exception e) {
                            // On any failure, the toast names the most specific URL available: the
                            // original if it was meant for the WebView, the converted one if
                            // conversion succeeded, otherwise the original. The link is consumed
                            // in every case.
                            if (UriHelper.shouldLoadInWebView(uri)) {
                                Toast.makeText(Website752076.this.getApplicationContext(), Website752076.this.getString(R.string.failed_to_open_url, UriHelper.formatForDisplay(UriHelper.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                                this.lastHandledUrl = urlString;
                                return true;
                            } else if (convertedUri != null) {
                                Toast.makeText(Website752076.this.getApplicationContext(), Website752076.this.getString(R.string.failed_to_open_url, UriHelper.toDisplayString(convertedUri)), Toast.LENGTH_SHORT).show();
                                this.lastHandledUrl = convertedUrl;
                                return true;
                            } else {
                                Toast.makeText(Website752076.this.getApplicationContext(), Website752076.this.getString(R.string.failed_to_open_url, UriHelper.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                                this.lastHandledUrl = urlString;
                                return true;
                            }
                        }
                    }
                }
            }
        }

        private boolean startIntentForUri(Uri uri, String scheme) {
            // The URL is recorded before the launch so that a later about:blank can resend it even
            // if the launch fails.
            this.lastHandledUrl = uri.toString();
            try {
                Website752076.this.startActivity(IntentLauncher.createIntent(uri, scheme));
                return true;
            } catch (Exception e) {
                Toast.makeText(Website752076.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Launches the action on the URI. If no app accepts it, a toast appears unless
         * messageResId is 0, and the method returns false.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int messageResId) {
            this.lastHandledUrl = uri.toString();
            try {
                Website752076.this.startActivity(new Intent(action, uri));
                return true;
            } catch (Exception e) {
                if (messageResId != 0) {
                    Toast.makeText(Website752076.this.getApplicationContext(), messageResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }
    }
}
