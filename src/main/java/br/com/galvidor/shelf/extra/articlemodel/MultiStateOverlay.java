/*
 * Overlay that switches among named states, each holding child overlays, with swipe,
 * circular-view, hidden-until-triggered and transition-duration settings.
 */
package br.com.galvidor.shelf.extra.articlemodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiStateOverlay extends BindableOverlay
{
    public SwipeBehavior swipeBehavior = SwipeBehavior.NONE;
    public boolean hiddenUntilTriggered = false;
    public boolean circularViewEnabled = false;
    public int stateTransitionDuration = 500;
    /* public */
    public State defaultState;
    /**
     * LinkedHashMap keeps states in insertion order and keyed by id; the map is final and created
     * empty, but its entries change.
     */
    public final Map<String, State> states;

    public MultiStateOverlay(String elementId)
    {
        super(elementId);

        states = new LinkedHashMap<String, MultiStateOverlay.State>();
    }

    public static enum SwipeBehavior
    {
        NONE,
        VERTICAL,
        VERTICAL_REVERSE,
        HORIZONTAL,
        HORIZONTAL_REVERSE,
    }

    /**
     * A named state owning a list of child overlays and a back-reference to the overlay that owns
     * it.
     */
    public static class State
    {
        /* public */
        public final String id;
        public final MultiStateOverlay parent;
        public final List<Overlay> children;

        public State(String name, MultiStateOverlay owner)
        {
            id = name;
            parent = owner;
            children = new ArrayList<Overlay>();
        }

        /**
         * Returns the id, so a state prints as its name.
         */
        @Override
        public String toString()
        {
            return id;
        }
    }
}
