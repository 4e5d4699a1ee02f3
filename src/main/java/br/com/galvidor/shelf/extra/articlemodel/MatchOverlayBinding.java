/*
 * Binding of plain strings: attribute and value to match, attribute to set, values for match and
 * no match, and a target.
 */
package br.com.galvidor.shelf.extra.articlemodel;

public class MatchOverlayBinding implements IOverlayBinding
{
    /* public */
    public String attributeToMatch;
    public String valueToMatch;
    public String attributeToSet;
    public String valueToSetIfMatch;
    public String valueToSetIfNoMatch;
    public String target;
}
