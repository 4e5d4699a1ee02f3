/*
 * Contract for saving an arbitrary data object for an overlay and retrieving it later.
 */
package br.com.galvidor.shelf.extra.content.overlays;

import br.com.galvidor.shelf.extra.articlemodel.Overlay;

public interface IOverlayDataStore
{
    public void storeDataForOverlay(Overlay overlay, Object data);
    public Object retrieveDataForOverlay(Overlay overlay);
}
