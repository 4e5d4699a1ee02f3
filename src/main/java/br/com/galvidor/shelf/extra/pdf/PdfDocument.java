/*
 * Base for a PDF document shared by reference count and watched by listener sinks. Callers pair
 * AddRef with Release, and the library closes the document once the count reaches zero. The
 * render-pending flag is shared with subclasses to allow one page render at a time.
 * onPageBitmapReady clears that flag and forwards the finished bitmap to every attached sink.
 */
package br.com.galvidor.shelf.extra.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import br.com.galvidor.shelf.extra.image.RefCountedBitmap;

import com.adobe.mupdf.LinkInfo;
import com.adobe.reader.IPdfDocumentAdviseSink;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PdfDocument
{
    protected int _refCount = 0;
    protected List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<IPdfDocumentAdviseSink>();
    protected AtomicBoolean _renderPending = new AtomicBoolean(false);
    protected volatile boolean _opened = false;

    protected LinkInfo[] _linkInfo = null;

    protected final PdfLibrary _pdfLibrary;
    protected final String _filePath;

    public PdfDocument(PdfLibrary pdfLibrary, String filePath)
    {
        _pdfLibrary = pdfLibrary;
        _filePath = filePath;
    }

    public synchronized void AddRef()
    {
        ++_refCount;
    }

    public synchronized int Release()
    {
        // Releasing more times than references were added throws rather than driving the count
        // negative.
        if (_refCount <= 0)
        {
            throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
        }

        --_refCount;

        return _refCount;
    }

    public synchronized void attachSink(IPdfDocumentAdviseSink sink)
    {
        if (sink != null)
        {
            // Null and duplicate sinks are ignored, so each sink is notified at most once per
            // bitmap.
            if (!_sinkList.contains(sink))
            {
                _sinkList.add(sink);
            }
        }
    }

    public synchronized void detachSink(IPdfDocumentAdviseSink sink)
    {
        if (sink != null)
        {
            if (_sinkList.contains(sink))
            {
                _sinkList.remove(sink);
            }
        }
    }

    /**
     * The base reports success unconditionally; the concrete document sets _opened itself.
     */
    public boolean open()
    {
        return true;
    }

    public boolean isOpened()
    {
        return _opened;
    }

    public synchronized void close()
    {
        // Clearing the flag lets a later render start, and _opened is volatile so readers on other
        // threads see the close.
        _renderPending.set(false);
        _opened = false;
    }

    public String getFilePath()
    {
        return _filePath;
    }

    public abstract void getPageBitmapAsync(PdfPageBitmapRequest request);

    public abstract RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request);

    public abstract void cancelGetPageBitmap();
    
    public abstract LinkInfo[] getPageLinks(int pageNum);

    public void onPageBitmapReady(int reqId, int pageIndex, Bitmap bmpPage, Rect rectPage)
    {
        _renderPending.set(false);

        // notify the sinks of getPageBitmap completion...

        List<IPdfDocumentAdviseSink> sinkListCopy = null;
        // The copy is taken under the lock, so sinks can attach or detach, even from inside their
        // callback, while the copy is iterated without the lock.
        synchronized (this)
        {
            // make a copy of the sink list to iterate over.
            sinkListCopy = new ArrayList<>(_sinkList);
        }

        // do the iteration without holding the lock
        for (IPdfDocumentAdviseSink sink : sinkListCopy)
        {
            sink.onPageBitmapReady(reqId, pageIndex, bmpPage, rectPage);
        }
    }
}
