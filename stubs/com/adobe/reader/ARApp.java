// Stand-in for the PDF reader SDK's application object: a plain stand-in of a renderer.
package com.adobe.reader;

import android.content.Context;
import android.graphics.Bitmap;

import javax.inject.Inject;

/** Keeps the application context and hands out the page bitmaps that PageView draws into. */
public class ARApp {

    // Filled by the application graph (ApplicationModule lists this class under staticInjections)
    // and by init.
    @Inject static Context _context;

    private static final BitmapPool _bitmapPool = new BitmapPool();

    public static void init(Context context) {
        _context = context;
    }

    public static BitmapPool getBitmapPool() {
        return _bitmapPool;
    }

    public static class BitmapPool {

        /** Each page result gets its own bitmap, because the receiver copies it on another thread. */
        public Bitmap getBitmap(int width, int height) {
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        /** No bitmaps are kept between pages, so a new document has nothing to free. */
        public void onNewPDFDocument() {
        }
    }
}
