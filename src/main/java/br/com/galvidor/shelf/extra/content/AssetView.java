package br.com.galvidor.shelf.extra.content;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.articlemodel.Asset;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.controller.WindowLocation;
import br.com.galvidor.shelf.extra.content.delegates.ContentLifecycleDelegate;
import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.image.RefCountedBitmap;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.BitmapUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;

import javax.inject.Inject;

/**
 * A view that shows the bitmap a renderer produces for one asset. The bitmap is rendered while the
 * view is NEAR or IN_VIEW and released otherwise. A viewport scalable renderer only renders the
 * visible part of the asset, and only while the content is zoomed past its anchor scale.
 */
public class AssetView extends View implements IContent, IScalableContent
{
    @Inject ThreadUtils _threadUtils;
    @Inject BitmapUtils _bitmapUtils;
    @Inject MemoryManager _memoryManager;

    protected final CollectionContext _context;
    protected final Asset _asset;
    protected final AbstractRenderer _renderer;
    protected final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * Multiplies the scale given by the container, turning it into the asset's own scale; a
     * subclass may change it before the first render.
     */
    protected float _scalingFactorAdjuster;
    protected float _anchorScalingFactor;
    protected float _scalingFactor;

    /**
     * Handed over by a render thread, taken into _canvasBitmap by the next onDraw.
     */
    protected RefCountedBitmap _postedBitmap = null;
    protected RefCountedBitmap _canvasBitmap = null;
    protected final Rect _canvasBitmapRect = new Rect();
    /**
     * The visible part of this view, in its own coordinates; empty until a container sets it.
     */
    protected final Rect _currentViewport = new Rect();

    private float _anchorScale;
    private float _currentScale;
    private ListenableFuture<RefCountedBitmap> _renderFuture = null;
    private boolean _renderAgain = false;
    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * @param context               the collection the view belongs to
     * @param asset                 the asset to show
     * @param renderer              renders the asset into bitmaps
     * @param contentType           the load priority type of this view
     * @param anchorScale           the scale of the container when not zoomed
     * @param scalingFactorAdjuster the ratio of the asset to the container coordinates
     * @param signalFactory         creates the lifecycle signals
     */
    public AssetView(final CollectionContext context,
                     final Asset asset,
                     final AbstractRenderer renderer,
                     final LoadPriority.ContentType contentType,
                     final float anchorScale,
                     final float scalingFactorAdjuster,
                     final SignalFactory signalFactory)
    {
        super(context.getActivity());
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _context = context;
        _asset = asset;
        _renderer = renderer;
        _anchorScale = anchorScale;
        _currentScale = anchorScale;
        _scalingFactorAdjuster = scalingFactorAdjuster;
        // This must follow the _renderer and _scalingFactorAdjuster assignments, since it passes
        // the factors to the renderer.
        updateScalingFactors();

        // NEAR and IN_VIEW render a bitmap, while FAR and OUTSIDE release it. Only onExitFar also
        // unloads the renderer itself.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                load(false);
            }

            @Override
            public void onInView() {
                super.onInView();
                load(false);
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                unload();
            }

            @Override
            public void onOutside() {
                super.onOutside();
                unload();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                unload();
                _renderer.unload();
            }
        };
    }

    private void updateScalingFactors() {
        _anchorScalingFactor = _anchorScale * _scalingFactorAdjuster;
        _scalingFactor = _currentScale * _scalingFactorAdjuster;
        _renderer.setScalingFactor(_anchorScalingFactor, _scalingFactor);
    }

    private boolean isZoomed() {
        // Factors are float products, so differences up to 0.0001 count as not zoomed.
        return Math.abs(_scalingFactor - _anchorScalingFactor) > 0.0001f;
    }

    private boolean isLoadable() {
        // This relies on the declaration order of LifecycleState, where the loadable states sit at
        // or after NEAR.
        return _lifecycleDelegate.getLifecycleState().ordinal() >= IContentLifecycle.LifecycleState.NEAR.ordinal();
    }

    /**
     * Starts a render unless the bitmap is already there (force renders anyway). While a render
     * runs, a forced or viewport render is done again once it finishes.
     */
    private synchronized void load(boolean force) {
        if (!isLoadable()) {
            return;
        }
        // Scale and priority may have changed since the last render, so both are refreshed on
        // every load.
        updateScalingFactors();
        _renderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());

        if (_renderer.isViewportScalable()) {
            // The viewport renderer only adds detail while zoomed; otherwise the foreground layer
            // shows the whole asset.
            if (!isZoomed() || _currentViewport.isEmpty()) {
                return;
            }
            _renderer.setViewport(_currentViewport);
        } else if (!force && (_canvasBitmap != null || _postedBitmap != null)) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            return;
        }

        // Only one render runs at a time. Requests made meanwhile fold into one rerun flag, and a
        // non-forced request for a full-asset renderer is dropped.
        if (_renderFuture != null) {
            _renderAgain |= force || _renderer.isViewportScalable();
            return;
        }
        _renderFuture = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(RefCountedBitmap result) {
                // This is called first, so a pending rerun is scheduled even when the result is
                // null.
                onRenderFinished();
                if (result == null) {
                    DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "AssetView: %s rendered no bitmap", _renderer);
                } else if (isLoadable()) {
                    postBitmap(result);
                } else {
                    result.release();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                onRenderFinished();
                if (t instanceof OutOfMemoryError) {
                    _memoryManager.onOutOfMemory(AssetView.this, _lifecycleDelegate.getLifecycleState());
                } else if (!(t instanceof CancellationException)) {
                    DpsLog.w(DpsLogCategory.ARTICLE_VIEW, t, "AssetView: failed to render %s", _renderer);
                }
            }
        });
    }

    private void onRenderFinished() {
        boolean renderAgain;
        synchronized (this) {
            _renderFuture = null;
            renderAgain = _renderAgain;
            _renderAgain = false;
        }
        // The flag is taken under the lock, but the rerun is posted to the UI thread. It is
        // forced, so a full-asset renderer renders even though a bitmap exists.
        if (renderAgain) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    load(true);
                }
            });
        }
    }

    private void unload() {
        synchronized (this) {
            // Clearing the flag stops a cancelled render that still completes from starting
            // another one.
            _renderAgain = false;
            if (_renderFuture != null) {
                _renderFuture.cancel(true);
                _renderFuture = null;
            }
            _renderer.cancel();
            if (_postedBitmap != null) {
                _postedBitmap.release();
                _postedBitmap = null;
            }
        }
        // The canvas bitmap belongs to the UI thread, which is where lifecycle calls arrive.
        if (_canvasBitmap != null) {
            _canvasBitmap.release();
            _canvasBitmap = null;
        }
        // NONE lets a containing crossfade show its background layer again.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
        invalidate();
    }

    /**
     * Hands a freshly rendered bitmap to the UI thread; it may be called from any thread.
     */
    protected synchronized void postBitmap(final RefCountedBitmap bitmap) {
        // A newer bitmap replaces one not yet drawn. The older one is released, so each bitmap is
        // released once.
        if (_postedBitmap != null) {
            _postedBitmap.release();
        }
        _postedBitmap = bitmap;
        // postInvalidate is used because this may run off the UI thread.
        postInvalidate();
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An unload may have happened before this runnable runs, so the state is checked
                // again here.
                if (isLoadable()) {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas c) {
        synchronized (this) {
            if (_postedBitmap != null) {
                // The old canvas bitmap is released only once its replacement is in hand, under
                // the same lock as postBitmap.
                if (_canvasBitmap != null) {
                    _canvasBitmap.release();
                }
                _canvasBitmap = _postedBitmap;
                _postedBitmap = null;
            }
        }
        if (_canvasBitmap == null || _canvasBitmap.getBitmap() == null) {
            return;
        }

        if (_renderer.isViewportScalable()) {
            // Drawn one to one, and only while the bitmap matches the current zoom.
            Rect drawRect = _canvasBitmap.getDrawRect();
            if (isZoomed() && drawRect != null && !drawRect.isEmpty()
                    && _canvasBitmap.getScalingFactor() == _scalingFactor) {
                _canvasBitmapRect.set(drawRect.left, drawRect.top,
                        drawRect.left + _canvasBitmap.getBitmap().getWidth(),
                        drawRect.top + _canvasBitmap.getBitmap().getHeight());
                c.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, _paint);
            }
        } else {
            // A full-asset bitmap is stretched to the view's size.
            _canvasBitmapRect.set(0, 0, getWidth(), getHeight());
            c.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, _paint);
        }
    }

    /**
     * @param anchorScalingFactor  the container scale when not zoomed
     * @param currentScalingFactor the container scale including zoom
     * @param viewport             the visible part of this view, or null to keep the last one
     * @param onScaleEnd           true once the scaling gesture or animation ended
     */
    @Override
    public void setScalingFactor(final float anchorScalingFactor,
                                 final float currentScalingFactor,
                                 final Rect viewport,
                                 final boolean onScaleEnd) {
        // This compares against the unadjusted container scale, before _scalingFactorAdjuster is
        // applied.
        boolean anchorChanged = anchorScalingFactor != _anchorScale;
        _anchorScale = anchorScalingFactor;
        _currentScale = currentScalingFactor;
        updateScalingFactors();
        if (viewport != null) {
            _currentViewport.set(viewport);
        }

        if (anchorChanged && !_renderer.isViewportScalable()) {
            // The whole asset bitmap is rendered at the anchor scale, so a new anchor needs a new
            // bitmap; the old one stays on screen meanwhile.
            load(true);
        } else if (onScaleEnd && _renderer.isViewportScalable()) {
            load(false);
        }
        invalidate();
    }

    @Override
    public void setViewportWhenScaled(final Rect viewport, final boolean isViewInMotion) {
        if (viewport != null) {
            _currentViewport.set(viewport);
        }
        // No viewport render starts while the view is still moving.
        if (!isViewInMotion && _renderer.isViewportScalable()) {
            load(false);
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * Counts one bitmap while NEAR or IN_VIEW: the asset at the anchor scale, or the view's size
     * for a viewport renderer.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycle) {
        if (lifecycle.ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
            return 0;
        }
        if (_renderer.isViewportScalable() || _asset.size == null) {
            return _bitmapUtils.getEstimatedBitmapSizeInBytes(getWidth(), getHeight());
        }
        // For example, a 1000x800 asset at anchor factor 0.5 is estimated as a 500x400 bitmap.
        return _bitmapUtils.getEstimatedBitmapSizeInBytes(Math.round(_asset.size.width * _anchorScalingFactor),
                Math.round(_asset.size.height * _anchorScalingFactor));
    }

    @Override
    public boolean setLayerType(int layerType) {
        setLayerType(layerType, null);
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + _renderer;
    }
}
