/*
 * Content that represents one overlay, exposing that overlay's data and its dynamic content
 * context.
 */
package br.com.galvidor.shelf.extra.content.overlays;

import br.com.galvidor.shelf.extra.articlemodel.Overlay;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.content.IContent;

public interface IOverlayView extends IContent
{
    Overlay getData();
    DynamicContentContext getContentContext();
}
