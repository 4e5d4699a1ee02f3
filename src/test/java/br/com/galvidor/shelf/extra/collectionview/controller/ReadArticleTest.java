/*
 * Drives CollectionActivity against the shared content server, under Robolectric's native graphics
 * mode, to check that an article is downloaded and shown whether it is opened from its card,
 * reached by a swipe or reached by a navto link. Its static helpers are also used by other tests:
 * page finds the visible web view whose content holds a text, fetching that content itself;
 * articleOf climbs to the enclosing ArticleView; finishLoading fires the client's onPageFinished;
 * swipeLeft sends a synthetic gesture. Tests click a card, wait for the page, call finishLoading
 * and settle, then act, since the splash stays up until the page reports loaded.
 */
package br.com.galvidor.shelf.extra.collectionview.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.collectionview.view.ArticleView;
import br.com.galvidor.shelf.extra.collectionview.view.CollectionView;
import br.com.galvidor.shelf.extra.collectionview.view.SplashScreenView;
import br.com.galvidor.shelf.extra.content.AssetView;
import br.com.galvidor.shelf.extra.content.overlays.ButtonOverlayView;
import br.com.galvidor.shelf.extra.webview.DpsSystemWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: an article opened from its card is downloaded, parsed and shown; a swipe moves on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadArticleTest extends AppTestBase {

    @Test
    public void tappingTheWelcomeCardDownloadsTheArticleAndShowsItsHtmlPage() throws Exception {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View root = activity.getWindow().getDecorView();
        // The card list arrives from the server asynchronously, so the card is polled for before
        // it is clicked.
        assertTrue(waitFor(() -> cardOf(root, "Welcome to Shelf") != null));
        cardOf(root, "Welcome to Shelf").performClick();
        assertTrue(waitFor(() -> page(root, "Welcome to Shelf") != null));
        // Every file of the article, including the image under img/, must have been requested
        // under the article's versioned path, not only the index page.
        for (String file : new String[] {"manifest.xml", "index.html", "style.css", "img/photo.png"}) {
            assertTrue(file, server.requests.contains("GET /edge/publication/shelf/article/welcome;version=1/" + file));
        }

        DpsSystemWebView page = page(root, "Welcome to Shelf");
        // The splash is the first SplashScreenView under the ArticleView that holds this web view.
        SplashScreenView splash = views(articleOf(page), SplashScreenView.class).get(0);
        assertTrue(splash.isShown());
        finishLoading(page);
        settle();
        // settle lets queued work run, so the splash must be hidden in response to onPageFinished.
        assertFalse(splash.isShown());
    }

    @Test
    public void theGalleryOpensAsAFixedLayoutPageFittedToTheScreenWithItsOverlays() {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View root = activity.getWindow().getDecorView();
        showArticle(root, "Gallery", ButtonOverlayView.class);
        AssetView pageView = null;
        // Takes the first AssetView that is both shown and has a visible rectangle; views on
        // neighbouring pages can also be shown but lie outside the window.
        for (AssetView view : views(root, AssetView.class)) {
            if (pageView == null && view.isShown() && onScreen(view)) {
                pageView = view;
            }
        }
        assertNotNull(pageView);
        // 768 x 1024 article units fitted into the 320 px wide window.
        assertEquals(320, pageView.getWidth());
        // Height scales by the same factor as width: 1024 × 320 / 768 = 426.67, rounded to 427.
        assertEquals(427, pageView.getHeight());
        // The fixed-layout article is fetched through article.xml and page images under pages/.
        assertTrue(server.requests.contains("GET /edge/publication/shelf/article/gallery;version=1/article.xml"));
        assertTrue(server.requests.contains("GET /edge/publication/shelf/article/gallery;version=1/pages/p1.png"));
    }

    @Test
    public void swipingLeftOnAnArticleShowsTheNextArticle() throws Exception {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View root = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> cardOf(root, "Welcome to Shelf") != null));
        cardOf(root, "Welcome to Shelf").performClick();
        assertTrue(waitFor(() -> page(root, "Welcome to Shelf") != null));
        finishLoading(page(root, "Welcome to Shelf"));
        settle();
        // The pager's index starts at 0 for the first article of the collection.
        CollectionView pages = views(root, CollectionView.class).get(0);
        assertEquals(0, pages.getCurrentPage());

        swipeLeft(activity);
        assertTrue(waitForTime(() -> page(root, "Insider Notes") != null));
        assertEquals(1, pages.getCurrentPage());
        // Once the pager has moved on, the previous article is off screen, so page() no longer
        // finds it.
        assertTrue(page(root, "Welcome to Shelf") == null);
    }

    @Test
    public void aNavtoLinkToAnElementBeyondTheLoadedPagesShowsThatPage() throws Exception {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View root = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> cardOf(root, "Welcome to Shelf") != null));
        cardOf(root, "Welcome to Shelf").performClick();
        assertTrue(waitFor(() -> page(root, "Welcome to Shelf") != null));
        DpsSystemWebView page = page(root, "Welcome to Shelf");
        finishLoading(page);
        settle();

        // "more" is the last element of home, farther from the first than the pages kept loaded
        assertTrue(shadowOf((WebView) page).getWebViewClient().shouldOverrideUrlLoading(page, "navto://collection/more"));
        CollectionView pages = views(root, CollectionView.class).get(0);
        // Index 3 is the page of "more"; the text "Gallery" being on screen then confirms that
        // this page was built and displayed.
        assertTrue(waitForTime(() -> pages.getCurrentPage() == 3));
        assertTrue(waitForTime(() -> onScreen(root, "Gallery")));
    }

    /**
     * The web view on screen whose page holds the text, or null: a downloaded file, or a page that
     * the web view's URL fetches from the server, as the web view itself would.
     */
    static DpsSystemWebView page(View root, String text) throws Exception {
        for (DpsSystemWebView view : views(root, DpsSystemWebView.class)) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            // Only views that have loaded a URL, are shown and whose article lies inside the
            // window are read, so off-screen pages the pager keeps loaded are ignored; a file: URL
            // is read from disk, any other URL is fetched again.
            if (url != null && view.isShown() && onScreen(articleOf(view)) && new String(url.startsWith("file:")
                    ? Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()) : readAll(new URL(url)), StandardCharsets.UTF_8).contains(text)) {
                return view;
            }
        }
        return null;
    }

    private static byte[] readAll(URL url) throws Exception {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    /** A finger's swipe from right to left across the middle of the screen. */
    static void swipeLeft(Activity activity) {
        // All events share one down time, as Android requires within a gesture, while event times
        // advance 10 ms per move.
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250, 235, 0));
        // The four moves take x from 250 to 200, 150, 100 and 50 at a constant y of 235, so the
        // finger travels 200 px leftward in 50 ms.
        for (int step = 1; step <= 4; step++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * step, MotionEvent.ACTION_MOVE, 250 - 50 * step, 235, 0));
        }
        // ACTION_UP at the last move's x ends the gesture so the pager can settle on the next
        // page.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 235, 0));
    }

    static boolean onScreen(View view) {
        // getGlobalVisibleRect returns false when no part of the view lies within the visible
        // window, for example when the pager has moved its page aside.
        return view.getGlobalVisibleRect(new Rect());
    }

    static View articleOf(View view) {
        // Precondition: the view sits inside an ArticleView, because the loop has no other stop.
        while (!(view instanceof ArticleView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** What the web view does once its page has loaded. */
    static void finishLoading(DpsSystemWebView view) {
        // Passes the last loaded URL, the page a real engine would report as finished.
        shadowOf((WebView) view).getWebViewClient().onPageFinished(view, shadowOf((WebView) view).getLastLoadedUrl());
    }
}
