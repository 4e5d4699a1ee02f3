/*
 * Keeps a single child StateView for the current state. The child is created lazily once the
 * overlay reaches FAR or closer, and it receives the overlay's lifecycle, focus and scale. On the
 * UI thread, changeState builds the new child, cross-fades to it and dispatches the property
 * change. Slideshow threads step through states with postNextState, which reserves the next index
 * in _targetIndex under the object's lock before posting changeState to the UI thread. The
 * overlay's ready state mirrors the current child's signals; a hidden overlay (index -1) counts as
 * fully ready.
 */
package br.com.galvidor.shelf.extra.content.overlays;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.articlemodel.ChangeStateOverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.IOverlayBinding;
import br.com.galvidor.shelf.extra.articlemodel.MatchOverlayBinding;
import br.com.galvidor.shelf.extra.articlemodel.MultiStateOverlay;
import br.com.galvidor.shelf.extra.articlemodel.NextStateOverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.OnEventOverlayBinding;
import br.com.galvidor.shelf.extra.articlemodel.OverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.PauseOverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.PlaySlideshowOverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.ResetOverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.StopOverlayAction;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.collectionview.controller.WindowLocation;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnGestureListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.OnGestureListener;
import br.com.galvidor.shelf.extra.content.IScalableContent;
import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.content.overlays.binding.IBindableOverlayView;
import br.com.galvidor.shelf.extra.content.overlays.binding.IOverlayActionTarget;
import br.com.galvidor.shelf.extra.content.overlays.binding.OverlayBindingActionService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;

/**
 * Shows one state of a multi-state overlay at a time. States change through actions, match
 * bindings, swipes and slideshows, with a cross-fade between them; the current state is kept in
 * the data store and published as the "state" property.
 */
public class MultiStateOverlayView extends FrameLayout implements IBindableOverlayView, IOverlayActionTarget,
        IScalableContent, HasOnGestureListener {

    /**
     * Creates the background task of a slideshow: it waits the action's delay between states and
     * ends at the last state when the action says so.
     */
    public static class PlaySlideshowTaskFactory {
        /**
         * Sleeps once before each step, so the first change comes one delay after the start. The
         * loop ends when postNextState finds no state to move to, or when cancel(true) interrupts
         * the sleep. Example: three states at index 0, forward with stopAtEnd, move to 1, then 2,
         * then stop.
         */
        public Runnable createPlaySlideshowTask(final MultiStateOverlayView view, final PlaySlideshowOverlayAction action) {
            return new Runnable() {
                @Override
                public void run() {
                    try {
                        do {
                            Thread.sleep(action.delayInMs);
                        } while (view.postNextState(!action.reverseDirection, action.stopAtEnd, action.stateTransitionDurationInMs));
                    } catch (InterruptedException e) {
                        // stopped
                    }
                }
            };
        }
    }

    /**
     * Used both as the name of the published property and as the attribute handleMatch reacts to.
     */
    public static final String STATE_PROPERTY = "state";

    @Inject BackgroundExecutor _executor;

    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;
    private final MultiStateOverlay _overlay;
    /**
     * Keeps the current state id between instances of this view; the constructor restores the
     * index from it.
     */
    private final IOverlayDataStore _dataStore;
    private final OverlayFactory _overlayFactory;
    private final PlaySlideshowTaskFactory _taskFactory;
    private final ThreadUtils _threadUtils;
    private final SlideshowAnimator _animator;
    private final SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
    private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    /**
     * State ids in the iteration order of overlay.states' key set. Every index in this class,
     * _currentIndex and _targetIndex included, points into this list.
     */
    private final List<String> _stateIds;

    /**
     * -1 while hidden until triggered.
     */
    private int _currentIndex;
    /**
     * The state the view is heading to, read by slideshow threads.
     */
    private int _targetIndex;
    /**
     * Child for _currentIndex. It is null while hidden, before the first FAR-or-closer callback,
     * and after onExitFar.
     */
    private StateView _currentView = null;
    /**
     * Future of the running slideshow; null after stopSlideshow.
     */
    private FutureTask<Void> _slideshowTask = null;

    /**
     * The last scale and viewport given, kept so children created later start at the same scale.
     */
    private float _anchorScale = 1f;
    private float _currentScale = 1f;
    private Rect _viewport = null;
    /**
     * Drag distance along the swipe axis in the current gesture, in pixels; its sign gives the
     * direction.
     */
    private int _swipeDistance = 0;

    public MultiStateOverlayView(CollectionContext context, DynamicContentContext contentContext, MultiStateOverlay overlay,
                                 IOverlayDataStore dataStore, OverlayFactory overlayFactory, PlaySlideshowTaskFactory taskFactory,
                                 SignalFactory signalFactory, ThreadUtils threadUtils) {
        super(context.getActivity());
        // Injection fills _executor, which startSlideshow needs.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _collectionContext = context;
        _contentContext = contentContext;
        _overlay = overlay;
        _dataStore = dataStore;
        _overlayFactory = overlayFactory;
        _taskFactory = taskFactory;
        _threadUtils = threadUtils;
        _animator = new SlideshowAnimator();
        _propertyChangeSignal = signalFactory.createSignal();
        _eventSignal = signalFactory.createSignal();
        _stateIds = new ArrayList<String>(overlay.states.keySet());

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        Object stored = dataStore.retrieveDataForOverlay(overlay);
        if (stored instanceof String) {
            // A stored id that is no longer among the states gives -1, so the overlay starts
            // hidden.
            _currentIndex = _stateIds.indexOf(stored);
        } else if (overlay.hiddenUntilTriggered) {
            _currentIndex = -1;
        } else {
            _currentIndex = defaultIndex();
        }
        // Nothing is pending yet, so the target equals the shown state.
        _targetIndex = _currentIndex;

        // Every override passes the callback on to the current child. The far, near and in-view
        // callbacks also create the child if needed, so a state picked while unloaded gets shown.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, context.getOverlayBindingActionService(), signalFactory) {
            @Override
            public void onOutside() {
                super.onOutside();
                if (_currentView != null) {
                    _currentView.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                ensureCurrentView();
                if (_currentView != null) {
                    _currentView.getLifecycleDelegate().onFar(subPriority, location);
                }
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                ensureCurrentView();
                if (_currentView != null) {
                    _currentView.getLifecycleDelegate().onNear(subPriority, location);
                }
            }

            @Override
            public void onInView() {
                // Read before super updates _state, so ENTERVIEW is dispatched only on the move
                // into IN_VIEW and not on repeated calls.
                boolean entering = _state != IContentLifecycle.LifecycleState.IN_VIEW;
                super.onInView();
                ensureCurrentView();
                if (_currentView != null) {
                    _currentView.getLifecycleDelegate().onInView();
                }
                if (entering) {
                    dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
                }
            }

            @Override
            public void onExitFar() {
                // The slideshow and any cross-fade are stopped before the child is removed, so
                // neither goes on working with a detached view.
                stopSlideshow();
                _animator.end();
                super.onExitFar();
                removeStateView(_currentView);
                _currentView = null;
            }

            @Override
            public void onFocus() {
                super.onFocus();
                if (_currentView != null) {
                    _currentView.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                stopSlideshow();
                if (_currentView != null) {
                    _currentView.getLifecycleDelegate().onUnfocus();
                }
            }
        };
        // A hidden overlay has nothing to load and is ready at once. Otherwise it stays NONE until
        // the child reports through _stateReadyHandler.
        _lifecycleDelegate.setReadyState(_currentIndex < 0 ? IContentLifecycle.ReadyState.FULL : IContentLifecycle.ReadyState.NONE);
    }

    private int defaultIndex() {
        if (_overlay.defaultState != null) {
            // A default id missing from the states gives -1, which leaves the overlay hidden. With
            // no default, the first state is used, or -1 if there are none.
            return _stateIds.indexOf(_overlay.defaultState.id);
        }
        return _stateIds.isEmpty() ? -1 : 0;
    }

    private boolean isLoaded() {
        // FAR or any state declared after it. State children are built from FAR on.
        return _lifecycleDelegate.getLifecycleState().ordinal() >= IContentLifecycle.LifecycleState.FAR.ordinal();
    }

    //-------------------------------------------------------------------------------------------
    // State views
    //-------------------------------------------------------------------------------------------

    private void ensureCurrentView() {
        // Does nothing while hidden or when a child already exists.
        if (_currentView == null && _currentIndex >= 0) {
            _currentView = createStateView(_currentIndex);
        }
    }

    /**
     * Builds the view of a state and brings it to this overlay's lifecycle, focus and scale.
     */
    private StateView createStateView(int index) {
        StateView view = _overlayFactory.createStateView(_collectionContext, _contentContext,
                _overlay.states.get(_stateIds.get(index)), _anchorScale, _dataStore);
        addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The handler is attached before the lifecycle calls below, so readiness changes they
        // cause reach the overlay.
        view.getLifecycleDelegate().addReadyToDisplayHandler(_stateReadyHandler);
        view.setScalingFactor(_anchorScale, _currentScale, _viewport, true);

        WindowLocation location = _lifecycleDelegate.getWindowLocation();
        // Brings the new child to this overlay's lifecycle state, with sub priority 0. States
        // below FAR send it nothing.
        switch (_lifecycleDelegate.getLifecycleState()) {
            case IN_VIEW:
                view.getLifecycleDelegate().onInView();
                break;
            case NEAR:
                view.getLifecycleDelegate().onNear(0, location);
                break;
            case FAR:
                view.getLifecycleDelegate().onFar(0, location);
                break;
            default:
                break;
        }
        if (_lifecycleDelegate.isFocused()) {
            view.getLifecycleDelegate().onFocus();
        }
        // Called once directly, so the child's ready state at creation is taken into account and
        // not only its later changes.
        _stateReadyHandler.onDispatch(view);
        return view;
    }

    private void removeStateView(StateView view) {
        if (view != null) {
            // Detaches the handler first so a departing child can no longer set this overlay's
            // ready state. onExitFar then lets the child release its content before it is removed.
            view.getLifecycleDelegate().removeReadyToDisplayHandler(_stateReadyHandler);
            view.getLifecycleDelegate().onExitFar();
            removeView(view);
        }
    }

    private final Signal.Handler<br.com.galvidor.shelf.extra.content.IContent> _stateReadyHandler = new Signal.Handler<br.com.galvidor.shelf.extra.content.IContent>() {
        @Override
        public void onDispatch(final br.com.galvidor.shelf.extra.content.IContent data) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the current child is mirrored. A child that is still fading out, or was
                    // replaced while the post was pending, is ignored.
                    if (data == _currentView) {
                        _lifecycleDelegate.setReadyState(data.getLifecycleDelegate().getReadyState());
                    }
                }
            });
        }
    };

    /**
     * Shows the state with the given index (-1 hides the overlay), cross-fading over durationMs.
     * UI thread only.
     */
    private void changeState(int index, int durationMs) {
        synchronized (this) {
            // Set under the lock because slideshow threads read it through nextIndex. It is set
            // even when nothing changes, so a pending reservation is settled.
            _targetIndex = index;
        }
        if (index == _currentIndex) {
            return;
        }
        // Finishes any running cross-fade before another one starts.
        _animator.end();
        final StateView oldView = _currentView;
        _currentIndex = index;
        // null is stored while hidden.
        _dataStore.storeDataForOverlay(_overlay, index >= 0 ? _stateIds.get(index) : null);

        // When not loaded, only the index is recorded; ensureCurrentView builds the child once the
        // overlay reaches FAR.
        if (index >= 0 && isLoaded()) {
            _currentView = createStateView(index);
            // oldView is null when coming from hidden. The old child is removed only after the
            // fade ends, so both show during the transition.
            _animator.transition(oldView, _currentView, durationMs, new Runnable() {
                @Override
                public void run() {
                    removeStateView(oldView);
                }
            });
        } else {
            _currentView = null;
            removeStateView(oldView);
            // Hiding has nothing to wait for, so the overlay is ready at once. A visible state
            // chosen while unloaded leaves the ready state as it was.
            if (index < 0) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            }
        }

        // Only visible states are published; hiding sends no property change.
        if (index >= 0) {
            IBindableOverlayView.PropertyChange change = new IBindableOverlayView.PropertyChange();
            change.view = this;
            change.name = STATE_PROPERTY;
            change.value = _stateIds.get(index);
            _propertyChangeSignal.dispatch(change);
        }
    }

    /**
     * The index one step away from the target state, or -1 when stopping at the end.
     */
    private synchronized int nextIndex(boolean forward, boolean stopAtEnd) {
        int count = _stateIds.size();
        if (count == 0) {
            return -1;
        }
        // From hidden, forward starts at the first state and backward at the last.
        if (_targetIndex < 0) {
            return forward ? 0 : count - 1;
        }
        // Steps from _targetIndex, not _currentIndex, so steps reserved but not yet shown count
        // too. With 4 states, forward from 3 gives 4, which becomes -1 under stopAtEnd and (4 + 4)
        // % 4 = 0 otherwise. Backward from 0 wraps to 3.
        int next = _targetIndex + (forward ? 1 : -1);
        if (next < 0 || next >= count) {
            if (stopAtEnd) {
                return -1;
            }
            next = (next + count) % count;
        }
        return next;
    }

    /**
     * Moves one state on from any thread; returns false when there is no state to move to.
     */
    boolean postNextState(boolean forward, boolean stopAtEnd, final int durationMs) {
        final int next;
        // Picks and reserves the index in one locked step, so two quick calls move two states even
        // if the UI thread has not run the first.
        synchronized (this) {
            next = nextIndex(forward, stopAtEnd);
            if (next < 0) {
                return false;
            }
            _targetIndex = next;
        }
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                changeState(next, durationMs);
            }
        });
        return true;
    }

    private void startSlideshow(PlaySlideshowOverlayAction action, final IOverlayActionTarget.ExecutionDelegate delegate) {
        // Cancelling the previous slideshow runs its done(), which finishes that action's delegate
        // before the new one takes over.
        stopSlideshow();
        FutureTask<Void> task = new FutureTask<Void>(_taskFactory.createPlaySlideshowTask(this, action), null) {
            @Override
            protected void done() {
                // Runs when the slideshow ends and when it is cancelled, even before it started.
                delegate.done();
            }
        };
        _slideshowTask = task;
        _executor.execute(task);
    }

    private void stopSlideshow() {
        if (_slideshowTask != null) {
            _slideshowTask.cancel(true);
            _slideshowTask = null;
        }
    }

    private Article getArticle() {
        // The content context's dynamic content is cast to Article; it is used as the key for
        // registering child overlays.
        return (Article) _contentContext.getDynamicContent();
    }

    private boolean hasClickBinding() {
        // Scanned on every call; true if any binding is an on-event binding of type CLICK.
        for (IOverlayBinding binding : _overlay.bindings) {
            if (binding instanceof OnEventOverlayBinding && ((OnEventOverlayBinding) binding).type == OnEventOverlayBinding.Type.CLICK) {
                return true;
            }
        }
        return false;
    }

    private void dispatchEvent(OnEventOverlayBinding.Type type) {
        IBindableOverlayView.Event event = new IBindableOverlayView.Event();
        event.view = this;
        event.type = type;
        _eventSignal.dispatch(event);
    }

    //-------------------------------------------------------------------------------------------
    // IOverlayActionTarget
    //-------------------------------------------------------------------------------------------

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate executionDelegate, OnEventOverlayBinding.Type triggeringEventType) {
        // Runs on the UI thread because changeState and the slideshow field are used there. The
        // delegate is finished at the end for every branch except a slideshow that starts.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (action instanceof ChangeStateOverlayAction) {
                    int index = _stateIds.indexOf(((ChangeStateOverlayAction) action).state);
                    // An unknown state id changes nothing, but the action is still reported done.
                    if (index >= 0) {
                        changeState(index, _overlay.stateTransitionDuration);
                    }
                } else if (action instanceof NextStateOverlayAction) {
                    NextStateOverlayAction next = (NextStateOverlayAction) action;
                    int index = nextIndex(next.isForwardDirection, next.stopAtEnd);
                    if (index >= 0) {
                        changeState(index, _overlay.stateTransitionDuration);
                    }
                } else if (action instanceof ResetOverlayAction) {
                    stopSlideshow();
                    // Stops the slideshow, then jumps without a fade to the hidden or default
                    // state, as set up in the constructor.
                    changeState(_overlay.hiddenUntilTriggered ? -1 : defaultIndex(), 0);
                } else if (action instanceof PlaySlideshowOverlayAction) {
                    PlaySlideshowOverlayAction slideshow = (PlaySlideshowOverlayAction) action;
                    // With toggle set and a slideshow running, this action stops it instead. The
                    // running slideshow's delegate is then finished by its done(), and this one by
                    // the call below.
                    if (!(slideshow.toggle && _slideshowTask != null && !_slideshowTask.isDone())) {
                        // The slideshow task reports done when it ends.
                        startSlideshow(slideshow, executionDelegate);
                        return;
                    }
                    stopSlideshow();
                } else if (action instanceof StopOverlayAction || action instanceof PauseOverlayAction) {
                    // Stop and pause act the same: the slideshow ends and the current state stays.
                    stopSlideshow();
                } else {
                    DpsLog.w(DpsLogCategory.OVERLAYS, "MultiStateOverlayView: unhandled action %s", action);
                }
                executionDelegate.done();
            }
        });
    }

    //-------------------------------------------------------------------------------------------
    // IBindableOverlayView
    //-------------------------------------------------------------------------------------------

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService service) {
        // Only the children of the state now shown are registered.
        if (_currentView != null) {
            for (IOverlayView child : _currentView.getOverlayViews()) {
                service.registerOverlay(getArticle(), child.getData(), child.getView());
            }
        }
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService service) {
        if (_currentView != null) {
            for (IOverlayView child : _currentView.getOverlayViews()) {
                service.unregisterOverlay(getArticle(), child.getData());
            }
        }
    }

    /**
     * A match on the "state" attribute switches to the state its binding names.
     */
    @Override
    public void handleMatch(MatchOverlayBinding binding, boolean valueMatches) {
        if (STATE_PROPERTY.equals(binding.attributeToSet)) {
            // The binding's value for the match result is looked up among the state ids. Unknown
            // ids are ignored, and the change is posted because this may be called off the UI
            // thread.
            final int index = _stateIds.indexOf(valueMatches ? binding.valueToSetIfMatch : binding.valueToSetIfNoMatch);
            if (index >= 0) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        changeState(index, _overlay.stateTransitionDuration);
                    }
                });
            }
        }
    }

    //-------------------------------------------------------------------------------------------
    // Swipes
    //-------------------------------------------------------------------------------------------

    private boolean isHorizontalSwipe() {
        return _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL
                || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
    }

    private boolean isVerticalSwipe() {
        return _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL
                || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
    }

    private boolean isReverseSwipe() {
        return _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE
                || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
    }

    /**
     * Swiping toward the start of the axis (left or up) moves forward, unless reversed.
     */
    private void swipe(boolean towardStart) {
        // Left or up means forward, and the reverse behaviors flip that. Without circular view the
        // ends stop the swipe: nextIndex gives -1 and nothing changes.
        int index = nextIndex(towardStart != isReverseSwipe(), !_overlay.circularViewEnabled);
        if (index >= 0) {
            changeState(index, _overlay.stateTransitionDuration);
        }
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            _swipeDistance = 0;
            // Claims the touch only when swiping or a click binding needs it.
            return isHorizontalSwipe() || isVerticalSwipe() || hasClickBinding();
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (!hasClickBinding()) {
                return false;
            }
            dispatchEvent(OnEventOverlayBinding.Type.CLICK);
            return true;
        }

        @Override
        public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D delta) {
            // Movement on the swipe axis only; nothing is taken while hidden.
            int along = isHorizontalSwipe() ? delta.x : isVerticalSwipe() ? delta.y : 0;
            if (along == 0 || _currentIndex < 0) {
                return null;
            }
            OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
            descriptor.consumed = isHorizontalSwipe() ? new OnGestureListener.Vector2D(delta.x, 0) : new OnGestureListener.Vector2D(0, delta.y);
            // The other axis is handed back for outer views to use.
            descriptor.delta = new OnGestureListener.Vector2D(delta.x - descriptor.consumed.x, delta.y - descriptor.consumed.y);
            return descriptor;
        }

        @Override
        public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D delta, OnGestureListener.Vector2D scroll, OnGestureListener.ScrollDescriptor current) {
            OnGestureListener.ScrollDescriptor descriptor = current != null ? current : canScroll(delta);
            if (descriptor == null) {
                return delta;
            }
            _swipeDistance += isHorizontalSwipe() ? descriptor.consumed.x : descriptor.consumed.y;
            return descriptor.delta;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Clearing the distance keeps a later onUp in the same gesture from counting the drag
            // a second time.
            _swipeDistance = 0;
            if (isHorizontalSwipe() && Math.abs(velocityX) > Math.abs(velocityY)) {
                swipe(velocityX < 0);
                return true;
            }
            if (isVerticalSwipe() && Math.abs(velocityY) > Math.abs(velocityX)) {
                swipe(velocityY < 0);
                return true;
            }
            return false;
        }

        @Override
        public boolean onUp(MotionEvent e) {
            int size = isHorizontalSwipe() ? getWidth() : getHeight();
            // The drag must pass a quarter of the view along the axis: on an 800 px wide view,
            // more than 200 px. For example, +250 px calls swipe(true).
            boolean swiped = _swipeDistance != 0 && Math.abs(_swipeDistance) > size / 4;
            if (swiped) {
                // A positive distance scrolls toward the end, which is a swipe toward the start.
                swipe(_swipeDistance > 0);
            }
            _swipeDistance = 0;
            return swiped;
        }

        @Override
        public void onCancel() {
            _swipeDistance = 0;
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    //-------------------------------------------------------------------------------------------
    // IScalableContent and IOverlayView
    //-------------------------------------------------------------------------------------------

    @Override
    public void setScalingFactor(float scalingFactor, float contentToFitScale, Rect viewport, boolean animate) {
        // Kept for children created later, then passed on to the current one.
        _anchorScale = scalingFactor;
        _currentScale = contentToFitScale;
        _viewport = viewport;
        if (_currentView != null) {
            _currentView.setScalingFactor(scalingFactor, contentToFitScale, viewport, animate);
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean animate) {
        _viewport = viewport;
        if (_currentView != null) {
            _currentView.setViewportWhenScaled(viewport, animate);
        }
    }

    @Override
    public MultiStateOverlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycle) {
        // Counts only the current child; a child still fading out is not included.
        return _currentView == null ? 0 : _currentView.getMemoryEstimate(lifecycle);
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Without a child there is nothing to set, so it reports false.
        return _currentView != null && _currentView.setLayerType(layerType);
    }
}
