package br.com.galvidor.shelf.extra.articlemodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrollable container of child overlays.
 */
public class ScrollableFrameOverlay extends BindableOverlay
{
    /* public */
    public boolean allowVerticalScroll = false;
    public boolean allowHorizontalScroll = false;
    public boolean showScrollIndicators = true;
    public final List<Overlay> children;
    public Rect scrollableBounds = null; // Bounds for the children container
    /**
     * A three-level array of overlay chunks. It is null until it is assigned.
     */
    public Overlay[][][] overlayChunkGrid; // All of the chunks needed to build this ScrollableFrame

    public ScrollableFrameOverlay(String elementId)
    {
        super(elementId);

        children = new ArrayList<Overlay>();
    }
}
