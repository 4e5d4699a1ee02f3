/*
 * MuPDF-backed PDF library that runs one worker thread for background native work and hands out
 * reference-counted documents cached by file path. The constructor blocks until that thread's
 * message loop is ready, so postToWorkerThread can be used as soon as construction returns. Each
 * document it creates receives the statically injected bitmap pool.
 */
package br.com.galvidor.shelf.extra.pdf;

import android.content.Context;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.image.BitmapPool;

import javax.inject.Inject;

public class MuPdfLibrary extends PdfLibrary
{
    @Inject static BitmapPool _bitmapPool;
    /**
     * Static, so each new library replaces the thread that all instances post to.
     */
    private static MuPdfWorkerThread _workerThread = null;

    public MuPdfLibrary(Context context)
    {
        super(context);

        MuPdfLibrary._initialized = true;

        // create the worker thread
        Object readySignal = new Object();
        _workerThread = new MuPdfWorkerThread(readySignal);
        _workerThread.start();
        synchronized (readySignal)
        {
            try
            {
                // The loop guards against spurious wakeups and against the thread signalling
                // before this wait begins; an interrupt ends the wait without rechecking
                // readiness.
                while (!_workerThread.isReady())
                {
                    readySignal.wait();
                }
            }
            catch (InterruptedException e)
            {
                // ignore and exit
            }
        }
    }

    public synchronized MuPdfDocument newPdfDocument(String filePath)
    {
        if ((filePath == null) || filePath.isEmpty())
        {
            throw new IllegalArgumentException("PDF filePath argument is invalid.");
        }

        // Calls with the same path share one document: two calls for the same file return the same
        // instance with a ref count of 2, and each call must be paired with releasePdfDocument.
        MuPdfDocument pdfDoc = (MuPdfDocument)MuPdfLibrary._pdfDocMap.get(filePath);
        if (pdfDoc == null)
        {
            DpsLog.d(DpsLogCategory.PDF, "PdfLibrary.newPdfDocument %s", filePath);
            pdfDoc = new MuPdfDocument(this, MuPdfLibrary._bitmapPool, filePath);
            MuPdfLibrary._pdfDocMap.put(filePath, pdfDoc);
        }
        // bump the ref count for both new and existing documents
        pdfDoc.AddRef();
        return pdfDoc;
    }

    @Override
    public void postToWorkerThread(Runnable runnableObj)
    {
        _workerThread.post(runnableObj);
    }
}
