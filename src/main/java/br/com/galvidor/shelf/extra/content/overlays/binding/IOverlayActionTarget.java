package br.com.galvidor.shelf.extra.content.overlays.binding;

import br.com.galvidor.shelf.extra.articlemodel.OnEventOverlayBinding;
import br.com.galvidor.shelf.extra.articlemodel.OverlayAction;

/**
 * Something that can run overlay actions on request, reporting back through an ExecutionDelegate.
 */
public interface IOverlayActionTarget {

    public interface ExecutionDelegate {
        /**
         * Must be called when the action has been executed either successfully, unsuccessfully, or cancelled externally.
         */
        public void done();
        /**
         * Cancels the action; the target must still call done() afterwards.
         */
        public void cancel();
    }

    /**
     * Called when an action is to be executed on this target.
     * The implementation must call executionDelegate.done() after the action has been executed successfully, unsuccessfully, or
     * cancelled externally.
     */
    public void executeAction(OverlayAction action, ExecutionDelegate executionDelegate, OnEventOverlayBinding.Type triggeringEventType);
}
