/*
 * Lets Dagger create and inject an AnalyticsAppEvents. attach asks the linker for bindings of its
 * three dependencies by fully qualified key, and getDependencies reports them as members-injection
 * dependencies. get builds the object with its no-argument constructor, then injectMembers fills
 * the three package-visible fields from those bindings. attach must run before get or
 * injectMembers; otherwise the binding fields are still null.
 */
package br.com.galvidor.shelf.extra.analytics;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.utils.ActivityLifecycleService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Provides assembly code for AnalyticsAppEvents instance. For use with Dagger object injection
 * system.
 */
public final class AnalyticsAppEvents$$InjectAdapter extends Binding<AnalyticsAppEvents> implements MembersInjector<AnalyticsAppEvents>, Provider<AnalyticsAppEvents> {
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<AnalyticsTracker> _tracker;
  private Binding<SettingsService> _settingsService;

  public AnalyticsAppEvents$$InjectAdapter() {
    // The provide key is the class name and the members key adds the "members/" prefix; true marks
    // this binding as a singleton.
    super("br.com.galvidor.shelf.extra.analytics.AnalyticsAppEvents", "members/br.com.galvidor.shelf.extra.analytics.AnalyticsAppEvents", true, AnalyticsAppEvents.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each request names AnalyticsAppEvents as the requiring class and uses this adapter's class
    // loader to resolve the key.
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.ActivityLifecycleService", AnalyticsAppEvents.class, getClass().getClassLoader());
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.AnalyticsTracker", AnalyticsAppEvents.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", AnalyticsAppEvents.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing is added to getBindings because construction takes no arguments; every dependency is
    // a field.
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_settingsService);
  }

  @Override public AnalyticsAppEvents get() {
    AnalyticsAppEvents result = new AnalyticsAppEvents();
    injectMembers(result);
    return result;
  }

  /**
   * Each binding's get is called here, at injection time, not during attach.
   */
  @Override public void injectMembers(AnalyticsAppEvents object) {
    object._activityLifecycleService = _activityLifecycleService.get();
    object._tracker = _tracker.get();
    object._settingsService = _settingsService.get();
  }
}
