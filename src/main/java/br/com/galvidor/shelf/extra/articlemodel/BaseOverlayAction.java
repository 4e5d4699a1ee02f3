/*
 * Shared base of single actions and action groups; loopCount starts at 1.
 */
package br.com.galvidor.shelf.extra.articlemodel;

public abstract class BaseOverlayAction
{
    /* public */
    public int loopCount = 1;
}
