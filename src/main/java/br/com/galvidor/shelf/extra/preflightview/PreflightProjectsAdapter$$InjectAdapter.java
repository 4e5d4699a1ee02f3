/*
 * Dagger members-only binding for PreflightProjectsAdapter. It implements no Provider and passes a
 * null provide key, because the adapter's constructor needs an Activity and a list that the graph
 * cannot supply; the adapter calls inject on itself instead. attach resolves four service bindings
 * by class-name key, getDependencies reports them as members dependencies, and injectMembers
 * copies one instance of each into the adapter's package-private fields. There is no supertype
 * binding, so only these four fields are set.
 */
package br.com.galvidor.shelf.extra.preflightview;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.PreferencesService;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Binding adapter used by dependency injection to inject the dependencies of PreflightProjectsAdapter.
 */
public final class PreflightProjectsAdapter$$InjectAdapter extends Binding<PreflightProjectsAdapter> implements MembersInjector<PreflightProjectsAdapter> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DeviceUtils> _deviceUtils;

  public PreflightProjectsAdapter$$InjectAdapter() {
    // A null provide key means the graph can only inject an existing instance and cannot create
    // one.
    super(null, "members/br.com.galvidor.shelf.extra.preflightview.PreflightProjectsAdapter", false, PreflightProjectsAdapter.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified class name of the service.
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.PreferencesService", PreflightProjectsAdapter.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", PreflightProjectsAdapter.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils", PreflightProjectsAdapter.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.DeviceUtils", PreflightProjectsAdapter.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are listed as members dependencies, because injection here is by field only.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_deviceUtils);
  }

  @Override
  public void injectMembers(PreflightProjectsAdapter object) {
    // The fields are package-private, so this class in the same package assigns them directly.
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._deviceUtils = _deviceUtils.get();
  }

}
