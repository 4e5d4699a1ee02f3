/*
 * Provides ExternalIntentHandler by calling its no-argument constructor and then setting the
 * package-level _tracker field. The same class is the members injector for instances created
 * elsewhere. attach links the AnalyticsTracker binding, and getDependencies reports it as a member
 * dependency, since the constructor takes nothing from the graph.
 */
package br.com.galvidor.shelf.extra.utils;

import br.com.galvidor.shelf.extra.analytics.AnalyticsTracker;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler> implements Provider<ExternalIntentHandler>, MembersInjector<ExternalIntentHandler> {
  private Binding<AnalyticsTracker> _tracker;

  public ExternalIntentHandler$$InjectAdapter() {
    super("br.com.galvidor.shelf.extra.utils.ExternalIntentHandler", "members/br.com.galvidor.shelf.extra.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
  }

  @Override
  @SuppressWarnings("unchecked") // Skipping checks for the lookups, since we know they are right
  public void attach(Linker linker) {
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.AnalyticsTracker", ExternalIntentHandler.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_tracker);
  }

  @Override
  public ExternalIntentHandler get() {
    ExternalIntentHandler result = new ExternalIntentHandler();
    // The ExternalIntentHandler constructor also asks the application graph to inject this
    // instance, so _tracker can be assigned both there and here.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ExternalIntentHandler object) {
    object._tracker = _tracker.get();
  }

}
