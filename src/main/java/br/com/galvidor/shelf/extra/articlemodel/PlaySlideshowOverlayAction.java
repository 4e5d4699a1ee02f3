/*
 * Slideshow action settings: delay (2000 ms default), direction, toggle, stop-at-end and
 * transition duration.
 */
package br.com.galvidor.shelf.extra.articlemodel;

public final class PlaySlideshowOverlayAction extends OverlayAction
{
    /* public */ 
    public boolean stopAtEnd = false;
    public int delayInMs = 2000;
    public boolean reverseDirection = false;
    public boolean toggle = false;
    public int stateTransitionDurationInMs = 0;
}
