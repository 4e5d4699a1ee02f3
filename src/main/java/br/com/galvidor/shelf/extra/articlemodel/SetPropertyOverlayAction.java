/*
 * Action holding a property name and its value as strings.
 */
package br.com.galvidor.shelf.extra.articlemodel;

public final class SetPropertyOverlayAction extends OverlayAction
{
    /* public */
    public String propertyName;
    public String propertyValue;
}
