/*
 * Shared state and reference bookkeeping for PDF libraries: the application context, a map of open
 * documents keyed by file path, and the document most recently rendered. All of it is static, so
 * every instance works on the same map. The library holds its own reference on the current
 * document, which keeps the last rendered file open after its callers release it.
 */
package br.com.galvidor.shelf.extra.pdf;

import android.content.Context;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

import java.util.concurrent.ConcurrentHashMap;

public abstract class PdfLibrary
{
    protected static boolean _initialized = false;

    protected static Context _appContext = null;

    protected static PdfDocument _currentPdf = null;

    protected static ConcurrentHashMap<String, PdfDocument> _pdfDocMap = null;

    public PdfLibrary(Context context)
    {
        if (context == null)
        {
            throw new NullPointerException("context was null");
        }

        PdfLibrary._appContext = context;
        // Each constructor replaces the map, losing track of any documents opened through an
        // earlier library.
        PdfLibrary._pdfDocMap = new ConcurrentHashMap<String, PdfDocument>();
    }

    public synchronized void releasePdfDocument(PdfDocument pdfDoc)
    {
        // Nothing happens before a subclass marks the library initialized, or for a null document.
        if (_initialized && (pdfDoc != null))
        {
            // The document is closed and removed from the map only on the last release; a document
            // at count 2 drops to 1 and stays cached.
            if (pdfDoc.Release() == 0)
            {
                DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.releasePdfDocument: %s", pdfDoc.getFilePath());
                pdfDoc.close();
                _pdfDocMap.remove(pdfDoc.getFilePath());
            }
        }
    }

    public synchronized void onGetPageBitmap(PdfDocument pdfDoc)
    {
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.onGetPageBitmap: %s", pdfDoc.getFilePath());

        // Trace: a document fetched once has count 1, and its first render makes it current at
        // count 2, so the caller's later release leaves it open. Rendering another document drops
        // this extra reference. When a caller still holding its reference renders the current
        // document again, the release and AddRef cancel out.
        releasePdfDocument(PdfLibrary._currentPdf);
        PdfLibrary._currentPdf = pdfDoc;
        PdfLibrary._currentPdf.AddRef();
    }

    public synchronized void logResourceInformation()
    {
        DpsLog.d(DpsLogCategory.PDF, "PdfLibrary: %d pdf documents are currently open.", _pdfDocMap.size());
        for (String thisKey : _pdfDocMap.keySet())
        {
            DpsLog.v(DpsLogCategory.PDF, "PdfLibrary: pdf document is open: %s", thisKey);
        }
    }

    public PdfDocument getCurrentPdf()
    {
        return PdfLibrary._currentPdf;
    }

    public abstract PdfDocument newPdfDocument(String filePath);

    public abstract void postToWorkerThread(Runnable r);
}
