/*
 * Tests how an HTML article's web view talks to the app: the client's page events, its URL
 * handling and resource interception, and the two JavaScript interfaces the app registers. Every
 * test first calls openTheWelcomePage, which launches the collection, opens the welcome card,
 * picks the shown DpsSystemWebView and fires the page events itself; the fields it fills are then
 * used by the test body. Results are read back from the web view shadow, the activity's started
 * intents, the package manager shadow and the server's request list.
 */
package br.com.galvidor.shelf.extra.webview;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.AppBarLayout;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.common.io.ByteStreams;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.InAppBrowserActivity;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.content.overlays.VideoOverlayView;
import br.com.galvidor.shelf.extra.model.Article;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12: the bridge between an HTML article's page and the app. Web views run no JavaScript under
 * Robolectric, so the page's part is played here: the web engine's calls on the client, and the
 * page scripts' calls on the Java objects the app added to the web view.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JavascriptBridgeTest extends AppTestBase {

    /**
     * Set by openTheWelcomePage; a test must call it before using these three fields.
     */
    private CollectionActivity _activity;
    private DpsSystemWebView _web;
    private DpsSystemWebViewClient _client;

    /** From the start: opens the HTML article "welcome"; its page has loaded. */
    private void openTheWelcomePage() {
        _activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(waitFor(() -> cardOf(_activity.getWindow().getDecorView(), "Welcome to Shelf") != null));
        cardOf(_activity.getWindow().getDecorView(), "Welcome to Shelf").performClick();
        // More than one DpsSystemWebView can be in the window, so the test waits for one that is
        // shown and then takes the first such view.
        assertTrue(waitFor(() -> views(_activity.getWindow().getDecorView(), DpsSystemWebView.class).stream().anyMatch(web -> web.isShown())));
        _web = views(_activity.getWindow().getDecorView(), DpsSystemWebView.class).stream().filter(web -> web.isShown()).findFirst().get();
        _client = (DpsSystemWebViewClient) shadow().getWebViewClient();
        String page = shadow().getLastLoadedUrl();
        // The page must be an index.html loaded from a file URL.
        assertTrue(page, page.startsWith("file:") && page.endsWith("/index.html"));
        // The engine's two page events are replayed by hand, in the order a real load makes them,
        // so the client runs its load-finished work.
        _client.onPageStarted(_web, page, null);
        _client.onPageFinished(_web, page);
        settle();
    }

    private ShadowWebView shadow() {
        return shadowOf((WebView) _web);
    }

    /** What the injected webview_shared/adobedps_new_windows.js calls for window.open and target links. */
    private DpsWebViewJavascriptInterface bridge() {
        // The interface is looked up by the name it was registered under on the web view; a null
        // here means it was never added.
        return (DpsWebViewJavascriptInterface) shadow().getJavascriptInterface("_adobedps_native_overlay");
    }

    /**
     * Reads a whole asset, to compare byte for byte with what interception returns.
     */
    private static byte[] asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name)) {
            return ByteStreams.toByteArray(in);
        }
    }

    @Test
    public void aLoadedPageIsToldItAppearedAndANavtoLinkItOpensNavigatesTheViewer() {
        openTheWelcomePage();
        // Finishing the load made the client evaluate script that calls window.onAppear().
        assertTrue(shadow().getLastEvaluatedJavascript(), shadow().getLastEvaluatedJavascript().contains("window.onAppear()"));

        bridge().openInNewWindow("navto://collection/more/article/gallery");
        // A shown video overlay means the gallery article is open, and the manifest request shows
        // its manifest was fetched from the server.
        assertTrue(waitForTime(() -> views(_activity.getWindow().getDecorView(), VideoOverlayView.class).stream().anyMatch(View::isShown)));
        assertTrue(server.requests.toString(), server.requests.contains("GET /edge/publication/shelf/article/gallery;version=1/manifest.xml"));
    }

    @Test
    public void aNavtoLinkTappedInTrustedContentPassesCordovasWhitelistAndNavigates() {
        openTheWelcomePage();
        // true means the client handled the navto link itself instead of letting the WebView load
        // it.
        assertTrue(_client.shouldOverrideUrlLoading(_web, "navto://collection/more/article/gallery"));
        assertTrue(waitForTime(() -> views(_activity.getWindow().getDecorView(), VideoOverlayView.class).stream().anyMatch(View::isShown)));
    }

    @Test
    public void linksThePageOpensInANewWindowGoToTheBrowserOrAnOutsideApp() throws Exception {
        openTheWelcomePage();
        DpsWebViewJavascriptInterface bridge = bridge();

        bridge.openInNewWindow("http://127.0.0.1:18080/legal/terms.html");
        settle();
        Intent browser = shadowOf(_activity).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/legal/terms.html", browser.getStringExtra("url"));
        // The browser intent carries the ID of the article the link came from, and the stored
        // article with that ID must be the welcome one.
        assertEquals("urn:shelf:article:welcome", Article.getDao().queryForId(browser.getStringExtra("articleId")).getEntityId());

        Uri mail = Uri.parse("mailto:editors@shelf.test");
        bridge.openInNewWindow(mail.toString());
        // With nothing registered for mailto, openInNewWindow starts no activity; once a mail app
        // resolves the view intent, the same call starts it.
        assertNull(shadowOf(_activity).getNextStartedActivity());
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        shadowOf(_activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, mail), mailApp);
        bridge.openInNewWindow(mail.toString());
        assertEquals(mail, shadowOf(_activity).getNextStartedActivity().getData());
    }

    @Test
    public void pluginScriptsComeFromTheAppsAssetsAndOtherScriptsFromThePage() throws Exception {
        openTheWelcomePage();
        String folder = shadow().getLastLoadedUrl().replace("index.html", "");
        // Plugin scripts and cordova.js under the page folder are answered from the app's www
        // assets; any other script gets null, so the WebView loads it from the page folder.
        WebResourceResponse user = _client.shouldInterceptRequest(_web, folder + "plugins/cqm/user.js");
        assertArrayEquals(asset("www/plugins/cqm/user.js"), ByteStreams.toByteArray(user.getData()));
        WebResourceResponse cordova = _client.shouldInterceptRequest(_web, folder + "cordova.js");
        assertArrayEquals(asset("www/cordova.js"), ByteStreams.toByteArray(cordova.getData()));
        assertNull(_client.shouldInterceptRequest(_web, folder + "story.js"));
    }

    @Test
    public void thePageCanTurnViewerNavigationOffAndToggleTheBars() {
        openTheWelcomePage();
        NavigationHandler page = (NavigationHandler) shadow().getJavascriptInterface("adobeDPSHTMLNative");
        AppBarLayout bars = views(_activity.getWindow().getDecorView(), AppBarLayout.class).get(0);
        // The bars' shown state is taken before toggling, so the wait can detect a flip in either
        // direction.
        boolean barsShown = bars.isShown();

        // Turning viewer navigation off clears the web view's flag and tells the page by
        // dispatching a signal.
        page.setViewerNavigationEnabled(false);
        settle();
        assertFalse(_web.isViewerNavigationEnabled());
        assertEquals("adobeDPS.Gesture.navigationChangedSignal.dispatch(false);", shadow().getLastEvaluatedJavascript());

        page.toggleNavigationUI();
        assertTrue(waitForTime(() -> bars.isShown() != barsShown));
    }
}
