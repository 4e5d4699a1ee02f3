/*
 * Tracks where a content item sits relative to the visible window, as a lifecycle state plus a
 * WindowLocation, and derives a LoadPriority from the content type, state and sub-priority. Each
 * lifecycle callback saves the old state before setting the new one, so that leaving IN_VIEW by
 * any path calls the onExitInView hook, which subclasses override. The delegate also holds a ready
 * state, and each change to it dispatches the content to the ready-to-display handlers. A set of
 * visibility blockers keeps the content view INVISIBLE while any blocker is present.
 */
package br.com.galvidor.shelf.extra.content.delegates;

import android.view.View;

import br.com.galvidor.shelf.extra.collectionview.controller.WindowLocation;
import br.com.galvidor.shelf.extra.content.IContent;
import br.com.galvidor.shelf.extra.content.LoadPriority;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

public class ContentLifecycleDelegate implements IContentLifecycle {

    //-------------------------------------------------------------------------------------------
    // Data Members
    //-------------------------------------------------------------------------------------------

    protected LoadPriority _loadPriority;
    /**
     * _prevState holds the state from before the latest transition; the callbacks use it only to
     * detect a move out of IN_VIEW.
     */
    protected LifecycleState _state = LifecycleState.OUTSIDE;
    protected LifecycleState _prevState = LifecycleState.OUTSIDE;
    /**
     * Null while OUTSIDE or EXIT_FAR; onFar and onNear take it from the caller, and onInView sets
     * it to IN_VIEW.
     */
    protected WindowLocation _location = null;
    protected boolean _isFocused = false;
    /**
     * Holds the objects that are currently hiding the content; when changed through
     * add/removeVisibilityBlocker, the view is INVISIBLE exactly while this set is non-empty.
     */
    protected final Set<Object> _visibilityBlockers = new HashSet<Object>();
    protected ReadyState _readyState = ReadyState.NONE;
    protected final IContent _content;
    protected final LoadPriority.ContentType _contentType;
    private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
    /**
     * Mirrors the handlers registered on the signal so that adding a handler twice registers it
     * once, and removing an unknown handler never touches the signal.
     */
    private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;
    /**
     * Dispatches the visibility set using {@link View} visibility constants.
     */
    private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;

    //-------------------------------------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------------------------------------

    public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType,
                                    SignalFactory signalFactory) {
        _content = content;
        _contentType = contentType;
        // Each delegate gets its own two signals, so handlers never cross between content items.
        _readyToDisplaySignal = signalFactory.createSignal();
        _readyToDisplayHandlers = new HashSet<Signal.Handler<IContent>>();
        _changingVisibilitySignal = signalFactory.createSignal();
    }

    //-------------------------------------------------------------------------------------------
    // IContentLifecycle
    //-------------------------------------------------------------------------------------------

    @Override
    public void onOutside() {
        // The old state must be saved first; the IN_VIEW check below reads it after _state is
        // overwritten.
        _prevState = _state;
        _state = LifecycleState.OUTSIDE;
        _location = null;
        // onExitInView fires only on the transition out of IN_VIEW, so a repeated onOutside call
        // does not fire it again.
        if (_prevState == LifecycleState.IN_VIEW)
            onExitInView();
    }

    @Override
    public void onFar(int subPriority, WindowLocation location) {
        _prevState = _state;
        _state = LifecycleState.FAR;
        _location = location;
        // Runs after _state is set because updateLoadPriority compares against _state; for
        // example, FAR with subPriority 3 yields LoadPriority(type, FAR, 3).
        updateLoadPriority(subPriority);
        if (_prevState == LifecycleState.IN_VIEW)
            onExitInView();
    }

    @Override
    public void onNear(int subPriority, WindowLocation location) {
        _prevState = _state;
        _state = LifecycleState.NEAR;
        _location = location;
        updateLoadPriority(subPriority);
        if (_prevState == LifecycleState.IN_VIEW)
            onExitInView();
    }

    @Override
    public void onInView() {
        _prevState = _state;
        _state = LifecycleState.IN_VIEW;
        _location = WindowLocation.IN_VIEW;
        // In view always uses sub-priority 0, and no exit hook runs here, so IN_VIEW followed by
        // IN_VIEW produces no disappear.
        updateLoadPriority(0);
    }

    @Override
    public void onExitFar() {
        _prevState = _state;
        _state = LifecycleState.EXIT_FAR;
        _location = null;

        // Drops the priority and every ready handler from both the signal and the mirror set,
        // keeping them consistent so that a later add registers again; a following onFar or onNear
        // builds a fresh priority because this one is null.
        _loadPriority = null;
        _readyToDisplaySignal.removeAll();
        _readyToDisplayHandlers.clear();

        if (_prevState == LifecycleState.IN_VIEW)
            onExitInView();
    }

    /**
     * Empty hook invoked by the other transitions when they leave IN_VIEW.
     */
    @Override
    public void onExitInView() {
    }

    @Override
    public void onFocus() {
        _isFocused = true;
    }

    @Override
    public void onUnfocus() {
        _isFocused = false;
    }

    @Override
    public synchronized LifecycleState getLifecycleState() {
        return _state;
    }

    public synchronized WindowLocation getWindowLocation() {
        return _location;
    }

    @Override
    public synchronized boolean isFocused() {
        return _isFocused;
    }

    @Override
    public void setReadyState(ReadyState state) {
        // This locks on this delegate, the same lock the synchronized getters use.
        synchronized (this) {
            // Dispatches only on a real change: NONE to PARTIAL notifies, PARTIAL to PARTIAL does
            // not. Handlers run while this delegate's lock is held.
            if (_readyState != state) {
                _readyState = state;
                _readyToDisplaySignal.dispatch(_content);
            }
        }
    }

    public synchronized LoadPriority getLoadPriority() {
        return _loadPriority;
    }

    @Override
    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        if (_readyToDisplayHandlers.add(handler)) {
            _readyToDisplaySignal.add(handler);
        }
    }

    @Override
    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        if (_readyToDisplayHandlers.remove(handler)) {
            _readyToDisplaySignal.remove(handler);
        }

    }

    @Override
    public ReadyState getReadyState() {
        synchronized (this) {
            return _readyState;
        }
    }

    @Override
    public boolean addVisibilityBlocker(Object blocker) {
        final boolean wasBlockerAdded;

        // Only the first blocker hides the view, and true means the visibility changed, not merely
        // that the blocker was stored: adding A returns true, then B returns false, and adding A
        // again returns false.
        if (_visibilityBlockers.add(blocker) && _visibilityBlockers.size() == 1) {
            setContentVisibility(blocker, View.INVISIBLE);
            wasBlockerAdded = true;
        }
        else {
            wasBlockerAdded = false;
        }

        return wasBlockerAdded;
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker) {
        final boolean wasBlockerRemoved;

        // The view is shown again only when the last blocker leaves; removing an unknown blocker,
        // or one of two blockers, returns false.
        if (_visibilityBlockers.remove(blocker) && _visibilityBlockers.isEmpty()) {
            setContentVisibility(blocker, View.VISIBLE);
            wasBlockerRemoved = true;
        }
        else {
            wasBlockerRemoved = false;
        }

        return wasBlockerRemoved;
    }

    /**
     * Sets the content view visibility.
     * @param visibility {@link View} visibility constant.
     */
    protected void setContentVisibility(Object blocker, int visibility) {
        // The same constant set on the view is then sent to the changing-visibility listeners.
        _content.getView().setVisibility(visibility);
        _changingVisibilitySignal.dispatch(visibility);
    }

    @Override
    public Signal<Integer> getChangingVisibilitySignal() {
        return _changingVisibilitySignal;
    }

    //-------------------------------------------------------------------------------------------
    // Lifecycle utils
    //-------------------------------------------------------------------------------------------

    protected void updateLoadPriority(int subPriority) {
        // Keeps the existing LoadPriority when type, state and sub-priority all match, and
        // allocates a new one only on a change or after onExitFar has nulled it.
        if (_loadPriority == null
                || _loadPriority.getContentType() != _contentType
                || _loadPriority.getLifecycleState() != _state
                || _loadPriority.getSubPriority() != subPriority) {
            _loadPriority = new LoadPriority(_contentType, _state, subPriority);
        }
    }

}
