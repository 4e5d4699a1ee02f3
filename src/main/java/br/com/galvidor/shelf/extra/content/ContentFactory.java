/*
 * Builds the layered tile views that show an article's content, choosing the layout by the runtime
 * type of the tile's content. Raster tiles get an optional thumbnail layer under the full image.
 * PDF tiles get up to three layers: a blurry preview, the full page and a scrolling viewport. Each
 * layer is an AssetView wrapped in a CrossfadeView. Renderers come from the injected
 * RendererFactory and every view shares the injected SignalFactory, so these fields must be filled
 * by injection before any method runs. HTML content gets a separate HtmlAssetView.
 */
package br.com.galvidor.shelf.extra.content;

import android.graphics.Rect;
import android.net.Uri;

import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.articlemodel.PdfAsset;
import br.com.galvidor.shelf.extra.articlemodel.RasterAsset;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.Tile;
import br.com.galvidor.shelf.extra.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentFactory {

    @Inject RendererFactory _rendererFactory;
    @Inject SignalFactory _signalFactory;

    @Inject public ContentFactory() {
    }

    /**
     * Passes page 0 and a null viewport, so for PDF tiles the blurry preview can only come from
     * the browse thumbnail.
     */
    public CrossfadeView contentForTile(CollectionContext collectionContext, Article article, Tile tile, float anchorScale) {
        return contentForTile(collectionContext, article, tile, 0, null, anchorScale);
    }

    /**
     * Returns null when the tile is null or its content is neither a RasterAsset nor a PdfAsset,
     * so callers must handle a missing view.
     */
    public CrossfadeView contentForTile(CollectionContext collectionContext, Article article, Tile tile, int pageNum, Rect sPdfViewport, float anchorScale) {
        if (tile != null) {
            RasterAsset background = null;

            // Only a raster thumbnail can serve as the background; any other thumbnail type leaves
            // it null.
            if (tile.browseThumbnail instanceof RasterAsset) {
                background = (RasterAsset) tile.browseThumbnail;
            }

            if (tile.content instanceof RasterAsset) {
                return contentForRasterAsset(collectionContext, (RasterAsset) tile.content, background, anchorScale);
            }
            if (tile.content instanceof PdfAsset) {
                return contentForPdfAsset(collectionContext, article, tile, background, sPdfViewport, anchorScale);
            }
        }

        return null;
    }

    private CrossfadeView contentForRasterAsset(CollectionContext collectionContext, RasterAsset source,
                                                RasterAsset placeholder, float anchorScale) {
        // Without a placeholder the background layer is null and the CrossfadeView gets only the
        // foreground image.
        AssetView background = (placeholder == null) ? null
                : new AssetView(collectionContext,
                                placeholder,
                                _rendererFactory.rendererForAsset(placeholder),
                                LoadPriority.ContentType.TILE_BACKGROUND,
                                anchorScale,
                                1f,
                                _signalFactory);
        AssetView foreground = new AssetView(collectionContext,
                                             source,
                                             _rendererFactory.rendererForAsset(source),
                                             LoadPriority.ContentType.TILE_FOREGROUND,
                                             anchorScale,
                                             1f,
                                             _signalFactory);
        // No third layer is passed, since raster tiles have no scrolling viewport.
        CrossfadeView view = new CrossfadeView(collectionContext.getActivity(),
                                               LoadPriority.ContentType.TILE_BACKGROUND,
                                               background, foreground, null,
                                               _signalFactory, -1);
        return view;
    }

    private CrossfadeView contentForPdfAsset(CollectionContext collectionContext, Article article, Tile tile, RasterAsset backgroundSource, Rect sPdfViewport, float anchorScale) {
        PdfAsset source = (PdfAsset)tile.content;
        DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Generating pdf tile view: %s -- %s -- %s", source.uri, (backgroundSource == null) ? null : backgroundSource.uri, sPdfViewport);

        // Ratio by which the pdf content is scaled for this tile
        float tileToPageRatio;

        // Calculate the ratio of the pdf page size to the tile size
        Dimension pageDimensions = article.getDimensions();

        if(article.isFitToScreen()) {
            // The float cast avoids integer division; for example, bounds 512 wide over a tile
            // dimension width of 1024 gives 0.5.
            tileToPageRatio = ((float)tile.bounds.width() / tile.dimensions.width);
        } else {
            // Non-fit articles scale by page width instead; a 768-wide page over a 1024-wide tile
            // gives 0.75.
            tileToPageRatio = ((float)pageDimensions.width / tile.dimensions.width);
        }
           

        // A zero ratio, such as from a zero-width bounds or page, is replaced by 1 so the layers
        // are not scaled to nothing.
        if (tileToPageRatio == 0) {
            tileToPageRatio = 1.0f;
            DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "Scaling factor adjuster was calculated to be 0 for %s", source.uri);
        }

        AssetView blurryPreview;

        // A given viewport takes precedence over the thumbnail. The preview is then rendered from
        // the PDF itself at one eighth of the ratio, so a ratio of 0.5 gives 0.0625.
        if(sPdfViewport != null) {
            blurryPreview = new AssetView(collectionContext, source, _rendererFactory.rendererForPdfAsset(source, false, sPdfViewport), LoadPriority.ContentType.TILE_BACKGROUND, anchorScale, tileToPageRatio / 8.0f, _signalFactory);
        }
        else if (backgroundSource == null) {
            blurryPreview = null;
        }
        else {
            AbstractRenderer renderer = _rendererFactory.rendererForAsset(backgroundSource);
            blurryPreview = new AssetView(collectionContext, backgroundSource, renderer, LoadPriority.ContentType.TILE_BACKGROUND, anchorScale, tileToPageRatio, _signalFactory);
        }

        /*
         *   ContentType.TILE_FOREGROUND is the non-scrolling full page
         */
        AssetView fullPage;

        /* 
         *   Fit-to-screen articles use a plain AssetView; otherwise the page is drawn by a PdfAssetView.
         */
        if(article.isFitToScreen()) {
            fullPage = new AssetView(collectionContext, source, _rendererFactory.rendererForPdfAsset(source, false, sPdfViewport), LoadPriority.ContentType.TILE_FOREGROUND, anchorScale, tileToPageRatio, _signalFactory);

        } else {
            // The cast throws ClassCastException unless the factory returns a PdfAssetRenderer for
            // a non-scrolling PDF request.
            PdfAssetRenderer pdfRenderer = (PdfAssetRenderer)_rendererFactory.rendererForPdfAsset(source, false, sPdfViewport);
            fullPage = new PdfAssetView(collectionContext, source, pdfRenderer, LoadPriority.ContentType.TILE_FOREGROUND, anchorScale, tileToPageRatio, _signalFactory);
        }

        /*
         *   ContentType.TILE_VIEWPORT is the viewport layer above ContentType.TILE_FOREGROUND
         */
        AssetView scrollingViewport = new AssetView(collectionContext, source, _rendererFactory.rendererForPdfAsset(source, true, sPdfViewport), LoadPriority.ContentType.TILE_VIEWPORT, anchorScale, tileToPageRatio, _signalFactory);

        CrossfadeView tileView;
        // The layers are passed bottom to top: preview, full page, then viewport. The preview may
        // be null.
        tileView = new CrossfadeView(collectionContext.getActivity(), LoadPriority.ContentType.TILE_BACKGROUND, blurryPreview, fullPage, scrollingViewport, _signalFactory, -1);
        
        return tileView;
    }

    /**
     * The named anchor is fetched through getAndResetNamedAnchor when the view is built, so the
     * view gets whatever anchor is pending at that moment.
     */
    public HtmlAssetView getContentForHtmlUri(CollectionContext collectionContext, DynamicContentContext dynamicContentContext, Uri contentUri, boolean contentWasMigrated) {
        DpsLog.v(DpsLogCategory.HTML, "getContentForHtmlUri");
        return new HtmlAssetView(collectionContext, dynamicContentContext, contentUri, LoadPriority.ContentType.TILE_FOREGROUND,
                dynamicContentContext.getDynamicContent().getAndResetNamedAnchor(), _signalFactory, contentWasMigrated);
    }

}
