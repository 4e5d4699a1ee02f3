/*
 * Web view overlay with its URI and display flags: soft bottom, autostart with delay, transparent
 * background, interaction, scaling to fit and trusted content.
 */
package br.com.galvidor.shelf.extra.articlemodel;

import android.net.Uri;

public class WebviewOverlay extends Overlay
{
    /* public */
    public Uri uri;
    public boolean hasSoftBottom = false;
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    public boolean useTransparentBackground = false;
    /**
     * On by default, unlike the other flags here, which all start off.
     */
    public boolean userInteractionEnabled = true;
    public boolean scaleContentToFit = false;

    /**
     * <p>Indicates whether webview content should be considered trusted.</p>
     */
    public boolean isTrustedContent = false;

    public WebviewOverlay(String elementId)
    {
        super(elementId);
    }
}
