/*
 * Sends banner click and impression actions to AnalyticsTracker. Each combines banner metrics for
 * the element with the current collection state from CollectionEvents and the shared referral map.
 */
package br.com.galvidor.shelf.extra.analytics;

import br.com.galvidor.shelf.extra.analytics.metrics.BannerMetrics;
import br.com.galvidor.shelf.extra.analytics.metrics.ReferralMetrics;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BannerEvents {
    @Inject AnalyticsTracker _tracker;
    @Inject CollectionEvents _collectionEvents;
    @Inject ReferralMetrics _referralMetrics;

    private BannerMetrics _bannerMetrics;

    @Inject
    public BannerEvents() {
        _bannerMetrics = new BannerMetrics();
    }

    /**
     * Builds its own BannerMetrics per call, which hides the field of the same name. The referral
     * is set from the parent element before the referral map is read, so the click event already
     * carries its own referral.
     */
    public void trackClick(CollectionElement collectionElement, CollectionElement parentCollectionElement) {
        BannerMetrics _bannerMetrics = new BannerMetrics();
        _bannerMetrics.setMetrics(collectionElement);

        _referralMetrics.setMetrics(parentCollectionElement, ReferralMetrics.GestureType.CLICK);

        _tracker.trackAction("BannerClick", _bannerMetrics.getMapForObject(), _collectionEvents.getStateData(),
                _referralMetrics.getMapForObject());
    }

    public void trackImpression(CollectionElement collectionElement) {
        BannerMetrics _bannerMetrics = new BannerMetrics();
        _bannerMetrics.setMetrics(collectionElement);

        _tracker.trackAction("BannerImpression", _bannerMetrics.getMapForObject(), _collectionEvents.getStateData(),
                _referralMetrics.getMapForObject());
    }
}
