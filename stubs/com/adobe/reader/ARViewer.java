// Stand-in for the PDF reader SDK's viewer: a plain stand-in of a renderer.
package com.adobe.reader;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

/** Runs every renderer call on one worker thread. */
public class ARViewer {

    private final Handler _workerHandler;

    public ARViewer(Context context, Object pdfLibrary) {
        HandlerThread workerThread = new HandlerThread("ARViewerWorker");
        workerThread.start();
        _workerHandler = new Handler(workerThread.getLooper());
    }

    public void postToWorkerThread(Runnable runnable) {
        _workerHandler.post(runnable);
    }

    /** Closes the open files of every document but the one given; they reopen when drawn again. */
    public void trimCache(final ARDocViewManager docViewManagerExcluded) {
        postToWorkerThread(new Runnable() {
            @Override
            public void run() {
                ARDocViewManager.closeAllExcept(docViewManagerExcluded);
            }
        });
    }
}
