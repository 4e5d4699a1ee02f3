/*
 * A SearchView that turns down a FOCUS_DOWN request arriving with no previously focused rectangle,
 * and passes every other focus request on to the standard SearchView handling.
 */
package br.com.galvidor.shelf.extra.search;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.SearchView;
import android.view.View;

public class DpsSearchView extends SearchView {

    public DpsSearchView(final Context context) {
        super(context);
    }

    @Override
    public boolean requestFocus(final int direction, final Rect previouslyFocusedRect) {
        if (View.FOCUS_DOWN == direction && previouslyFocusedRect == null) {
            // Recusa o foco vindo de baixo quando não há retângulo de origem.
            return false;
        } else {
            // Other directions, and FOCUS_DOWN with a known source rectangle, keep the default
            // behaviour and its result.
            return super.requestFocus(direction, previouslyFocusedRect);
        }
    }
}
