/*
 * Records the name and title of a collection nested inside another under "dps.nest.". The map is
 * cleared first on every call, so a null element or non-Collection content leaves it empty after
 * logging.
 */
package br.com.galvidor.shelf.extra.analytics.metrics;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;

public class NestedMetrics extends AnalyticsMetrics {
    public void setMetrics(CollectionElement collectionElement) {
        clearMetrics();
        ContentElement<?> contentElement = (collectionElement != null ? collectionElement.getContentElement() : null);

        if (contentElement instanceof Collection) {
            Collection nestedCollection = (Collection) contentElement;
            // A null or blank name or title is dropped by setData rather than stored.
            setData("name", nestedCollection.getName());
            setData("title", nestedCollection.getTitle());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing CollectionElement");
        }

    }
    @Override
    public String getPrefix() {
        return "dps.nest.";
    }
}
