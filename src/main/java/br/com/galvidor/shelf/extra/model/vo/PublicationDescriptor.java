/*
 * Describes a publication: title, product ids, its top-level collections, and search and sharing
 * switches.
 */
package br.com.galvidor.shelf.extra.model.vo;

import java.util.HashMap;
import java.util.List;

public class PublicationDescriptor extends EntityDescriptor {
    public String title = null;
    public List<String> productIds = null;
    /**
     * Created empty rather than null, so entries can be put in directly without a null check.
     */
    public HashMap<String, CollectionDescriptor> topLevelContent = new HashMap<String, CollectionDescriptor>();
    public Boolean socialSharingEnabled = null;
    public Boolean searchEnabled = null;
    public Boolean searchPreflightEnabled = null;
    public Boolean searchProductionEnabled = null;
}
