/*
 * Supplies ArticleEvents instances to Dagger's object graph. attach resolves a binding for each of
 * the five injected fields by key, and getDependencies reports those bindings as field-injection
 * dependencies. get builds an instance with the no-argument constructor and then fills its fields
 * through injectMembers. attach must run before get or injectMembers, because the binding fields
 * stay null until then.
 */
package br.com.galvidor.shelf.extra.analytics;

import br.com.galvidor.shelf.extra.analytics.metrics.ReferralMetrics;
import br.com.galvidor.shelf.extra.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding of {@link ArticleEvents}'s members.
 */
public final class ArticleEvents$$InjectAdapter extends Binding<ArticleEvents> implements MembersInjector<ArticleEvents>, Provider<ArticleEvents> {
  private Binding<AnalyticsTracker> _tracker;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<ReferralMetrics> _referralMetrics;
  private Binding<SearchEvents> _searchEvents;
  private Binding<SettingsService> _settingsService;

  public ArticleEvents$$InjectAdapter() {
    // The first key is used to provide instances and the second, prefixed with "members/", to
    // inject the fields of an existing one; the true flag asks for one shared instance, in line
    // with ArticleEvents being @Singleton.
    super("br.com.galvidor.shelf.extra.analytics.ArticleEvents", "members/br.com.galvidor.shelf.extra.analytics.ArticleEvents", true, ArticleEvents.class);
  }

  @Override public void attach(Linker linker) {
    // Each request names the dependency by its fully qualified type and records ArticleEvents as
    // the requester, passing this adapter's class loader so the linker can find the target's
    // binding.
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.AnalyticsTracker", ArticleEvents.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.CollectionEvents", ArticleEvents.class, getClass().getClassLoader());
    _referralMetrics = (Binding<ReferralMetrics>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.metrics.ReferralMetrics", ArticleEvents.class, getClass().getClassLoader());
    _searchEvents = (Binding<SearchEvents>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.SearchEvents", ArticleEvents.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", ArticleEvents.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_referralMetrics);
    injectMembersBindings.add(_searchEvents);
    injectMembersBindings.add(_settingsService);
  }

  @Override public ArticleEvents get() {
    ArticleEvents result = new ArticleEvents();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ArticleEvents object) {
    object._tracker = _tracker.get();
    object._collectionEvents = _collectionEvents.get();
    object._referralMetrics = _referralMetrics.get();
    object._searchEvents = _searchEvents.get();
    object._settingsService = _settingsService.get();
  }
}
