/*
 * Singleton, injectable factory that builds the lifecycle delegates for web-based content, namely
 * HTML assets and web overlays. Each method passes its arguments unchanged to the matching
 * delegate constructor and returns the new delegate without keeping a reference to it.
 * HtmlAssetLifecycleDelegate's constructor is package-private, so code outside this package
 * obtains one through this factory. Every call creates a separate delegate, so no state is shared
 * between the content items.
 */
package br.com.galvidor.shelf.extra.content.delegates;

import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.content.LoadPriority;
import br.com.galvidor.shelf.extra.content.overlays.web.WebOverlayView;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.webview.DpsAbstractWebView;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentLifecycleDelegateFactory {

    //-------------------------------------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------------------------------------

    @Inject
    public ContentLifecycleDelegateFactory() {
    }

    //-------------------------------------------------------------------------------------------
    // Delegate Creation
    //-------------------------------------------------------------------------------------------

    public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(DpsAbstractWebView dpsAbstractWebView,
                                                                       LoadPriority.ContentType contentType, SignalFactory signalFactory,
                                                                       ThreadUtils threadUtils) {
        // The web view serves as both the content the base class tracks and the view that gets
        // loaded, unloaded and released.
        return new HtmlAssetLifecycleDelegate(dpsAbstractWebView, contentType, signalFactory, threadUtils);
    }

    public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(WebOverlayView webOverlayView,
                                                                         boolean shouldAutoStart,
                                                                         int autoStartDelay,
                                                                         CollectionContext collectionContext,
                                                                         Executor animationQueue,
                                                                         SignalFactory signalFactory,
                                                                         ThreadUtils threadUtils) {
        // The auto-start flag, delay, collection context and animation executor are forwarded
        // without any checks.
        return new WebOverlayLifecycleDelegate(webOverlayView, shouldAutoStart, autoStartDelay,
                collectionContext, animationQueue, signalFactory, threadUtils);
    }

}
