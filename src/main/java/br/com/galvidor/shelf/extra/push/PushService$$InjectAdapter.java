/*
 * Lets the Dagger object graph build and fill PushService with its five collaborators. attach
 * looks up one binding per field through the linker, and getDependencies reports all five as
 * members dependencies. injectMembers copies each binding's instance into the matching field, and
 * get builds a PushService with its no-argument constructor and then injects it. The bindings stay
 * null until attach runs, so get and injectMembers depend on that order.
 */
package br.com.galvidor.shelf.extra.push;

import br.com.galvidor.shelf.extra.analytics.AnalyticsTracker;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.utils.HttpUtils;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} or {@link Provider} implementation that injects the {@code @Inject}-annotated
 * fields of its target class.
 */
public final class PushService$$InjectAdapter extends Binding<PushService>
    implements MembersInjector<PushService>, Provider<PushService>
{
  private Binding<SettingsService> _settingsService;

  private Binding<AnalyticsTracker> _analyticsTracker;

  private Binding<PreferencesService> _preferencesService;

  private Binding<NetworkUtils> _networkUtils;

  private Binding<HttpUtils> _httpUtils;

  public PushService$$InjectAdapter()
  {
    // true marks the binding as a singleton, so the graph keeps one PushService and hands the same
    // instance to each dependant, such as the listener and registration services.
    super("br.com.galvidor.shelf.extra.push.PushService", "members/br.com.galvidor.shelf.extra.push.PushService", true, PushService.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker)
  {
    _settingsService = (Binding<SettingsService>)linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", PushService.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>)linker.requestBinding("br.com.galvidor.shelf.extra.analytics.AnalyticsTracker", PushService.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.PreferencesService", PushService.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.NetworkUtils", PushService.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.HttpUtils", PushService.class, getClass().getClassLoader());
  }

  @SuppressWarnings("unchecked")
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    // Nothing goes into getBindings, because the constructor takes no injected arguments and every
    // dependency is a field injection.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_httpUtils);
  }

  @Override
  public PushService get()
  {
    PushService result = new PushService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PushService object)
  {
    // Fields are assigned in declaration order, and no superclass injector is chained, unlike the
    // listener service adapter.
    object._settingsService = _settingsService.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._preferencesService = _preferencesService.get();
    object._networkUtils = _networkUtils.get();
    object._httpUtils = _httpUtils.get();
  }

}
