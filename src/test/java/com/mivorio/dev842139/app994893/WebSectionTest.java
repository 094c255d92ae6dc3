/*
 * Runs the same tests for two WebView sections. Each test first opens the section the way a user
 * does: it builds HomeActivity, clicks the row for the section's class, and builds the section
 * activity from the intent that click started. It then takes that activity's WebView, its shadow
 * and the installed WebViewClient. The tests call the client's callbacks directly and check loaded
 * URLs, started intents, toasts, dialogs and whether the activity finishes.
 */
package com.mivorio.dev842139.app994893;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.Collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebSectionTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> sections() {
        // Each value is both the run name and the simple name of a section class in this package.
        return Arrays.asList(new Object[][]{{"Website752076"}, {"Facebook68940"}});
    }

    private final String section;
    private Activity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    public WebSectionTest(String section) {
        this.section = section;
    }

    @Before
    public void openFromHome() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The row position is the index of the section's class in HomeActivity.SECTIONS, which
        // relies on the rows following the SECTIONS order.
        int position = Arrays.asList(HomeActivity.SECTIONS).indexOf(Class.forName(HomeActivity.class.getPackage().getName() + "." + section));
        android.widget.ListView list = home.findViewById(R.id.sections);
        list.performItemClick(list.getChildAt(position), position, position);
        Intent opened = shadowOf(home).getNextStartedActivity();
        // The activity is built from the intent the click produced, so any extras HomeActivity put
        // on it reach the section.
        activity = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
        webView = activity.findViewById(R.id.webView1);
        shadowWebView = shadowOf(webView);
        // The client the activity installed is captured, so the tests can call its callbacks
        // without real page loads.
        client = shadowWebView.getWebViewClient();
    }

    /**
     * Sends both the down and the up event, as a real key press does.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void loadsContentRefreshesWalksBackAndGoesUp() {
        // The section first loads its own index.html from the app's assets.
        assertEquals("file:///android_asset/" + section + "/index.html", shadowWebView.getLastLoadedUrl());
        client.onPageStarted(webView, "file:///android_asset/" + section + "/next.html", null);
        client.onPageFinished(webView, "file:///android_asset/" + section + "/next.html");
        // Loading about:blank changes the WebView's last loaded URL, so the check below can tell
        // that refresh reloads the last finished page (next.html) rather than the current URL.
        webView.loadUrl("about:blank");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals("file:///android_asset/" + section + "/next.html", shadowWebView.getLastLoadedUrl());

        shadowWebView.setCanGoBack(true);
        pressBack();
        // With history present, back calls goBack exactly once and leaves the activity open.
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // The Up button starts HomeActivity and finishes the section.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesWhenNoHistoryIsLeft() {
        // With no history left, back finishes the activity instead of navigating.
        shadowWebView.setCanGoBack(false);
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void routesLinksToTheirApps() {
        // Each row holds a link, the intent action expected and the data expected. A tel: link
        // becomes ACTION_DIAL with its spaces and hyphen removed ("555 123-4567" becomes
        // "5551234567"), and smsto: uses ACTION_SENDTO. Every other link is opened with
        // ACTION_VIEW and its data unchanged.
        String[][] routes = {
                {"tel:555 123-4567", Intent.ACTION_DIAL, "tel:5551234567"},
                {"sms:5551234", Intent.ACTION_VIEW, "sms:5551234"},
                {"smsto:5551234", Intent.ACTION_SENDTO, "smsto:5551234"},
                {"mailto:someone@example.org", Intent.ACTION_VIEW, "mailto:someone@example.org"},
                {"geo:48.85,2.35", Intent.ACTION_VIEW, "geo:48.85,2.35"},
                {"market://details?id=x.y", Intent.ACTION_VIEW, "market://details?id=x.y"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"}};
        for (String[] route : routes) {
            assertTrue(route[0], client.shouldOverrideUrlLoading(webView, route[0]));
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(route[0], route[1], sent.getAction());
            assertEquals(route[0], route[2], sent.getDataString());
        }
        // Ordinary https links return false, so the WebView loads them itself and no activity is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/page"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tellsWhenNoAppHandlesALink() {
        // With activity checking on, starting an intent that no installed app resolves fails, so
        // every link below takes its fallback path.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        // Each pair holds an index into links and the toast string expected; sms and vnd.youtube
        // links share no_app_found_to_open_url.
        int[][] messages = {{0, R.string.dialer_not_available}, {1, R.string.no_app_found_to_open_url},
                {2, R.string.no_email_clients_configured}, {3, R.string.no_app_found_to_open_map_location},
                {4, R.string.no_app_found_to_open_market_link}, {5, R.string.no_app_found_to_open_url}};
        String[] links = {"tel:5551234", "sms:5551234", "mailto:a@example.org", "geo:1,2", "market://details?id=x", "vnd.youtube:abc"};
        for (int[] message : messages) {
            // Resetting before each link makes the latest toast belong to that link.
            ShadowToast.reset();
            assertTrue(client.shouldOverrideUrlLoading(webView, links[message[0]]));
            assertEquals(links[message[0]], activity.getString(message[1]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void internalLinkOpensTheNamedSectionPage() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://" + section + "/index.html"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("/index.html", opened.getStringExtra("com.mivorio.dev842139.app994893.NAVIGATION_PAGE"));
        // Building the same activity class from that intent must load the named page from the
        // section's assets.
        Activity page = Robolectric.buildActivity(activity.getClass(), opened).setup().get();
        assertEquals("file:///android_asset/" + section + "/index.html",
                shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl());

        ShadowToast.reset();
        // A host that names no section is still handled, so nothing loads in the WebView, and it
        // shows failed_to_open_url with the full link.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://NoSuchSection/x"));
        assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://NoSuchSection/x"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainPageErrorBlanksAndOffersRetry() {
        String url = "http://127.0.0.1:9/missing";
        // onPageStarted records the URL of the page being loaded, so later errors can be compared
        // with it.
        client.onPageStarted(webView, url, null);
        // An error for another URL, such as a stylesheet, is ignored and shows no dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", "http://127.0.0.1:9/style.css");
        assertNull(ShadowDialog.getLatestDialog());

        // An error for the started page itself blanks the WebView and shows a retry dialog.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", url);
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the looper lets any work posted by the button click run before the URL is
        // checked.
        ShadowLooper.idleMainLooper();
        // The positive button reloads the page that failed.
        assertEquals(url, shadowWebView.getLastLoadedUrl());

        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", url);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button closes the dialog and leaves the page blank.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void downloadGoesToAnotherAppWithItsType() {
        // The download is handed to another app as an ACTION_VIEW intent with the URL as its data
        // and the reported MIME type as its type.
        shadowWebView.getDownloadListener().onDownloadStart("http://127.0.0.1/song.mp3", "agent", "attachment", "audio/mpeg", 1000);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/song.mp3"), sent.getData());
        assertEquals("audio/mpeg", sent.getType());
    }

    @Test
    public void backAfterRendererLossLeavesWithoutCrash() {
        // The client is told the renderer is gone, here with no detail object, and a following
        // back press must still finish the activity without throwing.
        client.onRenderProcessGone(webView, null);
        pressBack();
        assertTrue(activity.isFinishing());
    }
}
