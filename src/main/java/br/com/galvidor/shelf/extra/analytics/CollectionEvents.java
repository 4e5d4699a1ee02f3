/*
 * Reports collection-level analytics (scroll, click, view, open, impression and download
 * progress). The current collection's metrics are kept in a long-lived CollectionMetrics that
 * other event classes read through getStateData. Scroll, view and open overwrite that shared
 * state, open only when the collection name changes, while impression and download events build
 * throwaway metrics and leave it untouched. ignoreNextView sets a one-shot flag that suppresses
 * the next view.
 */
package br.com.galvidor.shelf.extra.analytics;

import br.com.galvidor.shelf.extra.analytics.metrics.CollectionMetrics;
import br.com.galvidor.shelf.extra.analytics.metrics.NestedMetrics;
import br.com.galvidor.shelf.extra.analytics.metrics.ReferralMetrics;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CollectionEvents {
    @Inject AnalyticsTracker _tracker;
    @Inject ReferralMetrics _referralMetrics;
    @Inject SearchEvents _searchEvents;

    /**
     * One-shot flag: set by ignoreNextView, reset the next time trackView runs or trackOpen opens
     * a differently named collection.
     */
    private boolean _ignoreNextView = false;
    /**
     * Metrics of the current collection, reused across calls and exposed as state data to article
     * and banner events.
     */
    private CollectionMetrics _collectionMetrics;

    @Inject
    public CollectionEvents() {
        _collectionMetrics = new CollectionMetrics();
    }

    /**
     * Overwrites the shared collection metrics with the scrolled element and sets it as a scroll
     * referral before the action is sent.
     */
    public void trackScroll(CollectionElement element) {
        _collectionMetrics.setMetrics(element);

        _referralMetrics.setMetrics(element, ReferralMetrics.GestureType.SCROLL);

        _tracker.trackAction("CollectionScroll", _collectionMetrics.getMapForObject());
    }

    /**
     * Uses the shared collection metrics as they stand, so the event reports the collection last
     * opened, viewed or scrolled, plus nested metrics for the clicked element and a referral from
     * its parent.
     */
    public void trackClick(CollectionElement element, CollectionElement parentCollectionElement) {
        NestedMetrics _nestedMetrics = new NestedMetrics();
        _nestedMetrics.setMetrics(element);

        _referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);

        _tracker.trackAction("CollectionClick", _nestedMetrics.getMapForObject(),
                _collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());
    }

    public void ignoreNextView() {
        _ignoreNextView = true;
    }

    public void trackView(CollectionElement collectionElement, CollectionContext context) {
        if(_ignoreNextView) {
            _ignoreNextView = false;
        }
        else {
            // Views of search collections are skipped; a null element, or one with no collection,
            // is passed to setMetrics and still tracked.
            if(collectionElement == null
                    || collectionElement.getCollection() == null
                    || !collectionElement.getCollection().isSearch()) {

                _collectionMetrics.setMetrics(collectionElement);

                if(isCollectionHome(collectionElement, context)){
                    _collectionMetrics.setData("type", CollectionMetrics.CollectionType.HOME);
                }

                _tracker.trackState("CollectionView", _collectionMetrics.getPageName(),
                        _collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());
            }
        }
    }

    public void trackOpen(CollectionElement collectionElement, CollectionContext context) {
        if(collectionElement != null
                && collectionElement.getCollection() != null
                && collectionElement.getCollection().isSearch()) {

            // For a search collection only the search term is stored in the shared metrics; no
            // CollectionOpen event is sent.
            _collectionMetrics.setSearchCollectionMetrics(_searchEvents.getSearchTerm());
        }
        else {
            ContentElement content  = collectionElement.getContentElement();
            String name = content.getName();

            // Reopening a collection with the same name sends nothing and leaves its view count
            // unchanged. Example: opening A, then A again, sends one CollectionOpen; opening B
            // next sends a second.
            if (!name.equals(_collectionMetrics.getCollectionName())) {
                if (_ignoreNextView) {
                    _ignoreNextView = false;
                }

                _searchEvents.clearSearchMetrics();

                _collectionMetrics.setMetrics(collectionElement);

                // Content of a non-search open is cast to Collection; the view count returned
                // after incrementing is reported as the open count.
                Collection c = (Collection) content;
                _collectionMetrics.setCollectionOpenCount(c.incrementViewCount());

                if (isCollectionHome(collectionElement, context)) {
                    _collectionMetrics.setData("type", CollectionMetrics.CollectionType.HOME);
                }

                _tracker.trackState("CollectionOpen", _collectionMetrics.getPageName(),
                        _collectionMetrics.getMapForObject(), _referralMetrics.getMapForObject());
            }
        }
    }

    /**
     * A null leading chunk counts as home. Otherwise the element is home only when it equals the
     * first viewable element of the drawer collection; an empty leading chunk or a null first
     * element gives false.
     */
    private boolean isCollectionHome(CollectionElement collectionElement, CollectionContext context) {
        boolean isHome = false;
        Collection topLevelCollection = context.getDrawerCollection();

        if (topLevelCollection.getLeadingChunk() == null) {
            isHome = true;
        } else {
            ISignalingPagedChunk leadingPagedChunk = topLevelCollection.getLeadingChunk();
            if (leadingPagedChunk.currentViewableSize() > 0) {
                CollectionElement firstElementInTopLevelCollection = leadingPagedChunk.getViewableElement(0);
                if(firstElementInTopLevelCollection != null){
                    isHome = firstElementInTopLevelCollection.equals(collectionElement);
                }
            }
        }

        return isHome;
    }

    public void trackImpression(CollectionElement collectionElement) {
        NestedMetrics nestedMetricsService = new NestedMetrics();
        nestedMetricsService.setMetrics(collectionElement);

        CollectionMetrics colMetricsService = new CollectionMetrics();
        colMetricsService.setMetrics(collectionElement);

        _tracker.trackAction("CollectionImpression", nestedMetricsService.getMapForObject(),
                colMetricsService.getMapForObject(), _referralMetrics.getMapForObject());
    }

    public void trackDownloadStart(Collection collection) {
        CollectionMetrics _collectionMetricsService = new CollectionMetrics();
        // Download events always describe the collection as STATIC and tag the gesture as Save
        // Collection.
        _collectionMetricsService.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        _collectionMetricsService.setData("gesture", "Save Collection");

        _tracker.trackAction("CollectionDownloadStart", _collectionMetricsService.getMapForObject());
    }

    public void trackDownloadCompleteByPinning(Collection collection) {
        CollectionMetrics _collectionMetricsService = new CollectionMetrics();
        _collectionMetricsService.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        _collectionMetricsService.setData("gesture", "Save Collection");

        _tracker.trackAction("CollectionDownloadComplete", _collectionMetricsService.getMapForObject());
    }

    public void trackDownloadTerminatedByUserCancellation(Collection collection) {
        trackDownloadTerminated(collection, "User Canceled");
    }

    public void trackDownloadTerminatedByError(Collection collection) {
        trackDownloadTerminated(collection, "Download Error");
    }

    public void trackDownloadTerminatedByNoStorage(Collection collection) {
        trackDownloadTerminated(collection, "No Storage Available");
    }

    /**
     * The three termination reasons differ only in the error string added to the map.
     */
    private void trackDownloadTerminated(Collection collection, String errorReason) {
        CollectionMetrics _collectionMetricsService = new CollectionMetrics();
        _collectionMetricsService.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
        _collectionMetricsService.setData("error", errorReason);
        _collectionMetricsService.setData("gesture", "Save Collection");

        _tracker.trackAction("CollectionDownloadTerminated", _collectionMetricsService.getMapForObject());
    }

    /**
     * Read by ArticleEvents and BannerEvents to attach the current collection state to their
     * events. It reflects whatever the last open, view, scroll or update stored.
     */
    public Map<String, Object> getStateData() {
        return _collectionMetrics.getMapForObject();
    }

    public void updateMetrics(Collection collection) {
        _collectionMetrics.setMetrics(collection, CollectionMetrics.CollectionType.STATIC);
    }

    /**
     * Called from ArticleEvents before it reads state data for a search result.
     */
    public void updateSearchMetrics(String term) {
        _collectionMetrics.setSearchCollectionMetrics(term);
    }

    public void clearCachedCollectionMetrics() {
        _collectionMetrics.clearMetrics();
    }
}
