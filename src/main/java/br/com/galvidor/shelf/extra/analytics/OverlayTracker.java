/*
 * Sends overlay analytics events through an injected AnalyticsTracker, attaching metric maps built
 * once from the overlay, its article and its collection. The constructor asks the application
 * graph to fill the tracker field and then builds the three metric objects. Each tracking call
 * reads their maps at the moment it is made. Subclasses reuse the protected fields and can add
 * conditions around the start and stop calls.
 */
package br.com.galvidor.shelf.extra.analytics;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.analytics.metrics.ArticleMetrics;
import br.com.galvidor.shelf.extra.analytics.metrics.CollectionMetrics;
import br.com.galvidor.shelf.extra.analytics.metrics.OverlayMetrics;
import br.com.galvidor.shelf.extra.articlemodel.Overlay;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;

import javax.inject.Inject;

/**
 * Contains all of the tracking done against an overlay.
 */
public class OverlayTracker {
    @Inject
    AnalyticsTracker _tracker;
    protected Overlay _overlay;
    protected Article _article;
    protected OverlayMetrics _overlayMetrics;
    protected ArticleMetrics _articleMetrics;
    protected CollectionMetrics _collectionMetrics;

    public OverlayTracker(Overlay overlay, Article article, CollectionElement collection) {
        // Injection runs first so that _tracker is filled before any tracking method can use it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        this._overlay = overlay;
        this._article = article;

        _overlayMetrics = new OverlayMetrics(_overlay);
        _articleMetrics = new ArticleMetrics(_article);
        _collectionMetrics = new CollectionMetrics(collection);
    }

    public void trackView() {
    }

    public void trackStart(boolean isAutoStart) {
        // The two branches differ only in the engagement map, auto play or user initiated. Both
        // send OverlayStart with the overlay, article, engagement and collection maps in that
        // order.
        if (isAutoStart) {
            _tracker.trackAction(
                    "OverlayStart",
                    _overlayMetrics.getMapForObject(),
                    _articleMetrics.getMapForObject(),
                    OverlayMetrics.ENGAGEMENT_AUTO_PLAY.getMapForObject(),
                    _collectionMetrics.getMapForObject());
        } else {
            _tracker.trackAction(
                    "OverlayStart",
                    _overlayMetrics.getMapForObject(),
                    _articleMetrics.getMapForObject(),
                    OverlayMetrics.ENGAGEMENT_USER_INITIATED.getMapForObject(),
                    _collectionMetrics.getMapForObject());
        }
    }

    public void trackStop() {
        // Stop carries no engagement map, only the overlay, article and collection data.
        _tracker.trackAction(
                "OverlayStop",
                _overlayMetrics.getMapForObject(),
                _articleMetrics.getMapForObject(),
                _collectionMetrics.getMapForObject());
    }

    public void trackUrlClick(String url, AnalyticsTracker.UrlDestination urlDestination) {
        _tracker.trackURLClick(
                url,
                urlDestination,
                _overlayMetrics.getMapForObject(),
                _articleMetrics.getMapForObject(),
                _collectionMetrics.getMapForObject());
    }
}
