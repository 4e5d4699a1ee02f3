/*
 * Holds a list of content descriptors together with a total item count, both null until set.
 */
package br.com.galvidor.shelf.extra.model.vo;

import java.util.List;

public class ElementsDescriptor extends EntityDescriptor {
    public Integer totalNumberOfItems = null;
    public List<ContentDescriptor> elements = null;
}
