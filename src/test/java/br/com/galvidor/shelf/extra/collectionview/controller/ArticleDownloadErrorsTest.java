/*
 * Breaks articles in a served copy of the content and checks that opening each one ends on a
 * splash screen reporting the failure. The copy is made once for the class and kept in _content,
 * and each test that edits it changes a different article. failedSplash accepts a splash that is
 * shown and on screen, carries the article's title, shows the download-failed message below its
 * progress wheel, and shows its retry button. One test restores the file before retrying and
 * expects the article to load.
 */
package br.com.galvidor.shelf.extra.collectionview.controller;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.collectionview.view.InvalidateLifecycleButton;
import br.com.galvidor.shelf.extra.collectionview.view.OperationProgressWheel;
import br.com.galvidor.shelf.extra.collectionview.view.SplashScreenView;

import static org.junit.Assert.assertTrue;

/** Job 6, when an article cannot be shown: its splash screen says so and offers a retry. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleDownloadErrorsTest extends AppTestBase {

    private static Path _content;

    @BeforeClass
    public static void serveACopy() throws Exception {
        _content = serveContentCopy().resolve("edge/publication/shelf/article");
    }

    @Test
    public void aFileThatDoesNotMatchItsManifestFailsTheDownloadAndRetryLoadsItOnceServed() throws Exception {
        Path index = _content.resolve("welcome/index.html");
        byte[] good = Files.readAllBytes(index);
        // One changed letter makes the file's content differ from what its manifest records.
        Files.write(index, new String(good, StandardCharsets.UTF_8).replace("Welcome to Shelf", "Welcome to Shelx").getBytes(StandardCharsets.UTF_8));

        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View root = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> cardOf(root, "Welcome to Shelf") != null));
        cardOf(root, "Welcome to Shelf").performClick();
        assertTrue(waitFor(() -> failedSplash(root, "Welcome to Shelf") != null));
        assertTrue(ReadArticleTest.page(root, "Welcome to Shel") == null);

        // The original bytes are written back before the retry, so the retry has the file served
        // as it was.
        Files.write(index, good);
        views(failedSplash(root, "Welcome to Shelf"), InvalidateLifecycleButton.class).get(0).performClick();
        assertTrue(waitFor(() -> ReadArticleTest.page(root, "Welcome to Shelf") != null));
    }

    @Test
    public void anArticleInAnUnsupportedFormatVersionIsNotShown() throws Exception {
        Path gallery = _content.resolve("gallery");
        // Only the version attribute of the gallery's article.xml changes, from 1.7 to 1.6.
        replaceAndRehash(gallery, "article.xml", "version=\"1.7\"", "version=\"1.6\"");

        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View root = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> cardOf(root, "Gallery") != null));
        cardOf(root, "Gallery").performClick();
        assertTrue(waitFor(() -> failedSplash(root, "Gallery") != null));
    }

    @Test
    public void anEmptyManifestJsonFailsTheDownload() throws Exception {
        Path guide = _content.resolve("guide");
        // The old checksum is read before the file is emptied, so the manifest.xml entry can be
        // found by length 446 plus that checksum and rewritten to length 0 with the empty file's
        // checksum.
        String oldMd5 = md5(guide.resolve("manifest.json"));
        Files.write(guide.resolve("manifest.json"), new byte[0]);
        replace(guide.resolve("manifest.xml"), "length=\"446\" md5=\"" + oldMd5, "length=\"0\" md5=\"" + md5(guide.resolve("manifest.json")));

        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View root = activity.getWindow().getDecorView();
        assertTrue(waitFor(() -> cardOf(root, "Field Guide") != null));
        cardOf(root, "Field Guide").performClick();
        assertTrue(waitFor(() -> failedSplash(root, "Field Guide") != null));
    }

    @Test
    public void aNavtoLinkToAnUnknownArticleSaysItIsNotFound() {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent("dps.action.NAVTO", Uri.parse("navto://article/nosuch")));
        View root = activity.getWindow().getDecorView();
        // No title is required here, because the link names no existing article.
        assertTrue(waitFor(() -> views(root, SplashScreenView.class).stream().anyMatch(splash -> shownUnderWheel(splash, "Content not found."))));
    }

    /** The splash screen on show for the article, once it tells of a failure with a retry button. */
    private static SplashScreenView failedSplash(View root, String title) {
        for (SplashScreenView splash : views(root, SplashScreenView.class)) {
            // Because && short-circuits, get(0) on the retry buttons runs only for a splash that
            // already passed the earlier checks; a splash with no retry button would throw rather
            // than be skipped.
            if (splash.isShown() && ReadArticleTest.onScreen(splash) && withText(splash, title) != null
                    && shownUnderWheel(splash, "Download failed.")
                    && views(splash, InvalidateLifecycleButton.class).get(0).isShown()) {
                return splash;
            }
        }
        return null;
    }

    /** Whether the splash screen shows the message on the screen, under its progress wheel's place. */
    private static boolean shownUnderWheel(SplashScreenView splash, String message) {
        TextView text = withText(splash, message);
        // Because && short-circuits, text is used only once onScreen has found the message, and
        // its top must be at or below the wheel's bottom.
        return onScreen(splash, message) && text.getTop() >= views(splash, OperationProgressWheel.class).get(0).getBottom();
    }
}
