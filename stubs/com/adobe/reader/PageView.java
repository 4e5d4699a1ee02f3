// Stand-in for the PDF reader SDK's page view: a plain stand-in of a renderer that draws pages of one document on the viewer's worker thread.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

import br.com.galvidor.shelf.extra.pdf.PdfPageBitmapRequest;
import br.com.galvidor.shelf.extra.pdf.TetraPdfDocument;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Draws the requested page part and reports it through the document's onPageBitmapReady with
 * status 0, 1 on failure or 7 when out of memory. A cancelled request reports nothing.
 */
public class PageView {

    private final TetraPdfDocument _document;
    private final ARDocViewManager _docViewManager;
    private final AtomicInteger _requestGeneration = new AtomicInteger();

    public PageView(TetraPdfDocument document) {
        _document = document;
        _docViewManager = new ARDocViewManager(document.getFilePath());
    }

    public void openDocument(final PdfPageBitmapRequest request) {
        final int generation = _requestGeneration.get();
        _document.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                // Only one file stays open at a time.
                _document.trimCache(_docViewManager);
                try {
                    _docViewManager.open();
                } catch (Exception e) {
                    report(generation, 1, request.pageNum, null, null);
                    return;
                }
                _document.onOpened();
                render(generation, request);
            }
        });
    }

    public void getPageBitmap(final PdfPageBitmapRequest request) {
        final int generation = _requestGeneration.get();
        _document.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                render(generation, request);
            }
        });
    }

    public void cancelGetPageBitmap() {
        _requestGeneration.incrementAndGet();
    }

    public void closeDocument() {
        _requestGeneration.incrementAndGet();
        _document.postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                _docViewManager.close();
            }
        });
    }

    private void render(int generation, PdfPageBitmapRequest request) {
        if (generation != _requestGeneration.get()) {
            return;
        }
        try {
            int pageW = (int) Math.round(request.declaredSize.width * request.zoomLevel);
            int pageH = (int) Math.round(request.declaredSize.height * request.zoomLevel);
            Bitmap bitmap = ARApp.getBitmapPool().getBitmap(request.srcRect.width(), request.srcRect.height());
            Rect cropBox = _docViewManager.drawPage(bitmap, request.pageNum, pageW, pageH, request.srcRect, request.isOverlay);
            report(generation, 0, request.pageNum, bitmap, cropBox);
        } catch (OutOfMemoryError e) {
            report(generation, 7, request.pageNum, null, null);
        } catch (Exception e) {
            report(generation, 1, request.pageNum, null, null);
        }
    }

    private void report(int generation, int status, int pageNum, Bitmap bitmap, Rect cropBox) {
        if (generation == _requestGeneration.get()) {
            _document.onPageBitmapReady(status, pageNum, bitmap, cropBox);
        }
    }
}
