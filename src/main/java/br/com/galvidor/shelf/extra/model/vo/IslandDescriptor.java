/*
 * Holds a top and left position and a card type string, each null until set.
 */
package br.com.galvidor.shelf.extra.model.vo;

public class IslandDescriptor {

    public Integer top = null;
    public Integer left = null;
    public String cardType = null;
}
