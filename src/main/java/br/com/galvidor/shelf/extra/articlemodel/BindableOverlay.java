/*
 * Overlay that carries bindings in a list created empty by the constructor; the field is final, so
 * the list is filled but never replaced.
 */
package br.com.galvidor.shelf.extra.articlemodel;

import java.util.ArrayList;
import java.util.List;

public abstract class BindableOverlay extends Overlay
{
    /* public */
    public final List<IOverlayBinding> bindings;

    public BindableOverlay(String elementId)
    {
        super(elementId);

        bindings = new ArrayList<IOverlayBinding>();
    }
}
