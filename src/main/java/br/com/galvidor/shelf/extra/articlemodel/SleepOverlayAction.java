/*
 * Action holding a wait time in milliseconds, starting at zero.
 */
package br.com.galvidor.shelf.extra.articlemodel;

public final class SleepOverlayAction extends OverlayAction
{
    /* public */
    public int timeInMs = 0;
}
