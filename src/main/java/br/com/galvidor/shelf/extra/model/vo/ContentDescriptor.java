/*
 * Abstract base for content that adds titles, abstracts, keywords, product ids, classification,
 * authorship, ad fields and an availability date to the entity fields.
 */
package br.com.galvidor.shelf.extra.model.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class ContentDescriptor extends EntityDescriptor {
    public String title = null;
    public String shortTitle = null;
    public String longAbstract = null;
    public String shortAbstract = null;
    public ArrayList<String> keywords = null;
    public List<String> productIds = null;
    public String department = null;
    public String category = null;
    public String author = null;
    public String authorUrl = null;
    public Boolean isAd = null;
    public String adType = null;
    public String adCategory = null;
    public String advertiser = null;
    public String importance = null;
    public String socialShareUrl = null;
    /**
     * This field hides EntityDescriptor.sortValue rather than replacing it; Java resolves fields
     * by static type, so code holding an EntityDescriptor reference reads and writes a separate
     * field.
     */
    public String sortValue = null;
    public Date availabilityDate = null;
}
