/*
 * Shows an overlay whose content loads in a web view and keeps that view at its original on-screen
 * size while the surrounding content zooms. The constructor passes the overlay's id, URI and
 * display flags to the DpsAbstractWebView base. It then builds an OverlayTracker from the overlay,
 * article and collection element, creates a lifecycle delegate from the overlay's auto-start
 * settings, and runs postConstructInitialize. setScalingFactor applies the zoom ratio to the inner
 * web view and shrinks its layout by the same ratio. It relies on the top-left pivot set in the
 * constructor and on the layout size captured the first time it scales.
 */
package br.com.galvidor.shelf.extra.content.overlays.web;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.View;

import br.com.galvidor.shelf.extra.analytics.OverlayTracker;
import br.com.galvidor.shelf.extra.articlemodel.Overlay;
import br.com.galvidor.shelf.extra.articlemodel.WebviewOverlay;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.content.IScalableContent;
import br.com.galvidor.shelf.extra.content.delegates.ContentLifecycleDelegateFactory;
import br.com.galvidor.shelf.extra.content.overlays.IOverlayView;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.webview.DpsAbstractWebView;
import br.com.galvidor.shelf.extra.webview.IDpsWebViewSetting;

import javax.inject.Inject;

/**
 * This view is used to render overlays that use a web view to load their contents.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements IScalableContent, IOverlayView {

    /**
     * The overlay model this view was built from; getArticleOverlay and getData both return it.
     */
    private final WebviewOverlay _overlay;
    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    /**
     * Ratio of current to anchor scale from the last setScalingFactor call; it starts at 0, so the
     * first call with a non-zero ratio always applies.
     */
    private float _localScalingFactor;
    private final OverlayTracker _tracker;
    /**
     * Layout size of the web view, captured the first time it is scaled, so each resize starts
     * from the unscaled size instead of compounding on the previous one.
     */
    private int _origHeight, _origWidth;

    public WebOverlayView(final CollectionContext collectionContext,
                          final DynamicContentContext contentContext,
                          final WebviewOverlay overlay,
                          final SignalFactory signalFactory,
                          final ThreadUtils threadUtils) {

        super(IDpsWebViewSetting.WebViewType.OVERLAY,
                collectionContext,
                contentContext,
                overlay.id,
                ((Article) contentContext.getDynamicContent()).isMigrated());
        _overlay = overlay;
        _tracker = new OverlayTracker(_overlay, (Article) contentContext.getDynamicContent(), collectionContext.getCollectionElement());

        _uri = _overlay.uri;
        _scaleContentToFit = _overlay.scaleContentToFit;
        _useTransparentBackground = _overlay.useTransparentBackground;
        _userInteractionEnabled = _overlay.userInteractionEnabled;
        // The overlay's autoStart flag and autoStartDelay go to the delegate, together with the
        // base class's collection context and background executor.
        _lifecycleDelegate = this._contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this,
                                                                                                     overlay.autoStart,
                                                                                                     overlay.autoStartDelay,
                                                                                                     _collectionContext,
                                                                                                     _backgroundExecutor,
                                                                                                     signalFactory,
                                                                                                     threadUtils);
        // Called only after the URI, display flags and lifecycle delegate have all been assigned
        // above.
        postConstructInitialize();

        if (this._overlay.contentDescriptionForAutomation != null) {
            this._dpsCordovaWebView.getView().setContentDescription(this._overlay.contentDescriptionForAutomation);
        }
        // A pivot at the top-left corner makes setScaleX and setScaleY grow the view from its
        // origin, which matches setScalingFactor changing width and height while the top-left
        // stays put.
        _dpsCordovaWebView.getView().setPivotX(0);
        _dpsCordovaWebView.getView().setPivotY(0);
    }

    public WebviewOverlay getArticleOverlay() {
        return _overlay;
    }

    @Override
    public void unloadContent() {
        super.unloadContent();
    }

    /** {@inheritDoc} */
    @Override
    public Overlay getData() {
        return _overlay;
    }

    /** {@inheritDoc} */
    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    @Override
    public void setScalingFactor(final float anchorScalingFactor, final float currentScalingFactor, Rect parentViewport, boolean onScaleEnd) {
        final float previousScaleFactor = this._localScalingFactor;
        // Example: anchor 2.0 and current 3.0 give 1.5, and equal scales give 1.0, so the view
        // reacts only to zoom relative to the anchor level.
        this._localScalingFactor = currentScalingFactor / anchorScalingFactor;

        // Exact comparison skips all view work when the ratio has not changed since the last call.
        if (Float.compare(this._localScalingFactor, previousScaleFactor) != 0) {
            View currentView = this._dpsCordovaWebView.getView();
            currentView.setScaleX(this._localScalingFactor);
            currentView.setScaleY(this._localScalingFactor);
            if (currentView.getLayoutParams() != null) {
                // A stored value below 1 means nothing has been captured yet, so the first
                // positive size read is kept for later calls.
                if (this._origHeight < 1) {
                    this._origHeight = currentView.getLayoutParams().height;
                }
                if (this._origWidth < 1) {
                    this._origWidth = currentView.getLayoutParams().width;
                }

                // The layout size is divided by the drawn scale. An original height of 600 at
                // scale 1.5 becomes 400 and, drawn at 1.5, still covers 600 pixels, so the
                // on-screen size stays the same while the content renders 1.5 times larger.
                currentView.getLayoutParams().height = Math.round(this._origHeight / this._localScalingFactor);
                currentView.getLayoutParams().width = Math.round(this._origWidth / this._localScalingFactor);
            }
        }
    }

    /**
     * Does nothing; this view ignores viewport changes while scaled.
     */
    @Override
    public void setViewportWhenScaled(Rect parentViewport, boolean isViewInMotion) { }

    /**
     * The tracker is created once in the constructor and shared by every caller.
     */
    public OverlayTracker getTracker() {
        return this._tracker;
    }
}
