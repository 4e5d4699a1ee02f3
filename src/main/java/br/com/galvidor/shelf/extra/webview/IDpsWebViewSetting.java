package br.com.galvidor.shelf.extra.webview;

import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.model.ContentElement;

/**
 * Interface for the WebView Settings.
 */
public interface IDpsWebViewSetting {

    /**
     * Type of the web view.
     */
    public static enum WebViewType {
        /**
         * Returned by getWebViewType to tell which kind of host the web view sits in.
         */
        ARTICLE, OVERLAY, CARD, DIALOG
    }

    /**
     * Used to indicate that the HTML block is already or still migrated at this moment.
     *
     * @return The migration status, {@code true} if the HTML block is migrated, {@code false} otherwise
     */
    boolean isMigrated();

    /**
     * Gets the id of the web view.
     *
     * @return The web view id.
     */
    String getWebViewId();


    /**
     * Gets the {@link CollectionContext}.
     *
     * @return The collection context.
     */
    CollectionContext getCollectionContext();

    /**
     * Gets the dynamic content context.
     *
     * @return The dynamic content context
     * @see {@link DynamicContentContext}
     */
    DynamicContentContext getContentContext();

    /**
     * Gets the content element.
     *
     * @return the content element
     */
    ContentElement getContentElement();

    /**
     * Gets the type of webview.
     *
     * @return the web view type
     */
    WebViewType getWebViewType();

    /**
     * Indicates whether the content should be scaled to the webview.
     *
     * @return {@code true} if should scale content to fit the webview, {@code false} otherwise
     */
    boolean scaleContentToFit();

    /**
     * Indicates whether user interaction events should be enabled.
     *
     * @return {@code true} if user interaction events should be enabled, {@code false} otherwise
     */
    boolean userInteractionEnabled();

    /**
     * Indicates whether a transparent background should be used.
     *
     * @return {@code true} if a transparent background should be used, {@code false} otherwise
     */
    boolean useTransparentBackground();
}
