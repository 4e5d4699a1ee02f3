/*
 * Injects the AnalyticsTracker field of an existing OverlayTracker through the Dagger 1 graph.
 * attach resolves the tracker binding by key, getDependencies reports it as a members dependency,
 * and injectMembers copies its current value into the object.
 */
package br.com.galvidor.shelf.extra.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link OverlayTracker}'s members.
 */
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker>
    implements MembersInjector<OverlayTracker> {
  private Binding<AnalyticsTracker> _tracker;

  public OverlayTracker$$InjectAdapter() {
    // No provide key is passed, so this binding only fills the members of OverlayTracker instances
    // built elsewhere and never constructs one itself.
    super(null, "members/br.com.galvidor.shelf.extra.analytics.OverlayTracker", false,
        OverlayTracker.class);
  }

  @Override
  public void attach(Linker linker) {
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding(
        "br.com.galvidor.shelf.extra.analytics.AnalyticsTracker", OverlayTracker.class,
        getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_tracker);
  }

  @Override
  public void injectMembers(OverlayTracker object) {
    object._tracker = _tracker.get();
  }

}
