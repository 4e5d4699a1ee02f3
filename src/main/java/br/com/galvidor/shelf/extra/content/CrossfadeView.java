/*
 * Combines up to three IContent layers into one FrameLayout and presents them as a single piece of
 * content. The constructor adds each non-null layer's view at full size in the order A, B, proxy,
 * so later layers draw on top, and subscribes one shared ready handler to every layer. Each
 * readiness dispatch is moved to the UI thread and runs updateLayers, which compares B's FULL
 * state against _isBShown to fade or swap B in, or to show A again, and then derives this view's
 * own ready state. Lifecycle transitions, scaling, gesture lookup, memory estimates and layer type
 * calls are all forwarded through the array built by layers().
 */
package br.com.galvidor.shelf.extra.content;

import android.app.Activity;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.collectionview.controller.WindowLocation;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnDoubleTapListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnGestureListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.OnGestureListener;
import br.com.galvidor.shelf.extra.content.delegates.ContentLifecycleDelegate;
import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * Stacks up to three layers of the same content: a cheap background (view A), the real content
 * (view B) and a proxy on top, such as a viewport layer that adds detail while zoomed. Until B is
 * ready the background shows; B then fades in over it. All layers get the lifecycle of this view.
 * The proxy covers the real content, so gestures on the stack go to the real content's listeners.
 */
public class CrossfadeView extends FrameLayout implements IContent, IScalableContent, HasOnGestureListener, HasOnDoubleTapListener {

    @Inject ThreadUtils _threadUtils;

    private final IContent _viewA;
    private final IContent _viewB;
    private final IContent _proxyView;
    private final int _animationDurationMs;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * True once B has been made visible over A; updateLayers acts only when this differs from B's
     * readiness, so repeated FULL dispatches neither restart the fade nor touch A again.
     */
    private boolean _isBShown = false;

    /**
     * @param activity            the activity owning the views
     * @param contentType         the load priority type of this view
     * @param viewA               background layer, or null
     * @param viewB               foreground layer
     * @param proxyView           layer drawn over the foreground, or null
     * @param signalFactory       creates the lifecycle signals
     * @param animationDurationMs fade duration of the foreground; 0 or less swaps at once
     */
    public CrossfadeView(final Activity activity,
                         final LoadPriority.ContentType contentType,
                         final IContent viewA,
                         final IContent viewB,
                         final IContent proxyView,
                         final SignalFactory signalFactory,
                         final int animationDurationMs) {
        super(activity);
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _viewA = viewA;
        _viewB = viewB;
        _proxyView = proxyView;
        _animationDurationMs = animationDurationMs;

        // Adding in this order sets the drawing order of A at the bottom, B in the middle and the
        // proxy on top; _layerReadyHandler is already set here because field initializers run
        // right after super().
        for (IContent layer : new IContent[] {_viewA, _viewB, _proxyView}) {
            if (layer != null) {
                addView(layer.getView(), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                layer.getLifecycleDelegate().addReadyToDisplayHandler(_layerReadyHandler);
            }
        }

        // Each override calls super first and then repeats the same transition on every layer, so
        // the layers always follow this view's lifecycle state.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onOutside() {
                super.onOutside();
                for (IContent layer : layers()) {
                    layer.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                for (IContent layer : layers()) {
                    layer.getLifecycleDelegate().onFar(subPriority, location);
                }
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                for (IContent layer : layers()) {
                    layer.getLifecycleDelegate().onNear(subPriority, location);
                }
            }

            @Override
            public void onInView() {
                super.onInView();
                for (IContent layer : layers()) {
                    layer.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                for (IContent layer : layers()) {
                    layer.getLifecycleDelegate().onExitFar();
                    // onExitFar drops the layers' handlers, so they are added again for a reuse.
                    layer.getLifecycleDelegate().addReadyToDisplayHandler(_layerReadyHandler);
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                for (IContent layer : layers()) {
                    layer.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                for (IContent layer : layers()) {
                    layer.getLifecycleDelegate().onUnfocus();
                }
            }
        };
        // Sets the starting ready state and visibility once _lifecycleDelegate exists, covering
        // layers that were already FULL before any dispatch arrived.
        updateLayers();
    }

    private IContent[] layers() {
        // B is always counted and must be non-null; for example, with A null and a proxy present
        // the count is 2 and the array is [B, proxy].
        int count = (_viewA != null ? 1 : 0) + 1 + (_proxyView != null ? 1 : 0);
        IContent[] result = new IContent[count];
        int i = 0;
        if (_viewA != null) {
            result[i++] = _viewA;
        }
        result[i++] = _viewB;
        if (_proxyView != null) {
            // No increment here because the proxy is always the last slot.
            result[i] = _proxyView;
        }
        return result;
    }

    /**
     * Null-safe, so a missing A counts as not ready and yields NONE rather than PARTIAL.
     */
    private static boolean isFull(IContent layer) {
        return layer != null && layer.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL;
    }

    /**
     * Shows or hides the foreground by its readiness, and reports FULL when it is ready, PARTIAL
     * when only the background is.
     */
    private void updateLayers() {
        final boolean bReady = isFull(_viewB);
        final View viewB = _viewB.getView();
        if (bReady && !_isBShown) {
            _isBShown = true;
            // Fades only when A exists and is FULL, since otherwise there is nothing underneath to
            // fade over; a duration of 0 or less, or a missing or unready A, takes the immediate
            // branch.
            if (_animationDurationMs > 0 && _viewA != null && isFull(_viewA)) {
                viewB.setAlpha(0f);
                viewB.animate().alpha(1f).setDuration(_animationDurationMs).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // B may have turned unready before the fade finished; this check then
                        // leaves A visible instead of hiding it.
                        if (_isBShown) {
                            _viewA.getView().setVisibility(View.INVISIBLE);
                        }
                    }
                });
            } else {
                viewB.setAlpha(1f);
                if (_viewA != null) {
                    _viewA.getView().setVisibility(View.INVISIBLE);
                }
            }
        } else if (!bReady && _isBShown) {
            _isBShown = false;
            // Stops a fade that is still running and leaves B fully opaque, while A below is made
            // visible again.
            viewB.animate().cancel();
            viewB.setAlpha(1f);
            if (_viewA != null) {
                _viewA.getView().setVisibility(View.VISIBLE);
            }
        }

        // B being FULL gives FULL whatever A's state; otherwise FULL on A gives PARTIAL; if
        // neither layer is FULL the result is NONE.
        if (bReady) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        } else if (isFull(_viewA)) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
        } else {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
        }
    }

    /**
     * The dispatched content is ignored and all layers are checked again; the work is posted to
     * the UI thread because alpha, animation and visibility changes must run there.
     */
    private final Signal.Handler<IContent> _layerReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent data) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateLayers();
                }
            });
        }
    };

    @Override
    public void setScalingFactor(float scalingFactor, float contentToFitScale, Rect viewport, boolean animate) {
        // All layers fill this view with MATCH_PARENT, so each receives the same viewport
        // unchanged; layers that are not IScalableContent are skipped.
        for (IContent layer : layers()) {
            if (layer instanceof IScalableContent) {
                ((IScalableContent) layer).setScalingFactor(scalingFactor, contentToFitScale, viewport, animate);
            }
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean animate) {
        for (IContent layer : layers()) {
            if (layer instanceof IScalableContent) {
                ((IScalableContent) layer).setViewportWhenScaled(viewport, animate);
            }
        }
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        // Gestures go to B's listener only; the result is null when B provides none, even if A or
        // the proxy has one.
        return _viewB instanceof HasOnGestureListener ? ((HasOnGestureListener) _viewB).getOnGestureListener() : null;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _viewB instanceof HasOnDoubleTapListener ? ((HasOnDoubleTapListener) _viewB).getOnDoubleTapListener() : null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycle) {
        // The stack's estimate is the sum of its layers' estimates for the same lifecycle state,
        // so A, B and the proxy are counted together.
        int estimate = 0;
        for (IContent layer : layers()) {
            estimate += layer.getMemoryEstimate(lifecycle);
        }
        return estimate;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // The non-short-circuit |= makes sure every layer is called; the result is true if any one
        // layer accepted the type.
        boolean result = false;
        for (IContent layer : layers()) {
            result |= layer.setLayerType(layerType);
        }
        return result;
    }
}
