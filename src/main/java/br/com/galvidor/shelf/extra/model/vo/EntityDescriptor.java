/*
 * Abstract root of the entity descriptors, carrying identity, version, publication id, dates, URLs
 * and named links.
 */
package br.com.galvidor.shelf.extra.model.vo;

import java.util.Date;
import java.util.Map;

public abstract class EntityDescriptor {
    /**
     * Has no initializer, so it starts as null like the other object fields, while the primitive
     * isSideloaded starts as false.
     */
    public Boolean isShell;
    public String selfHref = null;
    public String entityId = null;
    public String name = null;
    public String version = null;
    public Date published = null;
    public Date created = null;
    public Date modified = null;
    public String publicationId = null;
    public String url = null;
    public String sortValue = null;
    public Map<String, LinkDescriptor> links = null;
    public boolean isSideloaded = false;
}
