/*
 * Records an article's department, access state, hidden flag, short title and importance under
 * "dps.cont.". The article comes either directly or from the content of a CollectionElement, which
 * may be null.
 */
package br.com.galvidor.shelf.extra.analytics.metrics;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;

public class ContentMetrics extends AnalyticsMetrics {

    public void setMetrics(CollectionElement collectionElement) {
        this.initializeWithContentElement(collectionElement != null ? collectionElement.getContentElement() : null);
    }

    public void setMetrics(ContentElement contentElement) {
        initializeWithContentElement(contentElement);
    }

    private void initializeWithContentElement(ContentElement contentElement) {
        // Anything that is not an Article, including null, only logs and keeps the existing
        // entries; an Article clears the map first.
        if (contentElement instanceof Article) {
            Article article = (Article) contentElement;
            clearMetrics();
            setData("department", article.getDepartment());
            setData("access", article.getAccessState());
            // Non-String values are kept unless null; only String fields are dropped when blank.
            setData("hidden", article.hideFromBrowsePage());
            setData("shortTitle", article.getShortTitle());
            setData("importance", article.getImportance());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Content Metrics created due to missing ContentElement");
        }
    }

    @Override
    public String getPrefix() {
        return "dps.cont.";
    }
}
