/*
 * Dagger binding that both creates SettingsFragment instances and fills their eight injected
 * fields. The linker first calls attach to resolve one binding per dependency type, keyed by fully
 * qualified class name. getDependencies then reports those bindings so the graph can link and
 * check them. Finally get or injectMembers pulls a value from each binding into the fragment. All
 * eight are member dependencies, because the fragment is built with its no-argument constructor.
 */
package br.com.galvidor.shelf.extra.library.settings;

import br.com.galvidor.shelf.extra.analytics.AnalyticsTracker;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.push.PushService;
import br.com.galvidor.shelf.extra.utils.AlertUtils;
import br.com.galvidor.shelf.extra.utils.BackdoorUtils;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.FileUtils;
import br.com.galvidor.shelf.extra.utils.StorageUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SettingsFragment$$InjectAdapter extends Binding<SettingsFragment> implements MembersInjector<SettingsFragment>, Provider<SettingsFragment> {
  private Binding<SettingsService> _settingsService;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<BackdoorUtils> _backdoorUtils;
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<PushService> _pushService;
  private Binding<AlertUtils> _alertUtils;

  /**
   * The first key is the provide key and the second is the members-injection key with the members/
   * prefix. The false argument marks the binding as not a singleton, so each get call builds a new
   * fragment.
   */
  public SettingsFragment$$InjectAdapter() {
    super("br.com.galvidor.shelf.extra.library.settings.SettingsFragment", "members/br.com.galvidor.shelf.extra.library.settings.SettingsFragment", false, SettingsFragment.class);
  }

  /**
   * Must run before getDependencies, get or injectMembers, because until then every binding field
   * is null and those methods would fail. The fragment class is passed as the requester so that a
   * missing binding can be reported against it.
   */
  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", SettingsFragment.class, getClass().getClassLoader());
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.StorageUtils", SettingsFragment.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.FileUtils", SettingsFragment.class, getClass().getClassLoader());
    _backdoorUtils = (Binding<BackdoorUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.BackdoorUtils", SettingsFragment.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.AnalyticsTracker", SettingsFragment.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.DeviceUtils", SettingsFragment.class, getClass().getClassLoader());
    _pushService = (Binding<PushService>) linker.requestBinding("br.com.galvidor.shelf.extra.push.PushService", SettingsFragment.class, getClass().getClassLoader());
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.AlertUtils", SettingsFragment.class, getClass().getClassLoader());
  }

  /**
   * Nothing goes into getBindings because construction needs no arguments; each field binding is a
   * members dependency.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_backdoorUtils);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_pushService);
    injectMembersBindings.add(_alertUtils);
  }

  /**
   * Constructs with the public no-argument constructor and then injects, so the caller receives a
   * fully populated fragment.
   */
  @Override
  public SettingsFragment get() {
    SettingsFragment result = new SettingsFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Writes straight into the fragment's package-private fields, which is why this adapter lives in
   * the same package; each value comes from its binding's get.
   */
  @Override
  public void injectMembers(SettingsFragment object) {
    object._settingsService = _settingsService.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
    object._backdoorUtils = _backdoorUtils.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._deviceUtils = _deviceUtils.get();
    object._pushService = _pushService.get();
    object._alertUtils = _alertUtils.get();
  }
}
