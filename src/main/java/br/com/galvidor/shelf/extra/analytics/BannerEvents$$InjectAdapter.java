/*
 * Lets Dagger create and fill BannerEvents. attach looks up bindings for the tracker, collection
 * events and referral metrics, and getDependencies lists them as field-injection dependencies. get
 * constructs a BannerEvents and passes it to injectMembers. The bindings are null until attach has
 * run.
 */
package br.com.galvidor.shelf.extra.analytics;

import br.com.galvidor.shelf.extra.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding of {@link BannerEvents}'s members.
 */
public final class BannerEvents$$InjectAdapter extends Binding<BannerEvents> implements MembersInjector<BannerEvents>, Provider<BannerEvents> {
  private Binding<AnalyticsTracker> _tracker;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ReferralMetrics> _referralMetrics;

  public BannerEvents$$InjectAdapter() {
    // Provide key and members key for BannerEvents; the true flag requests a single shared
    // instance, matching its @Singleton annotation.
    super("br.com.galvidor.shelf.extra.analytics.BannerEvents", "members/br.com.galvidor.shelf.extra.analytics.BannerEvents", true, BannerEvents.class);
  }

  @Override public void attach(Linker linker) {
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.AnalyticsTracker", BannerEvents.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.CollectionEvents", BannerEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.metrics.ReferralMetrics", BannerEvents.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_referralMetrics);
  }

  @Override public BannerEvents get() {
    BannerEvents result = new BannerEvents();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(BannerEvents object) {
    // Fields are set after the constructor has run, so BannerEvents cannot rely on them inside its
    // constructor.
    object._tracker = _tracker.get();
    object._collectionEvents = _collectionEvents.get();
    object._referralMetrics = _referralMetrics.get();
  }
}
