/*
 * Produces a bitmap for a raster asset by decoding the file at the asset's URI path through the
 * injected BitmapFactory. The scheduler argument is only handed on to the AbstractRenderer
 * constructor.
 */
package br.com.galvidor.shelf.extra.content;

import android.net.Uri;

import br.com.galvidor.shelf.extra.articlemodel.RasterAsset;
import br.com.galvidor.shelf.extra.image.BitmapFactory;
import br.com.galvidor.shelf.extra.image.RefCountedBitmap;
import br.com.galvidor.shelf.extra.utils.concurrent.PrioritizedTaskScheduler;

import com.google.common.util.concurrent.ListenableFutureTask;

/**
 *  A renderer that renders a raster asset as a bitmap.
 */
public class RasterAssetRenderer extends AbstractRenderer
{
    private final RasterAsset _asset;
    private final BitmapFactory _bitmapFactory;

    public RasterAssetRenderer (final RasterAsset asset,
            final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> renderBeginTaskScheduler,
            final BitmapFactory bitmapFactory)
    {
        super(renderBeginTaskScheduler);

        _asset = asset;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap render ()
    {
        // simply decode the raster asset and return the decoded bitmap
        Uri uri = _asset.uri;
        // Only the URI's path is passed on, so the scheme and authority are ignored and the path
        // must name a readable local file.
        RefCountedBitmap bitmap = _bitmapFactory.decodeFile(uri.getPath());
        return bitmap;
    }

    @Override
    public String toString ()
    {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
