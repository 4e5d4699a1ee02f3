/*
 * Pannable image overlay with its asset, an anchor point and an initial viewport, which stays null
 * until set.
 */
package br.com.galvidor.shelf.extra.articlemodel;

import android.graphics.PointF;
import android.graphics.Rect;

public class ImagePanOverlay extends Overlay
{
    /* public */
    public Asset asset;
    public PointF anchorPoint;
    public Rect initialViewport;

    public ImagePanOverlay(String elementId)
    {
        super(elementId);

        // The anchor starts at half on each axis.
        anchorPoint = new PointF(0.5f, 0.5f);
    }
}
