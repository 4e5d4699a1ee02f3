/*
 * Per-web-view context that joins a fixed activity and settings source with collaborators supplied
 * later through config. Settings getters forward straight to IDpsWebViewSetting. The other getters
 * and callbacks read the configured collaborators and fall back to false, null or doing nothing
 * when one is unset, so the object can be used before config or with some collaborators left null.
 */
package br.com.galvidor.shelf.extra.webview;

import android.view.GestureDetector;
import android.view.MotionEvent;

import br.com.galvidor.shelf.extra.articlemodel.Overlay;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnDoubleTapListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.HasOnGestureListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.OnGestureListener;
import br.com.galvidor.shelf.extra.collectionview.gesture.VisibilityOverrider;
import br.com.galvidor.shelf.extra.content.IContent;
import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.content.overlays.IOverlayView;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.utils.DpsActivity;

public class DpsWebViewContext {
    private final DpsActivity _dpsActivity;
    private final IDpsWebViewSetting _dpsWebViewSetting;

    /**
     * These five are null until config is called, and config can set them back to null.
     */
    private VisibilityOverrider _visibilityOverrider = null;
    private HasOnGestureListener _hasOnGestureListener = null;
    private HasOnDoubleTapListener _hasOnDoubleTapListener = null;
    private IContent _content = null;
    private IDpsWebViewCallback _dpsWebViewCallback = null;

    public DpsWebViewContext(DpsActivity dpsActivity, IDpsWebViewSetting dpsWebViewSetting) {
        _dpsActivity = dpsActivity;
        _dpsWebViewSetting = dpsWebViewSetting;
    }

    /**
     * All five collaborators are replaced together; passing null for one brings its getter back to
     * the default.
     */
    public void config(VisibilityOverrider visibilityOverrider, HasOnGestureListener hasOnGestureListener, HasOnDoubleTapListener hasOnDoubleTapListener, IContent content, IDpsWebViewCallback dpsWebViewCallback) {
        _visibilityOverrider = visibilityOverrider;
        _hasOnGestureListener = hasOnGestureListener;
        _hasOnDoubleTapListener = hasOnDoubleTapListener;
        _content = content;
        _dpsWebViewCallback = dpsWebViewCallback;
    }

    public DpsActivity getDpsActivity() {
        return _dpsActivity;
    }

    public CollectionContext getCollectionContext() {
        // Nothing is cached here; each settings value is read from IDpsWebViewSetting on every
        // call.
        return _dpsWebViewSetting.getCollectionContext();
    }

    public ContentElement getContentElement() {
        return _dpsWebViewSetting.getContentElement();
    }

    public String getWebViewId() {
        return _dpsWebViewSetting.getWebViewId();
    }

    public IDpsWebViewSetting.WebViewType getWebViewType() {
        return _dpsWebViewSetting.getWebViewType();
    }

    public boolean isMigrated() { return _dpsWebViewSetting.isMigrated(); }

    public boolean scaleContentToFit() {
        return _dpsWebViewSetting.scaleContentToFit();
    }

    public boolean useTransparentBackground() {
        return _dpsWebViewSetting.useTransparentBackground();
    }

    public boolean userInteractionEnabled() {
        return _dpsWebViewSetting.userInteractionEnabled();
    }

    public boolean actingVisible() {
        // With no overrider the view never counts as acting visible.
        return _visibilityOverrider != null? _visibilityOverrider.actingVisible(): false;
    }

    public OnGestureListener getOnGestureListener() {
        // Returns null when no gesture-listener holder has been configured.
        return _hasOnGestureListener != null? _hasOnGestureListener.getOnGestureListener(): null;
    }

    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _hasOnDoubleTapListener != null? _hasOnDoubleTapListener.getOnDoubleTapListener(): null;
    }

    public IContentLifecycle getLifecycleDelegate() {
        // Returns null when no content has been configured.
        return _content != null ? _content.getLifecycleDelegate() : null;
    }

    public Overlay getData() {
        // Only overlay content has data; a null or non-overlay content gives null, because
        // instanceof is false for null.
        return (_content instanceof IOverlayView) ? ((IOverlayView) _content).getData() : null;
    }

    public DynamicContentContext getContentContext() {
        return _dpsWebViewSetting.getContentContext();
    }

    public boolean rejectOnTouchEvent(MotionEvent event) {
        // Without a callback, touch events are never rejected.
        return _dpsWebViewCallback != null ? _dpsWebViewCallback.rejectOnTouchEvent(event) : false;
    }

    /**
     * Page-finished and scroll notifications are dropped when no callback is configured.
     */
    public void onPageFinished() {
        if(_dpsWebViewCallback != null) {
            _dpsWebViewCallback.onPageFinished();
        }
    }

    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if(_dpsWebViewCallback != null) {
            _dpsWebViewCallback.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
