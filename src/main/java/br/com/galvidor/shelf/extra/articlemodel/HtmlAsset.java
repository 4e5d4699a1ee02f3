/*
 * Asset subtype for HTML content that adds nothing to the base fields.
 */
package br.com.galvidor.shelf.extra.articlemodel;

import android.net.Uri;

public class HtmlAsset extends Asset
{
    public HtmlAsset(Uri uri, String source, Dimension size)
    {
        super(uri, source, size);
    }
}
