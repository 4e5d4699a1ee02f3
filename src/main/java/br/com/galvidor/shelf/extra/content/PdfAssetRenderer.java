package br.com.galvidor.shelf.extra.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.articlemodel.HorizontalJustification;
import br.com.galvidor.shelf.extra.articlemodel.PdfAsset;
import br.com.galvidor.shelf.extra.articlemodel.ScalingBehavior;
import br.com.galvidor.shelf.extra.articlemodel.VerticalJustification;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.image.BitmapFactory;
import br.com.galvidor.shelf.extra.image.RefCountedBitmap;
import br.com.galvidor.shelf.extra.image.RefCountedPdfBitmap;
import br.com.galvidor.shelf.extra.pdf.PdfDocument;
import br.com.galvidor.shelf.extra.pdf.PdfManager;
import br.com.galvidor.shelf.extra.pdf.PdfPageBitmapRequest;
import br.com.galvidor.shelf.extra.pdf.PdfPageBitmapResponse;
import br.com.galvidor.shelf.extra.utils.FileUtils;
import br.com.galvidor.shelf.extra.utils.PdfUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.PrioritizedTaskScheduler;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Renderer for {@link br.com.galvidor.shelf.extra.articlemodel.PdfAsset}s.
 */
public class PdfAssetRenderer extends AbstractRenderer
{
    /**
     * If <code>true</code> viewport defined for this renderer, it can be scaled and scrolled within the page.
     */
    private boolean _isViewportScalable = false;

    /**
     * Scaling factor of this renderer.
     */
    private float _scalingFactor = 1.0f;

    /**
     * Scaling factor that will be used to compute the scaling factor of the anchor element with this specific renderer.
     */
    private float _anchorScalingFactor = 1.0f;

    /**
     * Viewport that was last rendered,
     * empty if no render has happened yet.
     */
    private Rect _prevViewportRect = new Rect();

    /**
     * Viewport of this renderer, only set on viewport scalable renderers;
     * all other renderers use the empty viewport with width and height = 0.
     */
    private final Rect _viewportRect = new Rect();

    /**
     * Content declaring dimensions, this can be <code>null</code>
     */
    private Dimension _contentDeclaredSize = null;

    /**
     * Window dimensions, it can be <code>null</code> for non-overlays
     */
    private Dimension _windowSize = null;

    /**
     * Horizontal justification
     */
    private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;

    /**
     * Vertical justification
     */
    private VerticalJustification _verticalJustification = VerticalJustification.TOP;

    /**
     * Scaling behavior
     */
    private ScalingBehavior _scalingBehavior = null;

    /**
     * Pdf document advise sink
     */
    private PdfDocumentAdviseSink _sink = null;

    /**
     * Pdf document used for rendering
     */
    private PdfDocument _pdfDoc = null;

    /**
     * Is overlay content: set once a scaling behavior is assigned.
     */
    private boolean _isOverlay = false;

    /**
     * The PdfAsset object that is to be rendered.
     */
    private final PdfAsset _asset;

    /**
     * Region of a page that should be rendered.
     */
    private final Rect _subPageRegion;

    /**
     * Max scaling factor that can be applied to _anchorScalingFactor before _scalingFactor
     * is no longer equal to _anchorScalingFactor
     */
    private final float _maxAnchorScalingFactor;

    ThreadUtils _threadUtils;

    /**
     * BitmapFactory, where bitmaps should be created from
     */
    BitmapFactory _bitmapFactory;

    final FileUtils _fileUtils;

    private PdfManager _pdfManager;

    /**
     * Creates a {@link PdfAssetRenderer} to render the provided {@link PdfAsset}.
     *
     * @param asset                 the PDF asset to render
     * @param scheduler             where we'll schedule our refresh runnable
     * @param pdfManager            provides the PDF library
     * @param isViewportScalable    if <code>true</code> it means that this renderer's output size can be scaled
     * @param subPageRegion         region of the page that should be rendered
     * @param threadUtils           implementation of {@link br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils} to be used in operations that can
     *                              be called on Main or Worker threads.
     * @param bitmapFactory         bitmap factory where bitmaps should be created from
     * @param fileUtils             implementation of {@link FileUtils}, used to normalize unicode characters in file paths
     */
    public PdfAssetRenderer(PdfAsset asset,
                            PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> scheduler,
                            PdfManager pdfManager,
                            boolean isViewportScalable,
                            Rect subPageRegion,
                            ThreadUtils threadUtils,
                            BitmapFactory bitmapFactory,
                            FileUtils fileUtils)
    {
        super(scheduler);
        _isViewportScalable = isViewportScalable;
        _asset = asset;
        _pdfManager = pdfManager;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _fileUtils = fileUtils;
        _subPageRegion = subPageRegion;
        _maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(asset);
    }

    @Override
    public RefCountedBitmap render() throws InterruptedException, ExecutionException
    {
        // Rendering blocks for up to 15 seconds waiting on the PDF library, so it is only allowed
        // on worker threads.
        if (_threadUtils.isMainThread())
        {
            throw new IllegalStateException("Should never render a PDF on the main thread!");
        }

        float scalingFactor;
        float anchorScalingFactor;
        Rect viewportRect;
        Dimension windowSize = null;
        // All mutable state that setters change from other threads is read once under the lock
        // into locals, so one render uses a consistent set of viewport, scaling factors and window
        // size even if setters run during the slow PDF call below.
        synchronized (this)
        {
            // A scalable renderer has nothing meaningful to draw until setViewport() has supplied
            // a non-empty rect; this is reported as a cancellation, not an error.
            if (_isViewportScalable && _viewportRect.isEmpty())
            {
                throw new CancellationException("render is canceled due to ViewportView's viewport is not set.");
            }

            // get a local copy of the viewport
            viewportRect = new Rect(_viewportRect);
            scalingFactor = _scalingFactor;
            anchorScalingFactor = _anchorScalingFactor;

            if (_windowSize != null)
            {
                // make sure that if window size exists, it's a non-null copy to be passed on to the worker thread
                windowSize = new Dimension(_windowSize.width, _windowSize.height);
            }

            // handle viewport changes
            if (!_prevViewportRect.isEmpty() && // a viewport was previously set
                    !_prevViewportRect.equals(viewportRect) && // viewport changed
                    !_isViewportScalable) // content can't be scaled
            {
                throw new IllegalStateException("Should not render with a diff viewport on a non-Scalable render.");
            }

            _prevViewportRect.set(viewportRect);
        }


        // get bitmap from PdfDocument
        String pdfFilePath = _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());

        // page numbers begins at 1
        int pageIndex = Math.max(_asset.pageIndex - 1, 0);

        Rect scaledSrcRect;
        Rect scaledDrawRect = new Rect();

        // calculate src and draw rects for overlays _isOverlay
        if (_isOverlay)
        {
            // overlays result in more complicated src and draw rects
            scaledSrcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(
                    windowSize,
                    _asset.size,
                    viewportRect,
                    _scalingBehavior,
                    scalingFactor,
                    _verticalJustification,
                    _horizontalJustification);

            scaledDrawRect.set(scaledSrcRect);
        }

        // calculate src and draw rects for subpage regions
        else if (_subPageRegion != null)
        {
            // same src rect as pixel aligned values;
            int scaledSrcTop = Math.round(_subPageRegion.top * scalingFactor);
            int scaledSrcBottom = Math.round(_subPageRegion.bottom * scalingFactor);
            int scaledSrcLeft = Math.round(_subPageRegion.left * scalingFactor);
            int scaledSrcRight = Math.round(_subPageRegion.right * scalingFactor);
            scaledSrcRect = new Rect(scaledSrcLeft, scaledSrcTop, scaledSrcRight, scaledSrcBottom);

            // also assign the windowsize to the subpage size, to retain native subpage bitmap observed aspect ratio
            windowSize = new Dimension(scaledSrcRect.width(), scaledSrcRect.height());

            // in case the entire subpage is drawn
            if (!_isViewportScalable)
            {
                scaledDrawRect.set(scaledSrcRect);
                // Moves the draw rect so the subpage's top-left becomes 0,0; for example a src of
                // (150,150,375,375) draws at (0,0,225,225).
                scaledDrawRect.offset(-scaledSrcLeft, -scaledSrcTop);
            }
            else if (!viewportRect.isEmpty())
            {
                // remove the subpage local coordinate system so we can clip it to the viewport and then apply it back
                // in the end we'll have a srcRect which is only within the requested rage: intersection between
                // the viewport and the subpageregion

                Rect subpageViewPort = new Rect(viewportRect.left + scaledSrcLeft,
                        viewportRect.top + scaledSrcTop,
                        viewportRect.right + scaledSrcLeft,
                        viewportRect.bottom + scaledSrcTop);

                // clear the src rect if the viewport doesn't overlap the subpage region
                if (!scaledSrcRect.intersect(subpageViewPort))
                {
                    scaledSrcRect.setEmpty();
                }

                // src rect top, left will be the same as drawRect top,left
                scaledDrawRect.set(scaledSrcRect);

                // now we apply the coordinated of the intersection within the subpage coordinate system
                scaledDrawRect.offset(-scaledSrcLeft, -scaledSrcTop);
            }
        }

        // calculate src and draw rects for plain rects
        // No sub page and not overlays
        else
        {
            // exact same src and draw rects with the same size as this asset, scaled by the scaling factor
            int scaledSrcWidth = Math.round(_asset.size.width * scalingFactor);
            int scaledSrcHeight = Math.round(_asset.size.height * scalingFactor);
            scaledSrcRect = new Rect(0, 0, scaledSrcWidth, scaledSrcHeight);

            // clear the src rect if a viewport is set and doesn't overlap the asset
            if (!viewportRect.isEmpty() && !scaledSrcRect.intersect(viewportRect))
            {
                // viewport does not overlap the asset
                scaledSrcRect.setEmpty();
            }

            // regular zoomed in mode - src and dest rect top left will be the same
            scaledDrawRect.set(scaledSrcRect);
        }

        // get the PDF page bitmap request
        PdfPageBitmapRequest pdfPageBitmapRequest = new PdfPageBitmapRequest();
        pdfPageBitmapRequest.filePath = pdfFilePath;
        pdfPageBitmapRequest.pageNum = pageIndex;
        pdfPageBitmapRequest.zoomLevel = scalingFactor;
        pdfPageBitmapRequest.anchorZoomLevel = anchorScalingFactor;
        pdfPageBitmapRequest.scalingBehavior = _scalingBehavior;
        pdfPageBitmapRequest.srcRect = scaledSrcRect;
        pdfPageBitmapRequest.drawRect = scaledDrawRect;
        pdfPageBitmapRequest.declaredSize = _contentDeclaredSize;
        pdfPageBitmapRequest.viewportRect = viewportRect;
        pdfPageBitmapRequest.windowSize = windowSize;
        pdfPageBitmapRequest.horizontalJustification = _horizontalJustification;
        pdfPageBitmapRequest.verticalJustification = _verticalJustification;
        pdfPageBitmapRequest.isOverlay = _isOverlay;

        // get the cropped and scaled Bitmap
        PdfPageBitmapResponse response;
        // The MuPDF path is a synchronous call; the other path waits on an asynchronous callback
        // with a timeout.
        if (PdfUtils.enableMuPDF)
        {
            response = getPageBitmapViaMuPDF(pdfPageBitmapRequest);
        }
        else
        {
            response = getPageBitmapViaTetra(pdfPageBitmapRequest);
        }

        RefCountedPdfBitmap refPdfBitmap = null;
        // A null response leaves the result null and is only logged; non-success statuses are
        // turned into exceptions in the order out of memory, cancel/timeout, then any other
        // failure.
        if (response != null)
        {
            // status codes: 0 success, 5 timed out, 6 cancelled, 7 out of memory
            if (response.status == 7)
            {
                throw new OutOfMemoryError("getPageBitmap failed due to out of memory");
            }
            else if (response.status == 6 || response.status == 5)
            {
                throw new CancellationException("getPageBitmap is canceled.");
            }
            else if (response.status != 0 || response.refPdfBitmap == null)
            {
                throw new IllegalStateException("getPageBitmap failed");
            }

            if (response.refPdfBitmap != null)
            {
                // The placement metadata is stored on the bitmap so its consumer can position it
                // without recomputing the rects.
                response.refPdfBitmap.setViewport(viewportRect);
                response.refPdfBitmap.setSourceRect(pdfPageBitmapRequest.srcRect);
                response.refPdfBitmap.setDrawRect(pdfPageBitmapRequest.drawRect);
                response.refPdfBitmap.setScalingFactor(scalingFactor);
                response.refPdfBitmap.setCropBox(response.cropBox);

                refPdfBitmap = response.refPdfBitmap;
            }
        }

        // initializing log variables before logging. If bitmap is null set width and height to 'invalid' -1
        boolean isBitmapNull = refPdfBitmap == null || refPdfBitmap.getBitmap() == null;

        DpsLog.v(DpsLogCategory.PDF, "PdfAssetRenderer.render() WxH=%dx%d, _subPageRegion:%s, scaledSrcRect:%s, " +
                        "_windowSize:%s, _viewportRect:%s, scaledDrawRect:%s, _asset.uri:%s",
                isBitmapNull ? -1 : refPdfBitmap.getBitmap().getWidth(),
                isBitmapNull ? -1 : refPdfBitmap.getBitmap().getHeight(),
                _subPageRegion, scaledSrcRect, windowSize, viewportRect, scaledDrawRect, _asset.uri);

        return refPdfBitmap;
    }

    /**
     * Get PDF page bitmap via Tetra
     *
     * @param request PDF page bitmap request
     * @return page bitmap response
     */
    private PdfPageBitmapResponse getPageBitmapViaTetra(PdfPageBitmapRequest request)
    {
        // create the PdfDocument on first use
        if (_pdfDoc == null)
        {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null)
            {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        // attach a default sink and get pdf page bitmap via sink asynchronously
        Object responseReadySignal = new Object();
        // A new sink and signal are made per request, so a callback from an earlier request can
        // only notify its own signal object.
        _sink = new PdfDocumentAdviseSink(responseReadySignal);
        _pdfDoc.attachSink(_sink);
        if (!_pdfDoc.isOpened() && !_pdfDoc.open())
        {
            DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d",
                    request.filePath, request.pageNum);
            throw new IllegalStateException("Failed to open PDF file.");
        }

        // wait up to 15 seconds for the page bitmap,
        // since we are already running in a bg thread
        long beforeWait = System.currentTimeMillis();
        // The request is started before taking the signal's lock; if the callback has already
        // fired by then, _status is no longer -1 and the loop body is skipped, so no notification
        // is missed.
        _pdfDoc.getPageBitmapAsync(request);
        synchronized (responseReadySignal)
        {
            // The loop condition, not the wait call, decides when to stop: a wait can return early
            // or spuriously, so the status is rechecked and the elapsed time is measured against
            // the single starting timestamp rather than restarting the 15000 ms budget on each
            // pass.
            while (_sink._status == -1)
            {
                try
                {
                    // wait for page bitmap in getPageBitmap timed out
                    responseReadySignal.wait(15000L);
                }
                catch (InterruptedException e)
                {
                    DpsLog.d(DpsLogCategory.PDF, "getPageBitmap is interrupted: %s, page %d, time %d", request.filePath, request.pageNum, (System.currentTimeMillis() - beforeWait));
                    // cancel the pending page bitmap request
                    _pdfDoc.cancelGetPageBitmap();

                    // Marks the request as cancelled so the loop exits and render() turns the
                    // response into a CancellationException; the interrupt itself is consumed here
                    // and not rethrown.
                    _sink._status = 6;
                    break;
                }

                long totalWait = System.currentTimeMillis() - beforeWait;
                if (totalWait >= 15000L)
                {
                    DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is timed out: %s, page %d, time %d", request.filePath, request.pageNum, totalWait);
                    _sink._status = 5;
                }

                // Status 5 comes from the timeout above and status 7 from the sink callback;
                // either way the document is closed and released through unload(), which leaves
                // _pdfDoc null so the next render creates and opens a fresh document.
                if (_sink._status == 5 || _sink._status == 7)
                {
                    // the PDF document is in a unknown state
                    // close the PDF doc so that the next render will open it back simply with the right thread
                    _pdfDoc.close();
                    unload();
                    break;
                }
            }
        }

        // unload() may have cleared _pdfDoc inside the wait loop, so the null check is needed
        // before detaching.
        if (_pdfDoc != null)
        {
            _pdfDoc.detachSink(_sink); // detach sink to avoid memory leak
        }

        // get pdf page bitmap response from sink
        PdfPageBitmapResponse response = new PdfPageBitmapResponse();
        response.status = _sink._status;
        if (response.status == 0)
        {
            // verify request page number with callback page number
            if (request.pageNum == _sink._pageNum)
            {
                response.pageNum = _sink._pageNum;

                if (_sink._bitmap != null)
                {
                    try
                    {
                        // copy the pdf bitmap
                        response.refPdfBitmap = _bitmapFactory.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
                        response.cropBox = _sink._cropBox;
                    }
                    catch (OutOfMemoryError e)
                    {
                        DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
                        response.refPdfBitmap = null;
                        response.status = 7;
                    }
                }
            }
            else
            {
                DpsLog.e(DpsLogCategory.PDF, "getPageBitmap returns invalid pageNum: %s, page %d, time %d", request.filePath, request.pageNum, (System.currentTimeMillis() - beforeWait));
                response.status = 1;
            }
        }
        // Cleared so a later unload() does not try to detach a sink that was already detached.
        _sink = null;

        return response;
    }

    /**
     * Get PDF page bitmap via MuPDF
     *
     * @param request PDF page bitmap request
     * @return page bitmap response
     */
    private PdfPageBitmapResponse getPageBitmapViaMuPDF(PdfPageBitmapRequest request)
    {
        // create the PdfDocument on first use
        if (_pdfDoc == null)
        {
            _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
            if (_pdfDoc == null)
            {
                throw new IllegalArgumentException("Failed to create PdfDocument.");
            }
        }

        // Init the hyperLinks for page
        if (_asset.hyperLinks == null)
        {
            // Page links are loaded only once per asset, on the first MuPDF render, and the call
            // is made before the document is opened.
            _asset.hyperLinks = _pdfDoc.getPageLinks(request.pageNum);
        }

        if (!_pdfDoc.isOpened() && !_pdfDoc.open())
        {
            DpsLog.e(DpsLogCategory.PDF, "Failed to open: %s, page %d",
                    request.filePath, request.pageNum);
            throw new IllegalStateException("Failed to open PDF file.");
        }

        RefCountedBitmap refBitmap = null;
        PdfPageBitmapResponse response = new PdfPageBitmapResponse();
        try
        {
            // full or crop bitmap retrieved
            refBitmap = _pdfDoc.getPageBitmapSync(request);
            // A null bitmap from the synchronous call is reported as a cancellation (status 6).
            if (refBitmap != null)
            {
                response.status = 0;
                // The ref-counted PDF bitmap is derived from refBitmap, after which the finally
                // block releases this method's own reference on every path, including out of
                // memory.
                response.refPdfBitmap = refBitmap.toPdf();
                response.cropBox = null;
            }
            else
            {
                response.refPdfBitmap = null;
                response.status = 6;
            }
        }
        catch (OutOfMemoryError e)
        {
            DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
            response.refPdfBitmap = null;
            response.status = 7;
        }
        finally
        {
            if (refBitmap != null)
            {
                refBitmap.release();
            }
        }

        return response;
    }

    @Override
    public boolean isViewportScalable()
    {
        return _isViewportScalable;
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor)
    {
        // Scalable and subpage renderers take both factors as given. Other renderers cap the
        // anchor factor at _maxAnchorScalingFactor and use that same value as the scaling factor;
        // for example a request of 3.0 with a maximum of 2.0 stores 2.0 for both.
        if (_isViewportScalable || _subPageRegion != null)
        {
            synchronized (this)
            {
                _anchorScalingFactor = anchorScalingFactor;
                _scalingFactor = scalingFactor;
            }
        }
        else
        {
            synchronized (this)
            {
                _anchorScalingFactor = Math.min(_maxAnchorScalingFactor, anchorScalingFactor);
                _scalingFactor = _anchorScalingFactor;
            }
        }
    }

    @Override
    public void setViewport(Rect viewport)
    {
        if (!_isViewportScalable)
        {
            throw new IllegalStateException(
                    "Only viewport scalable renderers take viewports. Non-viewport scalable renderers will render the entire pdf");
        }

        // A null or empty viewport is ignored, so a previously set viewport stays in effect.
        if (viewport != null && !viewport.isEmpty())
        {
            synchronized (this)
            {
                _viewportRect.set(viewport);
            }
        }
    }

    @Override
    public Rect getViewport()
    {
        // Returns the live field rather than a copy, read without the lock.
        return _viewportRect;
    }

    @Override
    public void setContentDeclaredSize(Dimension size)
    {
        _contentDeclaredSize = size;
    }

    @Override
    public void setScalingBehavior(ScalingBehavior behavior)
    {
        // Any assigned behaviour, even null, switches render() to the overlay path for the rest of
        // this renderer's life.
        _isOverlay = true;
        _scalingBehavior = behavior;
    }

    @Override
    public void setWindowSize(Dimension size)
    {
        synchronized (this)
        {
            _windowSize = size;
        }
    }

    @Override
    public void setHorizontalJustification(HorizontalJustification horizontalJustification)
    {
        _horizontalJustification = horizontalJustification;
    }

    @Override
    public void setVerticalJustification(VerticalJustification verticalJustification)
    {
        _verticalJustification = verticalJustification;
    }

    @Override
    public void unload()
    {
        // Detaches whatever sink is current (it may be null) before releasing the document back to
        // the library; calling this when no document exists does nothing.
        if (_pdfDoc != null)
        {
            _pdfDoc.detachSink(_sink); // detach sink to avoid memory leak
            _pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc); // release PdfDocument
            _pdfDoc = null;
        }
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }

    /**
     * Receives the asynchronous page result from the PDF library and wakes the thread waiting in
     * getPageBitmapViaTetra().
     */
    class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink
    {
        // -1 while the page bitmap is still in progress
        public int _status = -1;
        public int _pageNum = -1;
        public Bitmap _bitmap = null;
        public Rect _cropBox = null;
        private final Object _responseReadySignal;

        public PdfDocumentAdviseSink(Object responseReadySignal)
        {
            _responseReadySignal = responseReadySignal;
        }

        @Override
        public void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox)
        {
            // All result fields are written before notify(), so the waiting thread sees them once
            // it leaves the wait.
            _status = status;
            _pageNum = pageNum;
            _cropBox = cropBox;
            _bitmap = bitmap;

            synchronized (_responseReadySignal)
            {
                _responseReadySignal.notify();
            }
        }
    }

    public Rect getSubPageRegion()
    {
        return _subPageRegion;
    }
}
