/*
 * Gesture handler for web views where a tap on a web view that is not yet visible loads its
 * content, and records a URL click for web overlays whose URI is http or file. Taps on views that
 * are already visible are left unhandled. Scroll deltas are logged and passed through unchanged.
 */
package br.com.galvidor.shelf.extra.webview;

import android.view.MotionEvent;
import android.view.View;

import br.com.galvidor.shelf.extra.analytics.AnalyticsTracker;
import br.com.galvidor.shelf.extra.articlemodel.WebviewOverlay;
import br.com.galvidor.shelf.extra.collectionview.gesture.OnGestureListener;
import br.com.galvidor.shelf.extra.content.overlays.web.WebOverlayView;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.utils.UriUtils;

public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {
    private final DpsAbstractWebView _dpsWebView;

    public DpsWebViewGestureListener(DpsAbstractWebView dpsWebView) {
        _dpsWebView = dpsWebView;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The gesture is claimed when a view exists and it is either not visible or accepts user
        // input; for example, a hidden view with interaction disabled returns true, but a visible
        // one returns false.
        return (_dpsWebView.getView() != null) &&
                (_dpsWebView.getVisibility() != View.VISIBLE ||
                _dpsWebView.isUserInteractionEnabled());
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        boolean handled = false;
        // Only taps on a view that is not yet visible count as load requests; other taps return
        // false.
        if (_dpsWebView.getView() != null &&
                _dpsWebView.getVisibility() != View.VISIBLE) {
            // The click is tracked only when loadContent reports success.
            if (_dpsWebView.loadContent()) {
                if (_dpsWebView instanceof WebOverlayView) {
                    WebviewOverlay webOverlay = ((WebOverlayView) _dpsWebView).getArticleOverlay();
                    // Overlays with other URI schemes still load but no click is recorded.
                    if ((UriUtils.isHttpUri(webOverlay.uri) || UriUtils.isFileUri(webOverlay.uri))) {
                        String urlStr = webOverlay.uri.toString();
                        ((WebOverlayView) _dpsWebView).getTracker().trackUrlClick(urlStr, AnalyticsTracker.UrlDestination.IN_WEB_VIEWER);
                    }
                }
            }

            // The tap counts as handled whenever the view was not visible, even if loading failed.
            handled = true;
        }

        return handled;
    }

    @Override
    public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D scrollDelta) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", scrollDelta.x, scrollDelta.y);
        // The full delta is returned, so no scroll movement is held back.
        return scrollDelta;
    }
}
