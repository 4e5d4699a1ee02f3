package br.com.galvidor.shelf.extra.content;

import android.graphics.Rect;

import br.com.galvidor.shelf.extra.articlemodel.Asset;
import br.com.galvidor.shelf.extra.articlemodel.PdfAsset;
import br.com.galvidor.shelf.extra.articlemodel.RasterAsset;
import br.com.galvidor.shelf.extra.image.BitmapFactory;
import br.com.galvidor.shelf.extra.pdf.PdfLibrary;
import br.com.galvidor.shelf.extra.pdf.PdfManager;
import br.com.galvidor.shelf.extra.utils.FileUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.PrioritizedTaskScheduler;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import com.google.common.util.concurrent.ListenableFutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory that creates a {@link AbstractRenderer} of the appropriate type.
 *
 */
@Singleton
public class RendererFactory
{
    @Inject PdfManager _pdfManager;
    @Inject BitmapFactory _bitmapFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject FileUtils _fileUtils;

    private final BackgroundExecutor _executor;

    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _pdfScheduler;
    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _rasterScheduler;

    /**
     * The class is a singleton, so every renderer it creates shares these two schedulers.
     */
    @Inject
    public RendererFactory (BackgroundExecutor executor)
    {
        _executor = executor;

        // PDF and raster work each get a scheduler over the same executor, so the two asset types
        // are queued apart.
        _pdfScheduler = new PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>>(_executor, 1);
        _rasterScheduler = new PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>>(_executor, 1);
    }

    /**
     * Returns a {@link AbstractRenderer} that is appropriate for
     * rendering the given asset.
     *
     * @param asset - The asset to render.
     * @return An {@link AbstractRenderer} that is able to render the given asset.
     * @throws IllegalArgumentException if the given asset type is not supported.
     */
    public AbstractRenderer rendererForAsset (final Asset asset)
    {
        final AbstractRenderer renderer;
        if (asset instanceof PdfAsset) {
            // Not scalable and no sub-page region, so the whole page is rendered.
            renderer = new PdfAssetRenderer((PdfAsset)asset, _pdfScheduler, _pdfManager, false, null, _threadUtils, _bitmapFactory, _fileUtils);
            // The declared size is set only for PDF renderers; raster renderers never receive it.
            renderer.setContentDeclaredSize(asset.size);
        } else if (asset instanceof RasterAsset) {
            renderer = new RasterAssetRenderer((RasterAsset)asset, _rasterScheduler, _bitmapFactory);
        } else {
            // A null asset fails both type checks and then throws NullPointerException here, not
            // IllegalArgumentException.
            throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
        }

        return renderer;
    }

    /**
     * Returns a {@link AbstractRenderer} that is appropriate for
     * rendering the given PDF asset.
     *
     * @param asset - The asset to render.
     * @param isScalableSinglePage - Whether the asset is rendered as scalable.
     * @param subPageRegion - The region of the page to render.
     * @return An {@link AbstractRenderer} that is able to render a PDF asset.
     */
    public AbstractRenderer rendererForPdfAsset (final PdfAsset asset, boolean isScalableSinglePage, Rect subPageRegion)
    {
        // Shares _pdfScheduler with rendererForAsset, so full-page and sub-page PDF renders go
        // through one queue.
        AbstractRenderer renderer = new PdfAssetRenderer(asset, _pdfScheduler, _pdfManager,
                isScalableSinglePage, subPageRegion, _threadUtils, _bitmapFactory, _fileUtils);
        renderer.setContentDeclaredSize(asset.size);

        return renderer;
    }

    /**
     * Log the status and resource information for the PDF library.
     */
    public void logResourceInformation ()
    {
        PdfLibrary pdfLibrary = _pdfManager.getPdfLibrary();
        pdfLibrary.logResourceInformation();
    }
}
