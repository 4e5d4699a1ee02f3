/*
 * Image overlay holding its main and thumbnail assets, background colors, scaling mode and
 * justification, centered and unscaled by default.
 */
package br.com.galvidor.shelf.extra.articlemodel;

public class ImageOverlay extends Overlay
{
    /* public */
    public Asset asset;
    public Asset thumbnail;
    /**
     * ARGB with zero alpha, so fully transparent unless set.
     */
    public int backgroundColor = 0x00000000;
    public ScalingBehavior scalingBehavior = ScalingBehavior.NONE;
    public VerticalJustification verticalJustification = VerticalJustification.CENTER;
    public HorizontalJustification horizontalJustification = HorizontalJustification.CENTER;
    /**
     * Opaque white in ARGB.
     */
    public int pdfBackgroundColor = 0xFFFFFFFF;

    public ImageOverlay(String id)
    {
        super(id);
    }
}
