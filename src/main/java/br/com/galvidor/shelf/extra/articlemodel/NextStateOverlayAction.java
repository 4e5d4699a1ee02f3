/*
 * Action that steps states in the direction given to the constructor, where true means forward.
 */
package br.com.galvidor.shelf.extra.articlemodel;

public final class NextStateOverlayAction extends OverlayAction
{
    /* public */ 
    public boolean stopAtEnd = false;
    public boolean isForwardDirection;

    public NextStateOverlayAction(boolean direction)
    {
        isForwardDirection = direction;
    }
}
