package br.com.galvidor.shelf.extra.webview;

/**
 * Contract interface for WebView HTML object.
 */
public interface IHtmlContract {

    /**
     * Indicates whether the viewer navigation is enabled or not.
     *
     * @return {@code true} if viewer navigation is enabled, {@code false} otherwise
     */
    boolean isViewerNavigationEnabled();

}
