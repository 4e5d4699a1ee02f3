/*
 * Wires a DeviceUtils instance for Dagger 1. attach looks up bindings for Resources,
 * SettingsService and PreferencesService through the Linker, and getDependencies reports them as
 * members-injection dependencies. get builds a DeviceUtils with its no-argument constructor and
 * then fills its three fields through injectMembers. attach must run before get or injectMembers,
 * since the three binding fields stay null until then.
 */
package br.com.galvidor.shelf.extra.utils;

import android.content.res.Resources;

import br.com.galvidor.shelf.extra.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} suitable for injecting members
 * of {@code DeviceUtils} instances.
 */
public final class DeviceUtils$$InjectAdapter extends Binding<DeviceUtils>
    implements MembersInjector<DeviceUtils>, Provider<DeviceUtils> {
  private Binding<Resources> _resources;
  private Binding<SettingsService> _settingsService;
  private Binding<PreferencesService> _preferencesService;

  public DeviceUtils$$InjectAdapter() {
    // The true argument marks this binding as a singleton, matching the @Singleton annotation on
    // DeviceUtils.
    super("br.com.galvidor.shelf.extra.utils.DeviceUtils", "members/br.com.galvidor.shelf.extra.utils.DeviceUtils", true, DeviceUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", DeviceUtils.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", DeviceUtils.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.PreferencesService", DeviceUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members set and none into the get set, because the constructor takes
    // no arguments.
    injectMembersBindings.add(_resources);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_preferencesService);
  }

  @Override
  public DeviceUtils get() {
    DeviceUtils result = new DeviceUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DeviceUtils object) {
    object._resources = _resources.get();
    object._settingsService = _settingsService.get();
    object._preferencesService = _preferencesService.get();
  }

}
