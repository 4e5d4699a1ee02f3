package br.com.galvidor.shelf.extra.content.overlays.binding;

import br.com.galvidor.shelf.extra.articlemodel.MatchOverlayBinding;
import br.com.galvidor.shelf.extra.articlemodel.OnEventOverlayBinding;
import br.com.galvidor.shelf.extra.content.overlays.IOverlayView;
import br.com.galvidor.shelf.extra.signal.Signal;

/**
 * Contract for an overlay view that can send and receive binding commands.
 */
public interface IBindableOverlayView extends IOverlayView {

    /**
     * Return a signal that will dispatch events when a named property changes.
     */

    Signal<PropertyChange> getPropertyChangeSignal();

    /**
     * A plain mutable holder; the fields are public and may be null until the sender fills them
     * in.
     */
    public static final class PropertyChange {
        public IBindableOverlayView view;
        public String name;
        public String value;
    }

    /**
     * Return a signal that dispatches events of a binding event type raised by this view.
     */
    Signal<Event> getEventSignal();

    /**
     * A plain mutable holder for one event, pairing the source view with the binding event type.
     */
    public static final class Event {
        public IBindableOverlayView view;
        public OnEventOverlayBinding.Type type;
    }

    /**
     * Register all the viewActionTargets that can have viewActions executed on them from this view.
     */
    void registerChildrenForBinding(OverlayBindingActionService service);

    /**
     * Unregister viewActionTargets.
     */
    void unregisterChildrenForBinding(OverlayBindingActionService service);

    /**
     * Handle binding matches and show/hide/transition the view accordingly
     */
    void handleMatch(MatchOverlayBinding binding, boolean forceImmediate);
}
