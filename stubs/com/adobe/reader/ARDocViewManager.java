// Stand-in for the PDF reader SDK's document view manager: a plain stand-in of a renderer, built on the framework's PdfRenderer.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Holds the open renderer of one PDF file. Used on the viewer's worker thread only. */
public class ARDocViewManager {

    private static final Set<ARDocViewManager> _openManagers = Collections.synchronizedSet(new HashSet<ARDocViewManager>());

    private final String _filePath;
    private PdfRenderer _renderer;

    public ARDocViewManager(String filePath) {
        _filePath = filePath;
    }

    public void open() throws IOException {
        if (_renderer == null) {
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(_filePath), ParcelFileDescriptor.MODE_READ_ONLY);
            try {
                _renderer = new PdfRenderer(fd);
            } catch (IOException | RuntimeException | LinkageError e) {
                fd.close();
                // A LinkageError means the framework renderer has no native part here (e.g. on a JVM host).
                throw new IOException("Cannot open PDF file " + _filePath, e);
            }
            _openManagers.add(this);
        }
    }

    public void close() {
        if (_renderer != null) {
            _renderer.close();
            _renderer = null;
        }
        _openManagers.remove(this);
    }

    /**
     * Draws the srcRect part of the page scaled to pageW x pageH into bitmap and returns the page
     * size in page units.
     */
    public Rect drawPage(Bitmap bitmap, int pageNum, int pageW, int pageH, Rect srcRect, boolean isOverlay) throws IOException {
        open();
        bitmap.eraseColor(isOverlay ? Color.TRANSPARENT : Color.WHITE);
        PdfRenderer.Page page = _renderer.openPage(pageNum);
        try {
            Matrix matrix = new Matrix();
            matrix.setScale((float) pageW / page.getWidth(), (float) pageH / page.getHeight());
            matrix.postTranslate(-srcRect.left, -srcRect.top);
            page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return new Rect(0, 0, page.getWidth(), page.getHeight());
        } finally {
            page.close();
        }
    }

    static void closeAllExcept(ARDocViewManager excluded) {
        ARDocViewManager[] managers;
        synchronized (_openManagers) {
            managers = _openManagers.toArray(new ARDocViewManager[0]);
        }
        for (ARDocViewManager manager : managers) {
            if (manager != excluded) {
                manager.close();
            }
        }
    }
}
