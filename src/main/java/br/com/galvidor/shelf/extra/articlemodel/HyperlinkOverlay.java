/*
 * Overlay for a tappable link: a target URI with its description, up and down state asset sources
 * and URIs, and confirmation and in-app flags, both off by default.
 */
package br.com.galvidor.shelf.extra.articlemodel;

import android.net.Uri;

public class HyperlinkOverlay extends Overlay
{
    public Uri uri;
    public String uriDescription;
    public String upStateAssetSource;
    public String downStateAssetSource;
    public Uri upStateAssetUri;
    public Uri downStateAssetUri;
    public boolean requestNavigationConfirmation = false;
    public boolean openInApplication = false;

    public HyperlinkOverlay(String elementId)
    {
        super(elementId);
    }
}
