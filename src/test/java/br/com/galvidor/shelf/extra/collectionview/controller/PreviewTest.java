package br.com.galvidor.shelf.extra.collectionview.controller;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.view.ArticleView;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.webview.DpsSystemWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: previews from a local content server (phonegapServer) or from a folder (sideload_dir). */
public class PreviewTest extends AppTestBase {

    /**
     * TemporaryFolder gives each test a new empty root and deletes it afterwards, so sideloaded
     * articles from one test never appear in another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void localContentServerArticlesLoadTheirServedPagesAndASwipeShowsTheNext() throws Exception {
        CollectionActivity activity = launch(CollectionActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("phonegapServer", "127.0.0.1:18080/dev"));
        View root = activity.getWindow().getDecorView();
        // Both parts are needed: focus can reach "draft" before its web view has loaded a page
        // that holds the title.
        assertTrue(waitForTime(() -> "draft".equals(focused(activity)) && ReadArticleTest.page(root, "Draft story") != null));
        assertEquals("Draft story", activity.getSupportActionBar().getTitle());
        DpsSystemWebView page = ReadArticleTest.page(root, "Draft story");
        assertEquals("http://127.0.0.1:18080/dev/draft/", shadowOf((WebView) page).getLastLoadedUrl());
        // Robolectric's web view keeps no frame: its container, which lays it out at its own size, fills the screen.
        Rect shown = new Rect();
        assertTrue(((View) page.getParent()).getGlobalVisibleRect(shown) && shown.width() == root.getWidth() && shown.height() > 0);
        assertTrue(server.requests.contains("GET /dev/draft/"));
        // The message argument prints the whole request log on failure; exactly one fetch of the
        // article list means that opening the first article did not reload it.
        assertEquals(server.requests.toString(), 1, Collections.frequency(server.requests, "GET /dev/articles.json"));

        // Marks the page loaded and lets queued work run before swiping, so the gesture reaches an
        // article that is fully shown.
        ReadArticleTest.finishLoading(page);
        settle();
        ReadArticleTest.swipeLeft(activity);
        // Swiping left moves to the next entry of the served list, "notes", whose page holds
        // "Draft notes".
        assertTrue(waitForTime(() -> "notes".equals(focused(activity)) && ReadArticleTest.page(root, "Draft notes") != null));
    }

    @Test
    public void aLocalContentServerWithoutAnArticleListSaysThereIsNoContent() throws Exception {
        // The "wrong" folder gets a list with an empty articles array and "missing" gets no folder
        // at all, so an empty list and an absent list must both lead to the same alert.
        Path content = serveContentCopy();
        Files.createDirectories(content.resolve("wrong"));
        Files.write(content.resolve("wrong/articles.json"), "{\"articles\": []}".getBytes(StandardCharsets.UTF_8));
        // Inside the loop, this variable hides the TemporaryFolder field of the same name.
        for (String folder : new String[] {"wrong", "missing"}) {
            launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("phonegapServer", "127.0.0.1:18080/" + folder));
            assertTrue(folder, waitFor(() -> {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && onScreen(dialog.getWindow().getDecorView(), "No content was found to preview.");
            }));
            // Dismissing the alert means that, on the next pass, only a newly shown alert can pass
            // the isShowing check.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }

    @Test
    public void anIsoDateInTheArticleListIsRead() throws Exception {
        Path list = serveContentCopy().resolve("dev/articles.json");
        // The pattern includes the title's trailing comma, so the published field goes in as a
        // separate member of the same article object.
        replace(list, "\"title\": \"Draft story\",", "\"title\": \"Draft story\", \"published\": \"2016-05-12T18:00:00Z\",");
        try {
            CollectionActivity activity = launch(CollectionActivity.class,
                    new Intent(Intent.ACTION_MAIN).putExtra("phonegapServer", "127.0.0.1:18080/dev"));
            assertTrue(waitForTime(() -> "draft".equals(focused(activity))));
            // The expected value is the inserted instant in epoch milliseconds, so the trailing Z
            // must be read as UTC and not as the device's zone.
            assertEquals(1463076000000L, activity.getFocusCollectionFragment().getCollectionContext().getCollectionElementInFocus()
                    .getContentElement().getPublished().getTime());
        } finally {
            // Runs even when an assertion fails, so the next test starts against a freshly started
            // server.
            server.stop();
            startServer();
        }
    }

    @Test
    public void sideloadedArticleFolderIsShown() throws Exception {
        // A folder that is itself an article is shown as a one-article collection, focused on the
        // folder's name.
        File article = article(folder.getRoot(), "story");
        CollectionActivity activity = launch(CollectionActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("sideload_dir", article.getPath()));
        assertTrue(waitForTime(() -> "story".equals(focused(activity)) && articleShown(activity)));
    }

    @Test
    public void sideloadedFolderOfArticlesShowsThemInOrder() throws Exception {
        // The folders are created in reverse of name order, so focus on "first" shows that the
        // folder's articles are not taken in creation order.
        article(folder.getRoot(), "second");
        article(folder.getRoot(), "first");
        CollectionActivity activity = launch(CollectionActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("sideload_dir", folder.getRoot().getPath()));
        assertTrue(waitForTime(() -> "first".equals(focused(activity))));
        // Both subfolders must count as viewable elements of the sideloaded collection.
        assertEquals(2, activity.getFocusCollectionFragment().getCollectionContext().getScrollPositionManager()
                .getScrollPosition().getViewableElements().size());
    }

    /** An HTML article as the local tools write it: manifest.xml and its page. */
    private static File article(File parent, String name) throws Exception {
        File dir = new File(parent, name);
        dir.mkdirs();
        // The page text is the folder name, so each sideloaded article can be told apart by its
        // content.
        String page = "<html><body><p>" + name + "</p></body></html>";
        Files.write(new File(dir, "index.html").toPath(), page.getBytes(StandardCharsets.UTF_8));
        // The length attribute is page.length(), a count of chars; it equals the UTF-8 byte count
        // only while the name is ASCII.
        Files.write(new File(dir, "manifest.xml").toPath(), ("<manifest version=\"1.7\"><index type=\"text/html\" href=\"index.html\"/>"
                + "<resources><resource href=\"index.html\" type=\"text/html\" length=\"" + page.length() + "\"/></resources></manifest>")
                .getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    private static boolean articleShown(CollectionActivity activity) {
        // True as soon as any ArticleView anywhere in the window is shown.
        return views(activity.getWindow().getDecorView(), ArticleView.class).stream().anyMatch(View::isShown);
    }

    private static String focused(CollectionActivity activity) {
        // Either step may yield null while the collection is still loading, so the method returns
        // null instead of throwing; that lets waitFor poll it straight after launch.
        CollectionContext context = activity.getFocusCollectionFragment().getCollectionContext();
        CollectionElement element = context == null ? null : context.getCollectionElementInFocus();
        return element == null ? null : element.getContentElement().getName();
    }
}
