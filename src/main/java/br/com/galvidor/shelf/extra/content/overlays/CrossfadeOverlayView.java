/*
 * Turns a CrossfadeView into an overlay view by adding the overlay model and its content context,
 * which it only stores and returns. All crossfade behavior comes from the base class.
 */
package br.com.galvidor.shelf.extra.content.overlays;

import android.app.Activity;

import br.com.galvidor.shelf.extra.articlemodel.Overlay;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.content.CrossfadeView;
import br.com.galvidor.shelf.extra.content.IContent;
import br.com.galvidor.shelf.extra.content.LoadPriority;
import br.com.galvidor.shelf.extra.signal.SignalFactory;

public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {

    /**
     * Held only to answer getData and getContentContext.
     */
    private final DynamicContentContext _contentContext;
    private final Overlay _overlay;

    /**
     * See CrossfadeView constructor
     */
    public CrossfadeOverlayView(final Activity activity,
                                final LoadPriority.ContentType contentType,
                                final IContent viewA,
                                final IContent viewB,
                                final IContent proxyView,
                                final SignalFactory signalFactory,
                                final DynamicContentContext contentContext, final Overlay overlay, 
                                final int animationDurationMs) {
        // Every view, priority and animation argument passes unchanged to CrossfadeView.
        super(activity, contentType, viewA, viewB, proxyView, signalFactory, animationDurationMs);
        _contentContext = contentContext;
        _overlay = overlay;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }
}
