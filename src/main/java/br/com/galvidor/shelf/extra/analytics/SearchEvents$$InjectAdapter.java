/*
 * Builds SearchEvents instances and injects their members for the Dagger 1 graph. attach must run
 * before get or injectMembers, because it resolves the AnalyticsTracker and ReferralMetrics
 * bindings that both of them later read. getDependencies reports those two bindings as members
 * dependencies.
 */
package br.com.galvidor.shelf.extra.analytics;

import br.com.galvidor.shelf.extra.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link SearchEvents}'s members and constructor.
 */
public final class SearchEvents$$InjectAdapter extends Binding<SearchEvents>
    implements MembersInjector<SearchEvents>, Provider<SearchEvents> {
  private Binding<AnalyticsTracker> _tracker;
  private Binding<ReferralMetrics> _referralMetrics;

  public SearchEvents$$InjectAdapter() {
    // Both keys are passed and the singleton flag is true, so the graph can provide one shared
    // instance and can also inject members into an instance made elsewhere.
    super("br.com.galvidor.shelf.extra.analytics.SearchEvents", "members/br.com.galvidor.shelf.extra.analytics.SearchEvents", true, SearchEvents.class);
  }

  @Override
  public void attach(Linker linker) {
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.AnalyticsTracker", SearchEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.metrics.ReferralMetrics", SearchEvents.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_referralMetrics);
  }

  @Override
  public SearchEvents get() {
    // Uses the empty constructor and then fills both fields, so callers get an instance whose
    // tracker and referral metrics are already set.
    SearchEvents result = new SearchEvents();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SearchEvents object) {
    object._tracker = _tracker.get();
    object._referralMetrics = _referralMetrics.get();
  }

}
