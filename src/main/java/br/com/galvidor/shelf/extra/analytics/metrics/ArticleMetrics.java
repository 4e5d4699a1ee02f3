/*
 * Holds an article's name, title and author under "dps.article.". The no-argument constructor
 * leaves the map empty, while the Article constructor fills it at once through setMetrics.
 */
package br.com.galvidor.shelf.extra.analytics.metrics;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.ContentElement;

public class ArticleMetrics extends AnalyticsMetrics {

    public ArticleMetrics() {
        super();
    }

    public ArticleMetrics(Article article) {
        setMetrics(article);
    }

    public void setMetrics(ContentElement contentElement) {
        this.initializeWithContentElement(contentElement);
    }

    private void initializeWithContentElement(ContentElement contentElement){
        // Only an Article clears and refills the map; null or any other element logs and keeps
        // what was stored before. A missing or blank field leaves no key, e.g. no
        // "dps.article.author".
        if (contentElement instanceof Article) {
            clearMetrics();
            Article article = (Article) contentElement;
            setData("name", article.getName());
            setData("title", article.getTitle());
            setData("author", article.getAuthor());
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing ContentElement");
        }
    }


    @Override
    public String getPrefix() {
        return "dps.article.";
    }
}
