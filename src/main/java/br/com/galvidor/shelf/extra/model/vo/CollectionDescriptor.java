/*
 * Describes a collection: search settings, download and issue flags, size limit, navigation,
 * nested elements, layout, card templates, a restricted-collection map and an optional visibility
 * response.
 */
package br.com.galvidor.shelf.extra.model.vo;

import br.com.galvidor.shelf.extra.entitlement.ContentVisibilityResponse;

import java.util.HashMap;
import java.util.List;

public class CollectionDescriptor extends ContentDescriptor {
    public Boolean isSearch = false;
    public String searchKeyword = null;
    public String openTo = null;
    public Boolean allowDownload = null;
    public Boolean isIssue = null;
    public Integer maxSize = null;
    public Boolean horizontalNavigation = null;
    public String readingPosition = null;
    public ElementsDescriptor elements = null;
    public LayoutDescriptor layout = null;
    public List<CardTemplateDescriptor> cardTemplates = null;
    public HashMap<String, String> restrictedCollectionMap = null;
    public ContentVisibilityResponse contentVisibilityResponse = null;

    /**
     * Returns true exactly when a visibility response is attached; no other field affects the
     * answer.
     */
    public boolean isFilterable() {
        return contentVisibilityResponse != null;
    }
}
