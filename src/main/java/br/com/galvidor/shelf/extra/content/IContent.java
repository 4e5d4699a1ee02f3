package br.com.galvidor.shelf.extra.content;

import android.view.View;

import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;

/**
 * Content that can be shown as a view and whose memory use and lifecycle are managed.
 */
public interface IContent {

    /**
     * Returns the main view for this content object.
     */
    View getView();

    /**
     * Estimated memory use of this content when it is in the given lifecycle state.
     */
    int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycle);

    IContentLifecycle getLifecycleDelegate();

    /**
     * Sets the layer type of the underlying content view.
     * @param layerType the layer type.
     * @return true if the layer type could be set, false if not.
     */
    boolean setLayerType(int layerType);

}
