/*
 * Checks metered access to the insider article against the shared content server. A reader with no
 * entitlement reads it as a free preview, which the app reports with a POST to the articlePreview
 * endpoint. A signed-in owner sends no such post, and when the server's preview threshold is zero
 * the paywall with its offer is shown. openInsider clicks the card, finds the article's web view
 * by entity id, fires onPageFinished and returns the enclosing ArticleView, which paywalled then
 * checks for a visible PaywallView.
 */
package br.com.galvidor.shelf.extra.collectionview.paywall;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.collectionview.view.ArticleView;
import br.com.galvidor.shelf.extra.webview.DpsSystemWebView;
import server.ContentServer;
import server.Start;

import static br.com.galvidor.shelf.extra.auth.SignInTest.openSignInFromDrawer;
import static br.com.galvidor.shelf.extra.auth.SignInTest.drawerItem;
import static br.com.galvidor.shelf.extra.auth.SignInTest.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 18: the metered insider article is shown as a preview without an entitlement, and once read
 * for the dwell time (15 s on a phone) it is counted against the previews of the period.
 */
public class MeteringTest extends AppTestBase {

    @Test
    public void dwellingOnTheMeteredArticleCountsOnePreview() {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View article = openInsider(activity);

        // The article id appears URL-encoded in the query, with each colon of the urn written as
        // %3A.
        assertTrue(waitFor(() -> server.requests.stream().anyMatch(r -> r.startsWith("POST /entitlement/articlePreview?") && r.contains("articleId=urn%3Ashelf%3Aarticle%3Ainsider"))));
        // The toast is checked only after the preview post has been seen.
        assertEquals("You are reading a free preview in Shelf.", ShadowToast.getTextOfLatestToast());
        assertFalse(paywalled(article));
    }

    @Test
    public void anOwnerReadsTheMeteredArticleWithoutUsingAPreview() {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        submit(openSignInFromDrawer(activity), "reader@shelf.test", "reader-pass");
        // The drawer's Sign Out item appearing shows that the sign-in has finished before the
        // article is opened.
        assertTrue(waitFor(() -> drawerItem(activity.getWindow().getDecorView(), "Sign Out") != null));
        View article = openInsider(activity);

        // The condition never holds, so the call only waits, letting the dwell time pass before
        // the absence of a preview post is checked.
        Start.waitFor(server, () -> false, 0, 18000);

        // Checked after that wait: an owner reading past the dwell time must not cause any preview
        // post.
        assertFalse(server.requests.stream().anyMatch(r -> r.startsWith("POST /entitlement/articlePreview")));
        assertFalse(paywalled(article));
    }

    @Test
    public void withNoPreviewsLeftTheMeteredArticleIsPaywalled() throws Exception {
        // A copy of the stub content is served so the threshold can be edited without changing the
        // files under stubs/server/content.
        Path content = Files.createTempDirectory("content");
        Path original = Paths.get("stubs/server/content");
        try (Stream<Path> files = Files.walk(original)) {
            // Files.walk lists directories too; only files are copied, each after its parent
            // folders are created.
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!Files.isDirectory(file)) {
                    Files.createDirectories(content.resolve(original.relativize(file).toString()).getParent());
                    Files.copy(file, content.resolve(original.relativize(file).toString()));
                }
            }
        }
        Path service = content.resolve("entitlement/service.json");
        String json = new String(Files.readAllBytes(service), StandardCharsets.UTF_8);
        // replaceFirst takes a regex, but this pattern has no special characters, so it matches
        // the literal text and only its first occurrence changes.
        Files.write(service, json.replaceFirst("\"threshold\": 2", "\"threshold\": 0").getBytes(StandardCharsets.UTF_8));
        server.stop();
        // The new server takes the port the app already uses, so the app reaches the edited
        // content with no other change.
        server = new ContentServer(content.toFile(), 18080).start();
        try {
            CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
            View root = activity.getWindow().getDecorView();
            assertTrue(waitFor(() -> cardOf(root, "Insider Notes") != null));
            cardOf(root, "Insider Notes").performClick();

            // Waits for a visible paywall that shows the "Insider pass" offer.
            assertTrue(waitFor(() -> views(root, PaywallView.class).stream().anyMatch(p -> p.getVisibility() == View.VISIBLE && text(p).contains("Insider pass"))));
        } finally {
            // Stops the edited server and starts the regular one even when an assertion fails.
            server.stop();
            startServer();
        }
    }

    static boolean paywalled(View article) {
        return views(article, PaywallView.class).stream().anyMatch(p -> p.getVisibility() == View.VISIBLE);
    }

    /**
     * Opens the insider article from its card; its web view reports the page loaded, as a browser
     * engine would. Returns the article's view.
     */
    static View openInsider(CollectionActivity activity) {
        View root = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> cardOf(root, "Insider Notes") != null));
        cardOf(root, "Insider Notes").performClick();
        // A one-element array lets the lambda record the view it finds, since a lambda can only
        // capture effectively final locals.
        DpsSystemWebView[] webView = new DpsSystemWebView[1];
        assertTrue(waitFor(() -> {
            // The loop does not break, so if several views match, the last one in traversal order
            // is used.
            for (DpsSystemWebView view : views(root, DpsSystemWebView.class)) {
                // Views without a loaded URL are skipped, since onPageFinished below needs that
                // URL.
                if ("urn:shelf:article:insider".equals(view.getDpsWebViewContext().getContentElement().getEntityId())
                        && shadowOf(view).getLastLoadedUrl() != null) {
                    webView[0] = view;
                }
            }
            return webView[0] != null;
        }));
        shadowOf(webView[0]).getWebViewClient().onPageFinished(webView[0], shadowOf(webView[0]).getLastLoadedUrl());
        View article = webView[0];
        // Same climb as ReadArticleTest.articleOf: the view must lie inside an ArticleView.
        while (!(article instanceof ArticleView)) {
            article = (View) article.getParent();
        }
        return article;
    }
}
