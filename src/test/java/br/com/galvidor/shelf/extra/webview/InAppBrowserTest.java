/*
 * Tests the in-app browser activity: a link overlay in an article starts it with the page's URL,
 * recreating it keeps the same web view, its client decides which links to take over, and a
 * download is handed to an outside app only when one can open it. Each test reads the web view
 * shadow's last loaded URL and calls the client and download listener itself. browse starts the
 * activity for a URL and lets pending work settle, and webView finds its web view; the last three
 * tests share both helpers.
 */
package br.com.galvidor.shelf.extra.webview;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.InAppBrowserActivity;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.content.overlays.ButtonOverlayView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11: a link opens in the in-app browser, or in an outside app. Web views load nothing under
 * Robolectric: what the browser asked its WebView to load is read from ShadowWebView, and the
 * calls the web engine makes on the client are made here.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InAppBrowserTest extends AppTestBase {

    private static final String TERMS = "http://127.0.0.1:18080/legal/terms.html";

    /**
     * Builds the activity directly with the URL in the "url" extra, runs it through setup to a
     * resumed, visible state, then settles pending tasks.
     */
    private static ActivityController<InAppBrowserActivity> browse(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InAppBrowserActivity.class).putExtra("url", url);
        ActivityController<InAppBrowserActivity> browser = Robolectric.buildActivity(InAppBrowserActivity.class, intent).setup();
        settle();
        return browser;
    }

    private static WebView webView(ActivityController<InAppBrowserActivity> browser) {
        // Takes the first WebView in the window; the rotation test checks that there is exactly
        // one.
        return views(browser.get().getWindow().getDecorView(), WebView.class).get(0);
    }

    @Test
    public void theLinkOverlayOpensItsPageInTheInAppBrowser() {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        showArticle(activity.getWindow().getDecorView(), "Gallery", ButtonOverlayView.class);
        // Only the overlay whose data id is learnMore is tapped; the gallery's other button
        // overlays are left alone.
        for (ButtonOverlayView overlay : views(activity.getWindow().getDecorView(), ButtonOverlayView.class)) {
            if ("learnMore".equals(overlay.getData().id)) {
                tap(activity, overlay);
            }
        }
        settle();
        // Robolectric records the started intent instead of launching it, so the browser is built
        // from that intent below.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<InAppBrowserActivity> browser = Robolectric.buildActivity(InAppBrowserActivity.class, started).setup();
        settle();
        WebView web = webView(browser);
        // The browser hands the intent's URL to its WebView, which the shadow records as the last
        // loaded URL.
        assertEquals("http://127.0.0.1:18080/legal/learn-more.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient() instanceof InAppBrowserClient);
    }

    @Test
    public void turningTheDeviceKeepsThePageWithoutLoadingItAgain() {
        ActivityController<InAppBrowserActivity> browser = browse(TERMS);
        WebView web = webView(browser);
        // After recreate, assertSame shows the same WebView object came back, and the count shows
        // no second web view was added beside it.
        browser.recreate();
        settle();
        assertSame(web, webView(browser));
        assertEquals(1, views(browser.get().getWindow().getDecorView(), WebView.class).size());
    }

    @Test
    public void linksWaitForTheNetworkAndMissingFilesAreNotOpened() {
        ActivityController<InAppBrowserActivity> browser = browse(TERMS);
        WebView web = webView(browser);
        InAppBrowserClient client = (InAppBrowserClient) shadowOf(web).getWebViewClient();
        // false lets the WebView load the http link itself; true means the client took over the
        // file URL to a path that does not exist.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:18080/legal/privacy.html"));
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///nowhere/page.html"));

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Clearing the active network and sending the connectivity broadcast leaves the browser
        // offline; after that the client takes over the same http link it let load before.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:18080/legal/privacy.html"));
    }

    @Test
    public void aFileThePageCannotShowGoesToAnAppThatCan() {
        ActivityController<InAppBrowserActivity> browser = browse(TERMS);
        WebView web = webView(browser);
        String pdf = "http://127.0.0.1:18080/legal/terms.pdf";
        // With no app registered for ACTION_VIEW on the PDF URL, the download starts nothing.
        shadowOf(web).getDownloadListener().onDownloadStart(pdf, "agent", null, "application/pdf", 100);
        assertNull(shadowOf(browser.get()).getNextStartedActivity());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(pdf));
        ResolveInfo reader = new ResolveInfo();
        reader.activityInfo = new ActivityInfo();
        reader.activityInfo.packageName = "com.example.reader";
        reader.activityInfo.name = "com.example.reader.Open";
        // Once a resolver is registered for the view intent, the same download starts that intent
        // with the PDF URL as its data.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, reader);
        shadowOf(web).getDownloadListener().onDownloadStart(pdf, "agent", null, "application/pdf", 100);
        Intent started = shadowOf(browser.get()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(pdf, started.getDataString());
    }
}
