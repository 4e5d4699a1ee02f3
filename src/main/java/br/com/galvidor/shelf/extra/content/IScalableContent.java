package br.com.galvidor.shelf.extra.content;

import android.graphics.Rect;

/**
 * Content that reacts to zoom. Both methods take a viewport whose left and top are 0. For example,
 * scalingFactor 2.0 with contentToFitScale 0.5 is 1.0 relative to fit-to-content.
 */
public interface IScalableContent
{
    /**
     * Set the scale of the current view, including zoom actions.
     * @param scalingFactor The current view's active scaling factor. 5.0 = 500% zoom.
     * It may be normalized in relation to the content-to-fit scale by
     * multiplying with the view's active contentToFitScale value.
     * @param contentToFitScale The scale of the content relative to the viewport and the initial size of the content.
     * May be NAN when not scaled to fit.
     * @param viewport Current view's viewport. LEFT and TOP values are normalized to zero.
     * @param animate True if the scaling should be animated.
     */
    void setScalingFactor(float scalingFactor, float contentToFitScale,
        Rect viewport, boolean animate);

    /**
     * Set the viewport as observed.
     * @param viewport Current view's viewport. LEFT and TOP values are normalized to zero.
     * @param animate True if the scaling should be animated.
     */
    void setViewportWhenScaled(Rect viewport, boolean animate);
}
