/*
 * Action with a stop-at-end flag, off by default.
 */
package br.com.galvidor.shelf.extra.articlemodel;

public final class StartOverlayAction extends OverlayAction
{
    /* public */ 
    public boolean stopAtEnd = false;
}
