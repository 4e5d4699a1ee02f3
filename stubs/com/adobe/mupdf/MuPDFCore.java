// Stand-in for the MuPDF renderer's core: a plain stand-in of a renderer, built on the framework's PdfRenderer.
package com.adobe.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/** Opens a PDF file and draws parts of its pages; it reads no links. */
public class MuPDFCore {

    private final PdfRenderer _renderer;

    public MuPDFCore(Context context, String filename) throws IOException {
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(filename), ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            _renderer = new PdfRenderer(fd);
        } catch (IOException | RuntimeException | LinkageError e) {
            fd.close();
            // A LinkageError means the framework renderer has no native part here (e.g. on a JVM host).
            throw new IOException("Cannot open PDF file " + filename, e);
        }
    }

    public synchronized int countPages() {
        return _renderer.getPageCount();
    }

    /** Links are not read from the file, so every page has none. */
    public LinkInfo[] getPageLinks(int page) {
        return new LinkInfo[0];
    }

    /**
     * Draws the patch (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH into the
     * top left of bm; an overlay keeps a transparent background, a page gets a white one.
     */
    public synchronized void drawPage(Bitmap bm, int page, int pageW, int pageH,
                                      int patchX, int patchY, int patchW, int patchH, boolean isOverlay) {
        bm.eraseColor(isOverlay ? Color.TRANSPARENT : Color.WHITE);
        PdfRenderer.Page pdfPage = _renderer.openPage(page);
        try {
            Matrix matrix = new Matrix();
            matrix.setScale((float) pageW / pdfPage.getWidth(), (float) pageH / pdfPage.getHeight());
            matrix.postTranslate(-patchX, -patchY);
            pdfPage.render(bm, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        } finally {
            pdfPage.close();
        }
    }

    public synchronized void onDestroy() {
        _renderer.close();
    }
}
