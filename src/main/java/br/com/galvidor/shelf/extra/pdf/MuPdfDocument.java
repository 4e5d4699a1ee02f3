/*
 * Opens a PDF through the MuPDF core and renders rectangular regions of its pages into bitmaps
 * taken from a shared pool. The page count and every page's links are read once at construction,
 * so getPageLinks serves cached arrays. Rendering is synchronous and guarded by the inherited
 * render-pending flag, allowing one render at a time per document. Each render also tells the
 * library that this document is current. Closing marks the document closed at once and posts
 * destruction of the native core to the library's worker thread.
 */
package br.com.galvidor.shelf.extra.pdf;

import android.graphics.Bitmap;

import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.image.BitmapPool;
import br.com.galvidor.shelf.extra.image.RefCountedBitmap;

import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.MuPDFCore;

public class MuPdfDocument extends PdfDocument
{
    private MuPDFCore _muPdfCore = null;
    private int _numPages = 0;
    private LinkInfo[][] _linkInfos = null;
    private final BitmapPool _bitmapPool;

    public MuPdfDocument(MuPdfLibrary pdfLib, BitmapPool bitmapPool, String filePath)
    {
        super(pdfLib, filePath);
        _bitmapPool = bitmapPool;

        // Any failure while opening or reading links leaves _opened false, which makes
        // getPageBitmapSync return null. A file that opens but has zero pages is logged as invalid
        // yet still counts as opened.
        try
        {
            _muPdfCore = new MuPDFCore(null, filePath);
            _numPages = _muPdfCore.countPages();
            _linkInfos = new LinkInfo[_numPages][];
            for (int i = 0; i < _numPages; ++i)
            {
                _linkInfos[i] = _muPdfCore.getPageLinks(i);
            }
            _opened = true;
        }
        catch (Exception e)
        {
            _opened = false;
        }

        if (!(_opened) || (_numPages == 0))
        {
            DpsLog.e(DpsLogCategory.PDF, "Invalid PDF file: " + filePath);
        }
    }

    @Override
    public synchronized void close()
    {
        super.close();

        // The native core is released on the worker thread, after any tasks already posted there.
        _pdfLibrary.postToWorkerThread(new Runnable()
        {
            @Override
            public void run()
            {
                closeInternal();
            }
        });
    }

    public void getPageBitmapAsync(PdfPageBitmapRequest request)
    {
        // not supported
    }

    public RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request)
    {
        if (!_opened)
        {
            return null;
        }

        RefCountedBitmap refBitmap = null;
        // compareAndSet lets exactly one caller move the flag from false to true; a second
        // concurrent call throws instead of blocking. The finally block below resets the flag
        // whatever the render outcome.
        if (!_renderPending.compareAndSet(false, true))
        {
            // this is unacceptable - caller should wait for prior getPageBitmap and/or cancel it.
            throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
        }

        // Marks this document as the library's current one, which takes an extra reference on it.
        _pdfLibrary.onGetPageBitmap(this);

        Dimension reqBitmapSize = new Dimension(request.srcRect.width(), request.srcRect.height());

        try
        {
            // The bitmap matches the source rectangle, not the whole page; a null from the pool
            // skips drawing and returns null.
            refBitmap = _bitmapPool.getBitmap(reqBitmapSize, Bitmap.Config.ARGB_8888, false);
            if (refBitmap != null)
            {
                // Full page size at this zoom: a 600x800 declared page at zoom 1.5 becomes
                // 900x1200, and srcRect picks the tile within that scaled page.
                int pageW = (int)Math.round(request.declaredSize.width * request.zoomLevel);
                int pageH = (int)Math.round(request.declaredSize.height * request.zoomLevel);
                _muPdfCore.drawPage(refBitmap.getBitmap(),
                        request.pageNum, pageW, pageH,
                        request.srcRect.left, 
                        request.srcRect.top,
                        request.srcRect.width(), 
                        request.srcRect.height(),
                        request.isOverlay);

                // Thread.interrupted also clears the interrupt flag; an interrupted render gives
                // its bitmap back and returns null.
                if (Thread.interrupted())
                {
                    refBitmap.release();
                    refBitmap = null;
                }
            }
        }
        catch (OutOfMemoryError oome)
        {
            throw oome;
        }
        finally
        {
            _renderPending.set(false);
        }

        return refBitmap;
    }

    @Override
    public void cancelGetPageBitmap()
    {
        // Only clears the flag so the next render can start; a render already inside drawPage is
        // not stopped here.
        _renderPending.set(false);
    }

    @Override
    public LinkInfo[] getPageLinks(int pageNum)
    {
        // pageNum must lie between zero and the page count minus one, and the links come from the
        // arrays cached at construction.
        return _linkInfos[pageNum];
    }
    
    private void closeInternal()
    {
        if (_muPdfCore != null)
        {
            _muPdfCore.onDestroy();
            _muPdfCore = null;
        }
    }
}
