package br.com.galvidor.shelf.extra.webview;

/**
 * HTML contract for migrated content; viewer navigation is always enabled.
 */
public class MigratedHtmlContract implements IHtmlContract {

    private final DpsSystemWebView _webView;

    public MigratedHtmlContract(DpsSystemWebView dpsAbstractWebView) {
        _webView = dpsAbstractWebView;
    }

    @Override
    public boolean isViewerNavigationEnabled() {
        // Never reads page state: gestures from migrated content are always routed through viewer
        // navigation.
        return true;
    }
}
