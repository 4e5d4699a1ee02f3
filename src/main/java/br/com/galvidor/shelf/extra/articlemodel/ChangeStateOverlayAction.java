/*
 * Action naming a state, with target and loopCount inherited from its bases.
 */
package br.com.galvidor.shelf.extra.articlemodel;

public final class ChangeStateOverlayAction extends OverlayAction
{
    /* public */ public String state;
}
