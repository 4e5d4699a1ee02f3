package br.com.galvidor.shelf.extra.collectionview.controller;

import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle.LifecycleState;

/**
 * Enumerates the nine collection window positions.
 */
public enum WindowLocation {
    /** The entity controller whose element view is displayed full-screen. */
    IN_VIEW(IContentLifecycle.LifecycleState.IN_VIEW, 0, 0, true),

    /** The view controllers for entities located to the immediate right. */
    NEAR_RIGHT(IContentLifecycle.LifecycleState.NEAR, 1, 0, true),

    /** The view controllers for entities located to the immediate down. */
    NEAR_DOWN(IContentLifecycle.LifecycleState.NEAR, 1, 1, true),

    /** The view controllers for entities located to the immediate left. */
    NEAR_LEFT(IContentLifecycle.LifecycleState.NEAR, -1, 2, true),

    /** The view controllers for entities located to the immediate up. */
    NEAR_UP(IContentLifecycle.LifecycleState.NEAR, -1, 3, true),

    /** The view controllers for entities located to the far right. */
    FAR_RIGHT(IContentLifecycle.LifecycleState.FAR, 2, 0, true),

    /** The view controllers for entities located to the far down. */
    FAR_DOWN(IContentLifecycle.LifecycleState.FAR, 2, 1, true),

    /** The view controllers for entities located to the far left. */
    FAR_LEFT(IContentLifecycle.LifecycleState.FAR, -2, 2, true),

    /** The view controllers for entities located to the far up. */
    FAR_UP(IContentLifecycle.LifecycleState.FAR, -2, 3, true);

    /**
     * The initial state is kept so reset can bring the mutable state back to it.
     */
    private final LifecycleState _initialState;
    /**
     * Enum constants are shared across the process, so this mutable state is global to each
     * location. Unlike the enabled flag it is not volatile, so a change made on one thread is not
     * guaranteed to be seen on another.
     */
    private LifecycleState _state;
    /**
     * The sign gives the direction, positive for right and down and negative for left and up, and
     * the size gives the ring: 1 for near, 2 for far, 0 for in view.
     */
    private final int _distanceFromCenter;
    /**
     * This orders locations that share a distance. Right and down come before left and up, for
     * example NEAR_RIGHT=0, NEAR_DOWN=1, NEAR_LEFT=2 and NEAR_UP=3.
     */
    private final int _subPriorityWithinWindow;
    /**
     * Volatile so that a change made on one thread is seen by readers on other threads; every
     * location starts enabled.
     */
    private volatile boolean _enabled;

    WindowLocation(LifecycleState initialState,
                   int distanceFromCenter,
                   int subPriorityWithinWindow,
                   boolean enabled)
    {
        _initialState = initialState;
        _state = initialState;
        _distanceFromCenter = distanceFromCenter;
        _subPriorityWithinWindow = subPriorityWithinWindow;
        _enabled = enabled;
    }

    /**
     * Gets the current state of this location.
     */
    public LifecycleState getLifecycleState() {
        return _state;
    }

    /**
     * Sets the current state of this location.
     */
    public void setLifecycleState(LifecycleState lifecycleState) {
        this._state = lifecycleState;
    }

    /**
     * Gets the distance from the {@link #IN_VIEW} window location.
     */
    public int getDistanceFromInView() {
        return _distanceFromCenter;
    }

    /**
     * Gets the sub-priority of this window location within window priority grouping.
     */
    public int getSubPriorityWithinWindow() {
        return _subPriorityWithinWindow;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean enabled) {
        this._enabled = enabled;
    }

    /**
     * Restores the state this location was created with.
     */
    public void reset() {
        // Only the lifecycle state is restored; the enabled flag keeps its current value.
        this._state = this._initialState;
    }
}
