/*
 * PDF page asset recording a page index and optional hyperlinks, which stay null by default.
 */
package br.com.galvidor.shelf.extra.articlemodel;

import android.net.Uri;

import br.com.galvidor.shelf.extra.utils.PdfUtils;

import com.adobe.mupdf.LinkInfo;

public class PdfAsset extends Asset
{
    public int pageIndex = 0;
    public LinkInfo[] hyperLinks = null;

    public PdfAsset(Uri uri, String source, int pageIndex, Dimension size)
    {
        // Passes the source through PdfUtils.getSourceWithoutPageIndex before storing it, and
        // keeps the page index from its own argument.
        super(uri, PdfUtils.getSourceWithoutPageIndex(source), size);
        this.pageIndex = pageIndex;
    }
}
