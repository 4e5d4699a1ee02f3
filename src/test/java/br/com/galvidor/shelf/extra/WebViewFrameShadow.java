package br.com.galvidor.shelf.extra;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stands in for the system WebView's provider where Robolectric's does nothing: WebView hands its
 * frame to the provider, which on a device passes it back to the view, so a web view keeps the
 * place and size its parent lays it out at. For a test that looks at where a web view is, with
 * {@code @Config(shadows = WebViewFrameShadow.class)}: a web view that has its size also gets
 * touches, which on a device its page's script hands back to the reader, and no script runs here.
 */
@Implements(WebView.class)
public class WebViewFrameShadow extends ShadowWebView {

    @RealObject
    private WebView _webView;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // This is what the provider does on a device: it passes the frame back to View's own
        // setFrame through WebView's PrivateAccess.
        return _webView.new PrivateAccess().super_setFrame(left, top, right, bottom);
    }
}
