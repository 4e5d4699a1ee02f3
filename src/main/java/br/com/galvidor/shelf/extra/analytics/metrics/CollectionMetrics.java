/*
 * Tracks the collection being viewed under "dps.col.": setMetrics fills name, title, type and
 * layout from a Collection, setSearchCollectionMetrics builds a synthetic entry for a search, and
 * setCollectionOpenCount adds a count. The entitlement's subscriber id and type go under their own
 * "dps.subscriber." keys in the same map, so every clear removes them too.
 */
package br.com.galvidor.shelf.extra.analytics.metrics;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.entitlement.Entitlement;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;

public class CollectionMetrics extends AnalyticsMetrics {

    public enum CollectionType {
        STATIC("static"),
        DYNAMIC("dynamic"),
        MENU("menu"),
        HOME("home"),
        SEARCH("search");

        private final String _value;

        private CollectionType(String value) {
            _value = value;
        }

        @Override
        public String toString() {
            return _value;
        }
    }

    public CollectionMetrics() {
        super();
    }

    public CollectionMetrics(CollectionElement collectionElement) {
        setMetrics(collectionElement);
    }

    public void setMetrics(CollectionElement collectionElement) {
        ContentElement<?> contentElement = (collectionElement != null ? collectionElement.getContentElement() : null);
        if (contentElement instanceof Collection) {
            // An element with no parent collection is treated as the home collection; one inside
            // another collection is static.
            CollectionType type = (collectionElement.getCollection() == null ? CollectionType.HOME : CollectionType.STATIC);
            setMetrics((Collection) contentElement, type);
        } else {
            // Clears before logging, so a bad element leaves an empty map rather than stale
            // values.
            clearMetrics();
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Collection Metrics created due to missing CollectionElement");
        }
    }

    /**
     * The collection must not be null, since its name is read without a check.
     */
    public void setMetrics(Collection collection, CollectionType type) {
        clearMetrics();

        setData("name", collection.getName());
        setData("title", collection.getTitle());
        setData("type", type);
        Entitlement entitlement = collection.getEntitlement();
        if (entitlement != null) {
            if (entitlement.getSubscriberId() != null) {
                // Written with put rather than setData, so the key skips the "dps.col." prefix and
                // also the blank-string check.
                _metrics.put("dps.subscriber.id", entitlement.getSubscriberId());
            }
            if (entitlement.getSubscriberType() != null) {
                _metrics.put("dps.subscriber.type", entitlement.getSubscriberType());
            }
        }
        if (collection.getLayout() != null) {
            setData("layoutName", collection.getLayout().getName());
        } else {
            setData("layoutName", null);
        }
    }

    public  void setSearchCollectionMetrics(String searchTerm){
        clearMetrics();
        // For the term "cats", both name and title become "Search Collection for cats".
        setData("name", "Search Collection for " + searchTerm);
        setData("title", "Search Collection for " + searchTerm);
        setData("type", CollectionType.SEARCH);
    }

    @Override
    public void clearMetrics() {
        super.clearMetrics();
    }

    public String getCollectionName() {
        String name = null;
        try {
            // Calling toString on a missing entry throws NullPointerException, which is caught so
            // an absent name yields null.
            name = _metrics.get("dps.col.name").toString();
        } catch (NullPointerException NPE) {
        }
        return name;
    }

    public void setCollectionOpenCount(int collectionOpenCount) {
        if (collectionOpenCount < 0) {
            _metrics.remove("dps.col.count");
        } else {
            // The literal key equals the prefix plus "count"; negative counts remove it, while
            // zero is stored.
            _metrics.put("dps.col.count", collectionOpenCount);
        }
    }

    @Override
    public String getPrefix() {
        return "dps.col.";
    }
}
