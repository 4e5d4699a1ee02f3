package br.com.galvidor.shelf.extra.model.enums;

import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.Banner;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.DynamicBanner;
import br.com.galvidor.shelf.extra.model.Entity;
import br.com.galvidor.shelf.extra.model.FilteredCollection;

/**
 * Content types a collection element can point at. toString gives the model type name (as used
 * in entity ids and ContentElement.queryById); toEdsIdString gives the type segment of delivery
 * service ids and hrefs, e.g. "urn:pub:view:name".
 */
public enum EntityType {
    ARTICLE("Article", "article"),
    VIEW("Collection", "view"),
    /**
     * Shares "view" with VIEW. parse("view") finds VIEW first, so only "FilteredCollection" parses
     * to this constant.
     */
    FILTERED_COLLECTION("FilteredCollection", "view"),
    BANNER("Banner", "banner"),
    DYNAMIC_BANNER("DynamicBanner", "dynamicBanner");

    private final String _typeName;
    private final String _edsId;

    EntityType(String typeName, String edsId) {
        _typeName = typeName;
        _edsId = edsId;
    }

    public String toEdsIdString() {
        return _edsId;
    }

    @Override
    public String toString() {
        return _typeName;
    }

    /**
     * Matches either name, ignoring case; "view" gives VIEW. Returns null for null or an unknown
     * name.
     */
    public static EntityType parse(String name) {
        if (name != null) {
            for (EntityType type : values()) {
                // The first match in declaration order wins, so reordering the constants changes
                // what shared names parse to.
                if (type._edsId.equalsIgnoreCase(name) || type._typeName.equalsIgnoreCase(name)) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * The type of an entity; null for an entity that is no collection element content.
     */
    public static EntityType parse(Entity<?> entity) {
        // Checked before Collection, so an instance of both maps to FILTERED_COLLECTION;
        // DynamicBanner comes before Banner for the same reason.
        if (entity instanceof FilteredCollection) {
            return FILTERED_COLLECTION;
        } else if (entity instanceof Collection) {
            return VIEW;
        } else if (entity instanceof Article) {
            return ARTICLE;
        } else if (entity instanceof DynamicBanner) {
            return DYNAMIC_BANNER;
        } else if (entity instanceof Banner) {
            return BANNER;
        }
        return null;
    }
}
