package br.com.galvidor.shelf.extra.content;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import br.com.galvidor.shelf.extra.AppTestBase;
import br.com.galvidor.shelf.extra.InAppBrowserActivity;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.pdf.PdfLibrary;

import static br.com.galvidor.shelf.extra.auth.SignInTest.openSignInFromDrawer;
import static br.com.galvidor.shelf.extra.auth.SignInTest.submit;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 7: the PDF article "report" (a 612 x 792 pt page, for owners of shelf.report), and "guide",
 * whose two pages' PDF links are read by the renderer stand-in from the file: the page views, their
 * size, the document the app hands on, and where a tap on a link goes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfPagesTest extends AppTestBase {

    @Test
    public void anOwnerOpensTheReportAsAPdfPageFittedToTheWidthFromItsDownloadedFile() throws Exception {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View root = activity.getWindow().getDecorView();
        submit(openSignInFromDrawer(activity), "reader@shelf.test", "reader-pass");
        settle();

        // shown once its splash screen is gone
        PdfAssetView page = showArticle(root, "Annual Report", PdfAssetView.class);
        assertTrue(page.getGlobalVisibleRect(new Rect()));
        assertEquals(320, page.getWidth());
        // 792 * 320 / 612 = 414.1, so the page is 414 px high at 320 px wide.
        assertEquals(Math.round(792 * 320 / 612f), page.getHeight());

        // The renderer went through the PDF manager's library with the downloaded page.pdf.
        assertTrue(waitFor(() -> openedDocument() != null));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/content/edge/publication/shelf/article/report/page.pdf")),
                Files.readAllBytes(new File(openedDocument()).toPath()));
        // The page.pdf was fetched from the server, not taken from somewhere else.
        assertTrue(server.requests.contains("GET /edge/publication/shelf/article/report;version=1/page.pdf"));
    }

    @Test
    public void theGuidesLinksShowItsSecondPageOrOpenTheirUrlAndOneToAMissingPageDoesNothing() {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View root = activity.getWindow().getDecorView();
        PdfAssetView first = showArticle(root, "Field Guide", PdfAssetView.class);
        // the article's page layout holds each page's layers
        PdfAssetView second = views((View) first.getParent().getParent(), PdfAssetView.class).get(1);
        assertTrue(wholeOnScreen(first));

        // the links' /Rect in pages.pdf, in points from the page's bottom left
        tapLink(activity, first, 66, 480, 300, 512);
        settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(wholeOnScreen(first));

        // This link opens its URL in the in-app browser.
        tapLink(activity, first, 66, 540, 300, 572);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/legal/terms.html", browser.getStringExtra("url"));

        // This link moves to the second page.
        tapLink(activity, first, 66, 600, 300, 632);
        assertTrue(waitForTime(() -> wholeOnScreen(second)));
        assertFalse(wholeOnScreen(first));
    }

    /** A tap on the middle of a link rectangle of a 612 x 792 pt page. */
    private static void tapLink(CollectionActivity activity, PdfAssetView page, float left, float bottom, float right, float top) {
        int[] at = new int[2];
        page.getLocationOnScreen(at);
        float scale = page.getWidth() / 612f;
        // PDF y runs up from the page's bottom and screen y runs down from the top, hence 792
        // minus the middle. For 66, 480, 300, 512 at 320 px: x = 183 * 0.523 ≈ 95.7 and y = 296 *
        // 0.523 ≈ 154.8 px into the page.
        tap(activity, at[0] + (left + right) / 2 * scale, at[1] + (792 - (bottom + top) / 2) * scale);
    }

    private static boolean wholeOnScreen(View view) {
        Rect shown = new Rect();
        // The visible rect is clipped, so an equal size means no part of the view is cut off.
        return view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight() && shown.width() == view.getWidth();
    }

    /** The file of the document the PDF library was asked to open, or null. */
    private static String openedDocument() throws Exception {
        // A private static map keyed by document path. It is null or empty until a document has
        // been opened.
        Field documents = PdfLibrary.class.getDeclaredField("_pdfDocMap");
        documents.setAccessible(true);
        Map<?, ?> map = (Map<?, ?>) documents.get(null);
        if (map != null) {
            for (Object path : map.keySet()) {
                if (path.toString().endsWith("page.pdf")) {
                    return path.toString();
                }
            }
        }
        return null;
    }
}
