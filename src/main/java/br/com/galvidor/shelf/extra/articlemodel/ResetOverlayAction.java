/*
 * Action with no fields of its own beyond target and loopCount.
 */
package br.com.galvidor.shelf.extra.articlemodel;

public final class ResetOverlayAction extends OverlayAction
{
}
