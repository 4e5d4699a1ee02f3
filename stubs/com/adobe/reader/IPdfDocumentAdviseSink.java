// Stand-in for the PDF reader SDK's page result callback: a plain stand-in of a renderer.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

public interface IPdfDocumentAdviseSink {

    /** status 0 is success; cropBox is the page size in page units. */
    void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox);
}
