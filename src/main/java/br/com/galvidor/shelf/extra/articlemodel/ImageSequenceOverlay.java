/*
 * Image sequence overlay: a frame list, interaction toggles for swipe, tap and circular viewing,
 * and playback settings for rate, autostart, looping, stopping and order.
 */
package br.com.galvidor.shelf.extra.articlemodel;

import java.util.List;

/**
 * Models the image sequence overlay component
 */
public class ImageSequenceOverlay extends Overlay
{
    /* public */
    public List<Asset> assets;
    public boolean circularViewEnabled = true;
    public boolean swipeEnabled = true;
    public boolean tapEnabled = true;
    /**
     * Stored as a float, so fractional rates are allowed; defaults to 16.
     */
    public float framesPerSecond = 16;
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    public int loopCount = 0;
    public boolean autoPlayStopAtLast = false;
    public boolean reverseImageOrder = false;

    public ImageSequenceOverlay(String elementId)
    {
        super(elementId);
    }
}
