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
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.pdf.PdfLibrary;

import static br.com.galvidor.shelf.extra.auth.SignInTest.openSignInFromDrawer;
import static br.com.galvidor.shelf.extra.auth.SignInTest.submit;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 7: the PDF article "report" (a 612 x 792 pt page, for owners of shelf.report). The renderer
 * stand-in cannot draw here (the framework PdfRenderer does not run under Robolectric), so this
 * checks what the app does around it: the page view, its size and the document it hands on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfPagesTest extends AppTestBase {

    @Test
    public void anOwnerOpensTheReportAsAPdfPageFittedToTheWidthFromItsDownloadedFile() throws Exception {
        CollectionActivity activity = launch(CollectionActivity.class, new Intent(Intent.ACTION_MAIN));
        View root = activity.getWindow().getDecorView();
        submit(openSignInFromDrawer(activity), "reader@shelf.test", "reader-pass");
        settle();
        assertTrue(waitFor(() -> cardOf(root, "Annual Report") != null));
        cardOf(root, "Annual Report").performClick();
        assertTrue(waitFor(() -> pdfPage(root) != null));

        PdfAssetView page = pdfPage(root);
        assertEquals(320, page.getWidth());
        assertEquals(Math.round(792 * 320 / 612f), page.getHeight());

        // The renderer went through the PDF manager's library with the downloaded page.pdf.
        assertTrue(waitFor(() -> openedDocument() != null));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/content/edge/publication/shelf/article/report/page.pdf")),
                Files.readAllBytes(new File(openedDocument()).toPath()));
        assertTrue(server.requests.contains("GET /edge/publication/shelf/article/report;version=1/page.pdf"));
    }

    private static PdfAssetView pdfPage(View root) {
        for (PdfAssetView view : views(root, PdfAssetView.class)) {
            if (view.isShown() && view.getGlobalVisibleRect(new Rect())) {
                return view;
            }
        }
        return null;
    }

    /** The file of the document the PDF library was asked to open, or null. */
    private static String openedDocument() throws Exception {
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
