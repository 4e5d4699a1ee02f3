/*
 * Wires CollectionEvents into Dagger's graph. attach requests bindings for AnalyticsTracker,
 * ReferralMetrics and SearchEvents, and getDependencies reports them for field injection. get
 * creates an instance and fills its fields via injectMembers. attach has to be called before get,
 * because the binding fields start out null.
 */
package br.com.galvidor.shelf.extra.analytics;

import br.com.galvidor.shelf.extra.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding of {@link CollectionEvents}'s members.
 */
public final class CollectionEvents$$InjectAdapter extends Binding<CollectionEvents> implements MembersInjector<CollectionEvents>, Provider<CollectionEvents> {
  private Binding<AnalyticsTracker> _tracker;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<SearchEvents> _searchEvents;

  public CollectionEvents$$InjectAdapter() {
    // The provide key and the members/-prefixed injection key both name CollectionEvents; true
    // requests a single shared instance.
    super("br.com.galvidor.shelf.extra.analytics.CollectionEvents", "members/br.com.galvidor.shelf.extra.analytics.CollectionEvents", true, CollectionEvents.class);
  }

  @Override public void attach(Linker linker) {
    // This adapter's class loader is passed so the linker can locate the binding for each
    // requested type.
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.AnalyticsTracker", CollectionEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.metrics.ReferralMetrics", CollectionEvents.class, getClass().getClassLoader());
    _searchEvents = (Binding<SearchEvents>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.SearchEvents", CollectionEvents.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_searchEvents);
  }

  @Override public CollectionEvents get() {
    CollectionEvents result = new CollectionEvents();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(CollectionEvents object) {
    // Each field receives whatever instance its binding provides at the time of injection.
    object._tracker = _tracker.get();
    object._referralMetrics = _referralMetrics.get();
    object._searchEvents = _searchEvents.get();
  }
}
