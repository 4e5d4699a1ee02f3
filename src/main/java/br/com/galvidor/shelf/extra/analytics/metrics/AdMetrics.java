/*
 * Records an ad's name, title, type, advertiser and category under the "dps.ad." prefix when given
 * an Article, replacing any earlier entries. Any other input, including null, only logs and leaves
 * the current map as it was.
 */
package br.com.galvidor.shelf.extra.analytics.metrics;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.ContentElement;

public class AdMetrics extends AnalyticsMetrics {

    public void setMetrics(ContentElement contentElement) {
        initializeWithContentElement(contentElement);
    }

    private void initializeWithContentElement(ContentElement contentElement){
        if (contentElement instanceof Article) {
            Article ad = (Article) contentElement;
            // The map is cleared only after the type check passes, so a rejected call keeps the
            // previous ad's values.
            clearMetrics();
            setData("name", ad.getName());
            setData("title", ad.getTitle());
            setData("type", ad.getType());
            setData("advertiser", ad.getAdvertiser());
            setData("category", ad.getCategory());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing ContentElement");
        }    }
    @Override
    public String getPrefix() {
        return "dps.ad.";
    }
}
