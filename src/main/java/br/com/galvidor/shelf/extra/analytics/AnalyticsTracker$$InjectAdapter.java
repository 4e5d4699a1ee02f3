/*
 * Wires AnalyticsTracker into a Dagger object graph. attach asks the Linker for bindings of the
 * tracker's five injected collaborators, getDependencies reports them as members-injection
 * dependencies, and get builds a tracker with its no-argument constructor and then fills its
 * fields through injectMembers. attach must run before get or injectMembers, because the binding
 * fields stay null until then.
 */
package br.com.galvidor.shelf.extra.analytics;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.utils.AlertUtils;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AnalyticsTracker$$InjectAdapter extends Binding<AnalyticsTracker> implements Provider<AnalyticsTracker>, MembersInjector<AnalyticsTracker> {
  private Binding<AlertUtils> _alertUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<DeviceUtils> _deviceUtils;

  public AnalyticsTracker$$InjectAdapter() {
    // The two keys name the provided type and its members-injection form; true marks the binding
    // as a singleton, matching the tracker's @Singleton.
    super("br.com.galvidor.shelf.extra.analytics.AnalyticsTracker", "members/br.com.galvidor.shelf.extra.analytics.AnalyticsTracker", true, AnalyticsTracker.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request is keyed by the dependency's fully qualified class name, with AnalyticsTracker
    // passed as the class that requires it.
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.AlertUtils", AnalyticsTracker.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.PreferencesService", AnalyticsTracker.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", AnalyticsTracker.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.NetworkUtils", AnalyticsTracker.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.DeviceUtils", AnalyticsTracker.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into the members-injection set and none into getBindings, because the tracker's
    // constructor takes no arguments and only its fields are injected.
    injectMembersBindings.add(_alertUtils);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_deviceUtils);
  }

  @Override
  public AnalyticsTracker get() {
    AnalyticsTracker result = new AnalyticsTracker();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsTracker object) {
    // These fields are package-private in AnalyticsTracker, so this class must stay in the same
    // package to assign them directly.
    object._alertUtils = _alertUtils.get();
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._networkUtils = _networkUtils.get();
    object._deviceUtils = _deviceUtils.get();
  }
}
