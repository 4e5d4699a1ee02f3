package br.com.galvidor.shelf.extra.articlemodel;

import android.net.Uri;

/**
 * Action that opens a URI, optionally after confirmation and optionally in the app.
 */
public final class OpenLinkAction extends OverlayAction
{
    /* public */
    public Uri uri = null;
    public boolean requestConfirmation = false;
    public boolean openInApp = false;

    /**
     * The field initializers run first and are then replaced by these arguments.
     */
    public OpenLinkAction(Uri anUri, boolean requestConfirmationBefore, boolean openInApplication)
    {
        uri = anUri;
        requestConfirmation = requestConfirmationBefore;
        openInApp = openInApplication;
    }
}
