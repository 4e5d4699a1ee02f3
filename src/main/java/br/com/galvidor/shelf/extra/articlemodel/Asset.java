package br.com.galvidor.shelf.extra.articlemodel;

import android.net.Uri;

/**
 * Abstract type representing externally hosted resources referenced by
 * elements
 */
public abstract class Asset
{
    /* public */
    public Uri uri;
    public String source;
    public Dimension size;

    /**
     * A null URI is rejected only when assertions are enabled; otherwise it is stored as given.
     */
    public Asset(Uri anUri, String aSource, Dimension aSize)
    {
        assert anUri != null;

        uri = anUri;
        source = aSource;
        size = aSize;
    }
}
