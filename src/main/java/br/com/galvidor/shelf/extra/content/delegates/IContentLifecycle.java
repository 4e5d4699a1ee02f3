package br.com.galvidor.shelf.extra.content.delegates;

import br.com.galvidor.shelf.extra.collectionview.controller.WindowLocation;
import br.com.galvidor.shelf.extra.content.IContent;
import br.com.galvidor.shelf.extra.signal.Signal;

/**
 * The states are ordered. Code compares ordinals, so EXIT_FAR < OUTSIDE < FAR < NEAR < IN_VIEW
 * must keep this order.
 */
public interface IContentLifecycle {

    //-------------------------------------------------------------------------------------------
    // Enums
    //-------------------------------------------------------------------------------------------

    enum LifecycleState {

        /**
         * Used externally to instruct to do a final unloading (release resources) on the content
         * that is about to be exited from the near area ending also the content's usage by the
         * system.
         */
        EXIT_FAR,

        /**
         * Indicates that the content is not used by the system even though it may be in the near
         * area. An example is if the content is still within the proximity and it was removed
         * recently from the adapter.
         */
        OUTSIDE,
        /**
         * FAR, NEAR and IN_VIEW are the states that hold a window location and a load priority.
         */
        FAR,
        NEAR,
        IN_VIEW
    }

    /**
     * A change between these values fires the ready-to-display signal.
     */
    enum ReadyState {
        NONE,
        PARTIAL,
        FULL
    }

    //-------------------------------------------------------------------------------------------
    // Lifecycle Methods
    //-------------------------------------------------------------------------------------------

    /**
     * This will ensure that this content object will no longer be used or held by any outside
     * reference.
     */
    void onOutside();

    /**
     * The content should unload content and release any resources about to be exit from the near
     * are.
     */
    void onFar(int index, WindowLocation location);

    /**
     * Content should restore it's state to what it was before being unloaded.
     */
    void onNear(int index, WindowLocation location);

    /**
     * The content should start and do any other work that is needed while displaying to the user.
     */
    void onInView();

    /**
     * Content should prepare for being taken out of view, this may include stopping content and
     * saving it's state.
     */
    void onExitInView();

    /**
     * Content should unload and null out any unneeded references to resource loaded in far.
     */
    void onExitFar();

    //-------------------------------------------------------------------------------------------
    // Focus
    //-------------------------------------------------------------------------------------------

    void onFocus();

    /**
     * Implementations may treat losing focus differently depending on the current lifecycle state.
     */
    void onUnfocus();

    //-------------------------------------------------------------------------------------------
    // Queries
    //-------------------------------------------------------------------------------------------

    LifecycleState getLifecycleState();

    boolean isFocused();

    //-------------------------------------------------------------------------------------------
    // Ready Display
    //-------------------------------------------------------------------------------------------

    void setReadyState(ReadyState state);

    void addReadyToDisplayHandler(Signal.Handler<IContent> handler);

    void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);

    ReadyState getReadyState();

    /**
     * Returns true only when this call hid the content, that is, when it added the first blocker.
     */
    boolean addVisibilityBlocker(Object blocker);

    /**
     * Returns true only when this call showed the content again, that is, when it removed the last
     * blocker.
     */
    boolean removeVisibilityBlocker(Object blocker);

    /**
     * Dispatches View.VISIBLE or View.INVISIBLE each time a blocker change alters visibility.
     */
    Signal<Integer> getChangingVisibilitySignal();

}
