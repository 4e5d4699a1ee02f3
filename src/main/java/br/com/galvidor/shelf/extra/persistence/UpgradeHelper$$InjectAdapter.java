/*
 * Dagger binding for UpgradeHelper, which has seven injected fields and no constructor parameters.
 * attach resolves a binding for each field type from the Linker, and getDependencies reports them
 * as member dependencies. get constructs UpgradeHelper with its no-argument constructor, then
 * injectMembers copies each resolved instance into the matching field.
 */
package br.com.galvidor.shelf.extra.persistence;

import br.com.galvidor.shelf.extra.analytics.AnalyticsAppEvents;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.utils.FileUtils;
import br.com.galvidor.shelf.extra.utils.SharedPreferencesFactory;
import br.com.galvidor.shelf.extra.utils.StorageUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper> implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {
  /**
   * One binding per injected field of UpgradeHelper; each one stays null until attach runs.
   */
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<FileUtils> _fileUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;
  private Binding<StorageUtils> _storageUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<AnalyticsAppEvents> _appEvents;

  public UpgradeHelper$$InjectAdapter() {
    // Provide key is the class name and members key adds the members/ prefix; true declares the
    // binding a singleton, and UpgradeHelper.class is passed as the requiring class.
    super("br.com.galvidor.shelf.extra.persistence.UpgradeHelper", "members/br.com.galvidor.shelf.extra.persistence.UpgradeHelper", true, UpgradeHelper.class);
  }

  @Override
  public void attach(Linker linker) {
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.SharedPreferencesFactory", UpgradeHelper.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("br.com.galvidor.shelf.extra.entitlement.EntitlementService", UpgradeHelper.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.FileUtils", UpgradeHelper.class, getClass().getClassLoader());
    _backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", UpgradeHelper.class, getClass().getClassLoader());
    _storageUtils = (Binding<StorageUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.StorageUtils", UpgradeHelper.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", UpgradeHelper.class, getClass().getClassLoader());
    _appEvents = (Binding<AnalyticsAppEvents>)linker.requestBinding("br.com.galvidor.shelf.extra.analytics.AnalyticsAppEvents", UpgradeHelper.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_appEvents);
  }

  @Override
  public UpgradeHelper get() {
    // Construction comes before injection, so the constructor sees every injected field as null.
    UpgradeHelper result = new UpgradeHelper();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(UpgradeHelper object) {
    // Each get() call asks that field's binding for an instance: a scoped binding returns the same
    // object every time, while an unscoped one may return a new one.
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._entitlementService = _entitlementService.get();
    object._fileUtils = _fileUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._storageUtils = _storageUtils.get();
    object._settingsService = _settingsService.get();
    object._appEvents = _appEvents.get();
  }
}
