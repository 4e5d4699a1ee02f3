/*
 * Reports article-level analytics events (scroll, click, view, preview, social share, impression)
 * to AnalyticsTracker. Each call builds fresh metric objects for the content and merges their maps
 * with state held by shared singletons: the current collection data from CollectionEvents, the
 * last referral gesture in ReferralMetrics and the search term in SearchEvents. Scroll and click
 * first overwrite the referral gesture, so later events carry it until the next gesture. Only
 * elements whose content is an Article are tracked.
 */
package br.com.galvidor.shelf.extra.analytics;

import br.com.galvidor.shelf.extra.analytics.metrics.AdMetrics;
import br.com.galvidor.shelf.extra.analytics.metrics.AppMetrics;
import br.com.galvidor.shelf.extra.analytics.metrics.ArticleMetrics;
import br.com.galvidor.shelf.extra.analytics.metrics.ContentMetrics;
import br.com.galvidor.shelf.extra.analytics.metrics.MeteredMetrics;
import br.com.galvidor.shelf.extra.analytics.metrics.ReferralMetrics;
import br.com.galvidor.shelf.extra.analytics.metrics.SearchMetrics;
import br.com.galvidor.shelf.extra.analytics.metrics.ShareMetrics;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ArticleEvents {
    /**
     * Shared dependencies are set by field injection after construction, so none is available
     * inside the constructor, and calling any tracking method before injection would find them
     * null.
     */
    @Inject AnalyticsTracker _tracker;
    @Inject CollectionEvents _collectionEvents;
    @Inject ReferralMetrics _referralMetrics;
    @Inject SearchEvents _searchEvents;
    @Inject SettingsService _settingsService;

    @Inject
    public ArticleEvents() {}

    /**
     * Records the scrolled element itself as the referral source, then sends ArticleScroll as an
     * action.
     */
    public void trackScroll(CollectionElement element) {
        _referralMetrics.setMetrics(element, ReferralMetrics.GestureType.SCROLL);
        trackArticleEvent("ArticleScroll", element, false);
    }

    /**
     * The referral is set from parentCollectionElement rather than from the clicked element, while
     * the event's content and search metrics describe the clicked element.
     */
    public void trackClick(CollectionElement element, CollectionElement parentCollectionElement) {
        _referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);
        trackArticleEvent("ArticleClick", element, false);
    }

    /**
     * The only event here sent as a state rather than an action, so it also carries the article's
     * page name.
     */
    public void trackView(CollectionElement element) {
        trackArticleEvent("ArticleView", element, true);
    }

    /**
     * Takes a ContentElement directly, so unlike the shared path no search position or search term
     * is added; dwellTime goes into a metered-metrics map. Ads and other articles differ only in
     * which metrics class describes the content.
     */
    public void trackPreview(ContentElement contentElement, double dwellTime) {
        if(contentElement instanceof Article) {
            ContentMetrics _contentMetricsService       = new ContentMetrics();
            _contentMetricsService.setMetrics(contentElement);
            MeteredMetrics _meteredMetricsService = new MeteredMetrics();
            _meteredMetricsService.setDwellTime(dwellTime);

            if(contentElement.isAd()) {
                AdMetrics _recurrentMetricsService = new AdMetrics();
                _recurrentMetricsService.setMetrics(contentElement);
                _tracker.trackAction("ArticlePreview",
                        _recurrentMetricsService.getMapForObject(), _contentMetricsService.getMapForObject(),
                        _collectionEvents.getStateData(), _referralMetrics.getMapForObject(),
                        _meteredMetricsService.getMapForObject());
            }
            else {
                ArticleMetrics _recurrentMetricsService = new ArticleMetrics();
                _recurrentMetricsService.setMetrics(contentElement);
                _tracker.trackAction("ArticlePreview",
                        _recurrentMetricsService.getMapForObject(), _contentMetricsService.getMapForObject(),
                        _collectionEvents.getStateData(), _referralMetrics.getMapForObject(),
                        _meteredMetricsService.getMapForObject());
            }
        }
        else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Null or wrong content element for tracking article events");
        }
    }

    public void trackSocialShare(CollectionElement collectionElement, String type) {
        // A null element yields null content, which fails the instanceof test below so nothing is
        // sent; for non-article content this method sends nothing and logs nothing.
        ContentElement contentElement = collectionElement != null ? collectionElement.getContentElement() : null;

        if(contentElement instanceof Article) {
            ShareMetrics _shareMetricsService = new ShareMetrics();
            _shareMetricsService.setMetrics(type);

            ArticleMetrics _recurrentMetricsService = new ArticleMetrics();
            _recurrentMetricsService.setMetrics(contentElement);

            // App metrics are built from the configured project id and are sent only with social
            // shares.
            AppMetrics _appMetricsService = new AppMetrics(_settingsService.getProjectId());

            _tracker.trackAction("SocialShare", _shareMetricsService.getMapForObject(),
                    _recurrentMetricsService.getMapForObject(), _referralMetrics.getMapForObject(),
                    _appMetricsService.getMapForObject());
        }
    }

    public void trackImpression(CollectionElement collectionElement) {
        trackArticleEvent("ArticleImpression", collectionElement, false);
    }

    /**
     * Shared path for scroll, click, view and impression. asState chooses trackState, which also
     * takes the page name, over trackAction. Non-article or null content is logged at debug level
     * and dropped.
     */
    private void trackArticleEvent(String eventType, CollectionElement collectionElement, boolean asState) {
        ContentMetrics _contentMetricsService = new ContentMetrics();
        _contentMetricsService.setMetrics(collectionElement);

        SearchMetrics _searchMetricsService = new SearchMetrics();
        // The search term is always read, even for elements outside a search collection, but only
        // search collections add the search map below.
        _searchMetricsService.setData("term", _searchEvents.getSearchTerm());
        if (collectionElement != null) {
            // Positions are reported one-based: an element at index 0 is sent as position 1.
            _searchMetricsService.setSearchPosition(collectionElement.getIndex() + 1);
        }

        ContentElement contentElement = collectionElement != null ? collectionElement.getContentElement() : null;

        if(contentElement instanceof Article) {
            String pageName;
            Map<String, Object> params;

            if(contentElement.isAd()) {
                AdMetrics _recurrentMetricsService = new AdMetrics();
                _recurrentMetricsService.setMetrics(contentElement);
                pageName = _recurrentMetricsService.getPageName();

                // collectionElement is non-null here because its content passed the instanceof
                // test. For search results the cached search content is reset and the shared
                // collection state is switched to search metrics before getStateData is read, so
                // the combined map reflects the search.
                if (collectionElement.getCollection().isSearch()) {
                    _searchEvents.resetCachedContentElement();
                    _collectionEvents.updateSearchMetrics(_searchMetricsService.getSearchTerm());
                    params = AnalyticsTracker.combineMetrics(_recurrentMetricsService.getMapForObject(),
                            _contentMetricsService.getMapForObject(), _collectionEvents.getStateData(),
                            _referralMetrics.getMapForObject(), _searchMetricsService.getMapForObject());
                } else {
                    params = AnalyticsTracker.combineMetrics(_recurrentMetricsService.getMapForObject(),
                            _contentMetricsService.getMapForObject(), _collectionEvents.getStateData(),
                            _referralMetrics.getMapForObject());
                }
            }
            else {
                ArticleMetrics _recurrentMetricsService = new ArticleMetrics();
                _recurrentMetricsService.setMetrics(contentElement);
                pageName = _recurrentMetricsService.getPageName();

                if (collectionElement.getCollection().isSearch()) {
                    _searchEvents.resetCachedContentElement();
                    _collectionEvents.updateSearchMetrics(_searchMetricsService.getSearchTerm());
                    params = AnalyticsTracker.combineMetrics(_recurrentMetricsService.getMapForObject(),
                            _contentMetricsService.getMapForObject(), _collectionEvents.getStateData(),
                            _referralMetrics.getMapForObject(), _searchMetricsService.getMapForObject());
                } else {
                    // Non-ad, non-search articles send the referral map, like ads, which always
                    // include it.
                    params = AnalyticsTracker.combineMetrics(_recurrentMetricsService.getMapForObject(),
                            _contentMetricsService.getMapForObject(), _collectionEvents.getStateData(),
                            _referralMetrics.getMapForObject());
                }
            }

            // Example: trackView passes asState true and sends ArticleView as a state named by the
            // article's page name; trackImpression passes false and sends ArticleImpression as an
            // action without it.
            if (asState) {
                _tracker.trackState(eventType, pageName, params);
            } else {
                _tracker.trackAction(eventType, params);
            }
        }
        else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Null or wrong content element for tracking article events");
        }
    }
}
