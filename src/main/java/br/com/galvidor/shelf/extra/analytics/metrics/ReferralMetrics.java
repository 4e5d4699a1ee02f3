/*
 * Records where a navigation came from under "dps.ref.": the type, name and title of the tapped
 * collection or article and the gesture used. Entries reached from a search collection are named
 * with the search term cached through setSerchTerm, so that term has to be set before such a call.
 * The class is marked as a javax.inject singleton, so an injector hands out one shared instance.
 */
package br.com.galvidor.shelf.extra.analytics.metrics;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;

import javax.inject.Singleton;

@Singleton
public class ReferralMetrics extends AnalyticsMetrics {

    /**
     * The term stays until it is replaced; clearMetrics does not reset it.
     */
    private String _cachedSearchTerm = null;

    public void setMetrics(CollectionElement collectionElement, GestureType gesture) {
        clearMetrics();
        if (collectionElement != null) {
            ContentElement<?> contentElement = collectionElement.getContentElement();
            if (contentElement instanceof Collection) {
                // The search check is made on the element's parent collection, not on the content
                // itself.
                Collection collection = collectionElement.getCollection();
                if (collection != null && collection.isSearch()) {
                    // With the term "cats" the name becomes "Search Collection for cats"; this
                    // branch returns before any type is set.
                    String searchCollectionName = "Search Collection for " + _cachedSearchTerm;
                    setData("name", searchCollectionName);
                    setData("title", searchCollectionName);
                    setData("gesture", gesture);
                    return;
                }
                setData("type", EntityType.COLLECTION);
            } else if (contentElement instanceof Article) {
                setData("type", EntityType.ARTICLE);
            }
            // Content that is neither a Collection nor an Article still gets a name, title and
            // gesture, but no type.
            setData("name", contentElement.getName());
            setData("title", contentElement.getTitle());
            setData("gesture", gesture);
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Referral Metrics created due to missing CollectionElement");
        }
    }

    public void setSerchTerm(String seachTerm) {
        _cachedSearchTerm = seachTerm;
    }

    @Override
    protected void clearMetrics() {
        // Removes only these four keys, by passing null to setData, unlike the base clear, which
        // empties the whole map.
        setData("type", null);
        setData("name", null);
        setData("title", null);
        setData("gesture", null);
    }

    @Override

    public String getPrefix() {
        return "dps.ref.";
    }

    public enum EntityType {
        COLLECTION("collection"),
        ARTICLE("article");

        private final String _value;

        private EntityType(String value) {
            _value = value;
        }

        @Override
        public String toString() {
            return _value;
        }
    }

    public enum GestureType {
        CLICK("click"),
        SWIPE("swipe"),
        UP("up"),
        BACK("back"),
        NAVTO("navto"),
        SCROLL("scroll"),
        SEARCH("search");

        private final String _value;

        private GestureType(String value) {
            _value = value;
        }

        @Override
        public String toString() {
            return _value;
        }
    }
}
