// Stand-in for the MuPDF renderer's page link: a plain stand-in of a renderer.
package com.adobe.mupdf;

import android.graphics.RectF;

public class LinkInfo {

    /** Link area in page coordinates. */
    public final RectF rect;
    /** Link area at the current zoom, set by the view. */
    public RectF scaledRect;

    public LinkInfo(float left, float top, float right, float bottom) {
        rect = new RectF(left, top, right, bottom);
    }
}
