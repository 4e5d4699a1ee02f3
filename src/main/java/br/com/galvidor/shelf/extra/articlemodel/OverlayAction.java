/*
 * Base of single actions, adding a target string to the loop count.
 */
package br.com.galvidor.shelf.extra.articlemodel;

public abstract class OverlayAction extends BaseOverlayAction
{
    /* public */ 
    public String target;
}
