/*
 * Asset subtype for raster images that adds nothing to the base fields.
 */
package br.com.galvidor.shelf.extra.articlemodel;

import android.net.Uri;

public class RasterAsset extends Asset
{
    public RasterAsset(Uri uri, String source, Dimension size)
    {
        super(uri, source, size);
    }
}
