// Stand-in for the MuPDF renderer's link to a page of the same file: a plain stand-in of a renderer.
package com.adobe.mupdf;

public class LinkInfoInternal extends LinkInfo {

    public final int pageNumber;

    public LinkInfoInternal(float left, float top, float right, float bottom, int pageNumber) {
        super(left, top, right, bottom);
        this.pageNumber = pageNumber;
    }
}
