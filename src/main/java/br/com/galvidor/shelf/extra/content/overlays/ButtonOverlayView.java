/*
 * Shows an overlay button that draws a down-state image over its normal image, switching between
 * them through a StateListDrawable keyed on the view's pressed state. A lifecycle delegate drives
 * loading. Coming near or into view starts an async render for each asset. Moving far or outside
 * cancels that work and releases the bitmaps. Exiting far also saves the pressed flag to the
 * overlay data store, which the constructor reads back. Gestures arrive through the listener this
 * view exposes: a tap that nothing else claims ends in a CLICK on the event signal, while scrolls,
 * double taps and pinches restore the earlier pressed state.
 */
package br.com.galvidor.shelf.extra.content.overlays;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import br.com.galvidor.shelf.extra.analytics.OverlayTracker;
import br.com.galvidor.shelf.extra.articlemodel.ButtonOverlay;
import br.com.galvidor.shelf.extra.articlemodel.IOverlayBinding;
import br.com.galvidor.shelf.extra.articlemodel.MatchOverlayBinding;
import br.com.galvidor.shelf.extra.articlemodel.OnEventOverlayBinding;
import br.com.galvidor.shelf.extra.articlemodel.OverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.StartOverlayAction;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.collectionview.controller.WindowLocation;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnDoubleTapListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnGestureListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.OnGestureListener;
import br.com.galvidor.shelf.extra.content.AbstractRenderer;
import br.com.galvidor.shelf.extra.content.IContent;
import br.com.galvidor.shelf.extra.content.RendererFactory;
import br.com.galvidor.shelf.extra.content.delegates.ContentLifecycleDelegate;
import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.content.overlays.binding.IBindableOverlayView;
import br.com.galvidor.shelf.extra.content.overlays.binding.IOverlayActionTarget;
import br.com.galvidor.shelf.extra.content.overlays.binding.OverlayBindingActionService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.image.RefCountedBitmap;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.BitmapUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Iterator;
import java.util.concurrent.CancellationException;

/**
 * Implements a simple two-state button overlay, much like CrossfadeOverlayView, but with images which are overlaid,
 * rather than alpha-blended (crossfaded).
 */
public class ButtonOverlayView extends ImageButton implements ScaleGestureDetector.OnScaleGestureListener, HasOnDoubleTapListener,
        HasOnGestureListener, IContent, IBindableOverlayView, IOverlayActionTarget {

    private OnGestureListener.SimpleOnGestureListener _gestureListener = null;
    /**
     * Set once the current touch sequence has been claimed by a long press, scroll, double tap,
     * pinch or the click itself, so onUp dispatches at most one CLICK per sequence; onDown clears
     * it.
     */
    private boolean _gestureHandled;
    /**
     * Remembers whether the button was pressed on touch input or externally set to be pressed
     */
    private boolean _pressed;
    /**
     * Lets GestureListener know if the button was previously pressed
     */
    private boolean _isPressedBeforeOnDown = false;
    /**
     * Renderer, pending future and loaded bitmap for the normal (up) state, with the down-state
     * trio below. A renderer is null when its asset is absent, and a future stays non-null from
     * the start of a render until unloadAssets. A bitmap is held by this view from delivery until
     * unloadAssets releases it.
     */
    private AbstractRenderer _upStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
    private RefCountedBitmap _upStateBitmap = null;
    private AbstractRenderer _downStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
    private RefCountedBitmap _downStateBitmap = null;
    private OverlayTracker _tracker = null;
    private final OverlayBindingActionService _bindingService;
    private final RendererFactory _rendererFactory;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;
    private SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
    private SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
    private final DynamicContentContext _contentContext;
    private final ButtonOverlay _overlay;
    /**
     * True when any binding is a MatchOverlayBinding; the pressed state is then not cleared on
     * release, so it stays until handleMatch or another setPressed call changes it.
     */
    private final boolean _hasMatchBinding;
    private ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * Sum of the estimated bitmap sizes of both assets, reported only for IN_VIEW.
     */
    private final int _memoryEstimate;

    ButtonOverlayView(final CollectionContext collectionContext, DynamicContentContext contentContext, ButtonOverlay overlay, final IOverlayDataStore store, RendererFactory rendererFactory, SignalFactory signalFactory,
            ThreadUtils threadUtils, BitmapUtils bitmapUtils) {
        super(collectionContext.getActivity());
        _bindingService = collectionContext.getOverlayBindingActionService();
        _rendererFactory = rendererFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;
        _propertyChangeSignal = signalFactory.createSignal();
        _eventSignal = signalFactory.createSignal();
        _contentContext = contentContext;
        _overlay = overlay;
        _tracker = new OverlayTracker(overlay, (Article) contentContext.getDynamicContent(), collectionContext.getCollectionElement());
        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }
        // Scans the bindings once and stops at the first MatchOverlayBinding; null bindings leave
        // the flag false.
        boolean hasMatchBinding = false;
        if (_overlay.bindings != null) {
            for (IOverlayBinding binding : _overlay.bindings) {
                if (binding instanceof MatchOverlayBinding) {
                    hasMatchBinding = true;
                    break;
                }
            }
        }
        _hasMatchBinding = hasMatchBinding;
        // A transparent background, FIT_XY and zero padding make the state image fill the view
        // bounds exactly.
        setBackgroundColor(0x00000000);

        setScaleType(ImageView.ScaleType.FIT_XY);
        setPadding(0, 0, 0, 0);

        initializeGestureDetector();

        if (_overlay.normalAsset != null) {
            _upStateRenderer = _rendererFactory.rendererForAsset(_overlay.normalAsset);
        }
        if (_overlay.downAsset != null) {
            _downStateRenderer = _rendererFactory.rendererForAsset(_overlay.downAsset);
        }

        // Restores the saved pressed flag; it is applied again after the lifecycle delegate is
        // created.
        restoreFromDataStore(store);

        // Assets load when the content comes near or into view and are released when it moves far
        // or outside. On exit from far, the pressed flag is also saved so a later view for this
        // overlay can restore it.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory) {
            @Override
            public void onNear(int level, WindowLocation location) {
                super.onNear(level, location);
                loadAssets();
            }

            @Override
            public void onInView() {
                super.onInView();
                loadAssets();
            }

            @Override
            public void onFar(int level, WindowLocation location) {
                unloadAssets();
                super.onFar(level, location);
            }

            @Override
            public void onOutside() {
                unloadAssets();
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                unloadAssets();
                storeIntoDataStore(store);
                super.onExitFar();
            }
        };

        restoreFromDataStore(store);

        // An absent asset contributes 0. With only a normal asset, the estimate is just
        // getEstimatedBitmapSizeInBytes of its width and height.
        int upStateEstimate = _overlay.normalAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_overlay.normalAsset.size.width, _overlay.normalAsset.size.height);
        int downStateEstimate = _overlay.downAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_overlay.downAsset.size.width, _overlay.downAsset.size.height);
        _memoryEstimate = upStateEstimate + downStateEstimate;
    }

    /**
     * Builds the single listener returned for both gesture and double-tap callbacks. onDown
     * presses the button and remembers the prior state. canScroll, onDoubleTap and onScaleBegin
     * each revert to that state and mark the sequence handled, so a drag across the button neither
     * leaves it pressed nor clicks it.
     */
    private void initializeGestureDetector() {
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(final MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");
                // Saved so a gesture that turns out not to be a tap can put the button back as it
                // was; for example, a button already pressed by a binding stays pressed after a
                // scroll.
                _isPressedBeforeOnDown = ButtonOverlayView.this.isPressed();
                _gestureHandled = false;
                ButtonOverlayView.this.setPressed(true);
                return true;
            }

            @Override
            public void onLongPress(final MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
                // Marks the sequence handled so the following onUp dispatches no click.
                _gestureHandled = true;
            }

            @Override
            public boolean onUp(final MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");
                if (!_hasMatchBinding) {
                    ButtonOverlayView.this.setPressed(false);
                }

                // CLICK goes out only when no long press, scroll, double tap or pinch claimed the
                // sequence; setting the flag afterwards stops a second onUp from repeating it.
                if (!_gestureHandled) {
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                    _gestureHandled = true;
                }
                return false;
            }

            @Override
            public boolean onSingleTapUp(final MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");
                if (!_hasMatchBinding) {
                    ButtonOverlayView.this.setPressed(false);
                }
                return true;
            }

            @Override
            public void onCancel() {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(final OnGestureListener.Vector2D scroll) {
                // A scroll means this was not a tap, so the pre-touch pressed state comes back and
                // the click is suppressed.
                ButtonOverlayView.this.setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return null;
            }

            @Override
            public boolean onDoubleTap(final MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");
                ButtonOverlayView.this.setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return true;
            }
        };
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    /*
     * For pinch gestures
     */
    @Override
    public boolean onScaleBegin(final ScaleGestureDetector detector) {
        // Same revert as a scroll. Returning false tells ScaleGestureDetector not to continue this
        // scale gesture, so onScale and onScaleEnd are not called for it.
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
        return false;
    }

    @Override
    public boolean onScale(final ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public void onScaleEnd(final ScaleGestureDetector detector) {
    }

    /**
     * If every needed bitmap is already held, this only marks the content fully ready. Otherwise
     * it refreshes each renderer's load priority from the delegate and starts a render for any
     * state that has no future. A future is set once a render starts, so repeated onNear and
     * onInView calls start no duplicates.
     */
    private void loadAssets() {
        if (allBitmapsAreLoaded()) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        } else {
            if (_upStateRenderer != null) {
                _upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_upStateFuture == null) {
                    _upStateFuture = startRendering(_upStateRenderer);
                }
            }
            if (_downStateRenderer != null) {
                _downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_downStateFuture == null) {
                    _downStateFuture = startRendering(_downStateRenderer);
                }
            }
        }
    }

    /**
     * Starts an async render and returns its future. On success, the bitmap is stored in the slot
     * matching the renderer, and the drawable is built once all required states are present.
     * Cancellation is not logged, because unloadAssets cancels pending renders.
     */
    private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
        final ListenableFuture<RefCountedBitmap> bitmapFuture = renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(final RefCountedBitmap result) {
                // Callbacks may run elsewhere, so the result is taken on the UI thread, where the
                // assets are unloaded.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the lifecycle state now orders before NEAR, the content has moved
                        // away and unloadAssets has already run, so the bitmap is released instead
                        // of stored.
                        if (_lifecycleDelegate.getLifecycleState().ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
                            if (result != null) {
                                result.release();
                            }
                            return;
                        }

                        // A null result is still stored; that slot stays null, so
                        // allBitmapsAreLoaded stays false, no drawable is built and the ready
                        // state never becomes FULL.
                        if (null == result) {
                            DpsLog.w(DpsLogCategory.HYPERLINKS, "Failed to load button state! Resulting bitmap was null.");
                        }

                        // Renderer identity tells which state the bitmap belongs to.
                        if (renderer == _downStateRenderer) {
                            _downStateBitmap = result;
                        } else if (renderer == _upStateRenderer) {
                            _upStateBitmap = result;
                        }
                        // The drawable is built only after every required state is present.
                        if (allBitmapsAreLoaded()) {
                            updateDrawable();
                        }
                    }
                });
            }

            @Override
            public void onFailure(final Throwable t) {
                if (!(t instanceof CancellationException)) {
                    DpsLog.w(DpsLogCategory.HYPERLINKS, t, "Failed to load button state!");
                }
            }
        });
        return bitmapFuture;
    }

    /**
     * A state counts as loaded when its asset is absent or its bitmap is held. With neither asset
     * this returns true at once, so loadAssets just marks the content ready.
     */
    private boolean allBitmapsAreLoaded() {
        return ((_overlay.downAsset == null) || (_downStateBitmap != null)) &&
               ((_overlay.normalAsset == null) || (_upStateBitmap != null));
    }

    /**
     * StateListDrawable uses the first entry that matches, so the pressed image must come before
     * the empty state set, which matches every state. With no down asset, the normal image shows
     * whether pressed or not.
     */
    private void updateDrawable() {
        final StateListDrawable drawable = new StateListDrawable();
        if (_downStateBitmap != null) {
            drawable.addState(new int[] {android.R.attr.state_pressed},
                    new BitmapDrawable(getContext().getResources(), _downStateBitmap.getBitmap()));
        }
        if (_upStateBitmap != null) {
            drawable.addState(new int[] {},
                    new BitmapDrawable(getContext().getResources(), _upStateBitmap.getBitmap()));
        }
        this.setImageDrawable(drawable);
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    /**
     * Returns false without calling super, so ImageButton's own press and click handling never
     * runs. Pressed state changes only through the gesture listener, bindings, focus restore and
     * the data store.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        return false;
    }

    /**
     * Clears the drawable before releasing bitmaps so the view no longer draws them. For each
     * state it then cancels the future and the renderer and releases the held bitmap, and finally
     * sets the ready state to NONE. A second call finds every slot null and only clears the
     * drawable and ready state.
     */
    private void unloadAssets() {
        this.setImageDrawable(null);
        if (_downStateFuture != null) {
            _downStateFuture.cancel(true);
            _downStateFuture = null;
        }
        if (_downStateRenderer != null) {
            _downStateRenderer.cancel();
        }
        if (_downStateBitmap != null) {
            _downStateBitmap.release();
            _downStateBitmap = null;
        }
        if (_upStateFuture != null) {
            _upStateFuture.cancel(true);
            _upStateFuture = null;
        }
        if (_upStateRenderer != null) {
            _upStateRenderer.cancel();
        }
        if (_upStateBitmap != null) {
            _upStateBitmap.release();
            _upStateBitmap = null;
        }
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public boolean setLayerType(final int layerType) {
        // Layer type changes are ignored.
        return false;
    }

    /**
     * Every state other than IN_VIEW reports 0.
     */
    @Override
    public int getMemoryEstimate(final IContentLifecycle.LifecycleState state) {
        switch (state) {
            case IN_VIEW:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public ButtonOverlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    /**
     * Saves the current pressed flag, keyed by the overlay model.
     */
    private void storeIntoDataStore(final IOverlayDataStore store) {
        store.storeDataForOverlay(getData(), isPressed());
    }

    /**
     * Only a Boolean is applied; null or any other stored type leaves the pressed state unchanged.
     */
    private void restoreFromDataStore(final IOverlayDataStore store) {
        Object toRestore = store.retrieveDataForOverlay(getData());
        if (toRestore instanceof Boolean) {
            setPressed(((Boolean) toRestore).booleanValue());
        }
    }

    @Override
    public void handleMatch(final MatchOverlayBinding match, final boolean valueMatches) {
        // Only the "selected" attribute is handled; other attributes are ignored. postSetPressed
        // keeps the change on the UI thread when a match arrives from another thread.
        if (match.attributeToSet.equals("selected")) {
            postSetPressed(valueMatches);
        }
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    /**
     * Sends one event carrying its type and this view as the source to every listener of the event
     * signal.
     */
    private void dispatchEvent(final OnEventOverlayBinding.Type type) {
        final Event dispatch = new IBindableOverlayView.Event();
        dispatch.type = type;
        dispatch.view = this;
        _eventSignal.dispatch(dispatch);
    }

    @Override
    public void registerChildrenForBinding(final OverlayBindingActionService bindingService) {
        // We have no children.
    }

    @Override
    public void unregisterChildrenForBinding(final OverlayBindingActionService bindingService) {
        // We have no children.
    }

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type triggeringEvent) {
        // StartOverlayAction acts like a user tap, with CLICK posted to the UI thread.
        // delegate.done() runs right after posting, so it can come before the event is dispatched.
        // Every other action is logged and also completed.
        if (action instanceof StartOverlayAction) {
            DpsLog.d(DpsLogCategory.OVERLAYS, "Button is handling action %s: \"%s\"", action.getClass().getSimpleName(), _overlay.id);
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                }
            });
            delegate.done();
        } else {
            DpsLog.w(DpsLogCategory.OVERLAYS, "Unhandled action %s", action);
            delegate.done();
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        // Read before super, because any setPressed call made inside super would overwrite
        // _pressed through the override below.
        final boolean wasPressed = _pressed;
        super.onWindowFocusChanged(hasWindowFocus);
        // Restore the pressed state after super() may have changed it.
        setPressed(wasPressed);
    }

    /**
     * Also records the flag in _pressed so onWindowFocusChanged can restore it.
     */
    @Override
    public void setPressed(final boolean pressed) {
        super.setPressed(pressed);
        _pressed = pressed;
    }

    /**
     * Applies at once on the main thread; from any other thread it posts the change, which then
     * takes effect later.
     */
    private void postSetPressed(final boolean pressed) {
        if (_threadUtils.isMainThread()) {
            setPressed(pressed);
        } else {
            final boolean pressedForRunnable = pressed;
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPressed(pressedForRunnable);
                }
            });
        }
    }
}
