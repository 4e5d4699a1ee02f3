/*
 * Fills the six injected fields of a MeteringDwellManager through Dagger's object graph. The
 * linker first calls attach, which looks up a binding for each dependency type by its fully
 * qualified name. getDependencies then reports those bindings so the graph can link them. Finally,
 * injectMembers reads each binding's current value into the matching field. attach has to run
 * before injectMembers, because the binding fields stay null until then.
 */
package br.com.galvidor.shelf.extra.collectionview.paywall;

import br.com.galvidor.shelf.extra.analytics.ArticleEvents;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of the classes specified to inject.
 * This serves as a way to inject dependencies into classes which cannot otherwise be injected directly, such as Views.
 */
public final class MeteringDwellManager$$InjectAdapter extends Binding<MeteringDwellManager> implements MembersInjector<MeteringDwellManager> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<EntitlementService> _entitlementService;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ArticleEvents> _articleEvents;

  public MeteringDwellManager$$InjectAdapter() {
    // The provide key is null and only a "members/" key is given, so this binding injects into an
    // instance that already exists and never constructs one; false marks it as not a singleton.
    super(null, "members/br.com.galvidor.shelf.extra.collectionview.paywall.MeteringDwellManager", false, MeteringDwellManager.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request names MeteringDwellManager as the requester and uses this adapter's class
    // loader to resolve the dependency type.
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", MeteringDwellManager.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("br.com.galvidor.shelf.extra.entitlement.EntitlementService", MeteringDwellManager.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.DeviceUtils", MeteringDwellManager.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", MeteringDwellManager.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils", MeteringDwellManager.class, getClass().getClassLoader());
    _articleEvents = (Binding<ArticleEvents>)linker.requestBinding("br.com.galvidor.shelf.extra.analytics.ArticleEvents", MeteringDwellManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
	// All six bindings go into the members-injection set and none go into the get set, because
	// this binding only fills fields and never provides an instance.
	injectMembersBindings.add(_executor);
	injectMembersBindings.add(_entitlementService);
	injectMembersBindings.add(_deviceUtils);
	injectMembersBindings.add(_settingsService);
	injectMembersBindings.add(_threadUtils);
	injectMembersBindings.add(_articleEvents);
  }

  @Override
  public void injectMembers(MeteringDwellManager object) {
    // Direct assignment works because these fields are package-private in MeteringDwellManager and
    // this class is in the same package; MeteringDwellManager's constructor injects itself before
    // it reads _settingsService, so these assignments must happen first.
    object._executor = _executor.get();
    object._entitlementService = _entitlementService.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._articleEvents = _articleEvents.get();
  }
}
