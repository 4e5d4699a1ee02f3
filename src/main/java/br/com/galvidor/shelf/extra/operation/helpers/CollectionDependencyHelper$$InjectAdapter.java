/*
 * Dagger binding that builds CollectionDependencyHelper instances and fills their six injected
 * fields. The linker must call attach first, which resolves one binding per dependency by
 * class-name key. getDependencies then reports those bindings. Only after that can get or
 * injectMembers run, since both read the bindings. get uses the no-argument constructor and hands
 * all field filling to injectMembers.
 */
package br.com.galvidor.shelf.extra.operation.helpers;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser;
import br.com.galvidor.shelf.extra.utils.HttpUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class CollectionDependencyHelper$$InjectAdapter extends Binding<CollectionDependencyHelper> implements MembersInjector<CollectionDependencyHelper>, Provider<CollectionDependencyHelper> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<EntityFactory> _entityFactory;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<BackgroundExecutor> _executor;
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;

  public CollectionDependencyHelper$$InjectAdapter() {
    // Passes the key used to provide the helper, the members/ key used for field injection, true
    // so the binding is treated as a singleton, and the class that requires the dependencies.
    super("br.com.galvidor.shelf.extra.operation.helpers.CollectionDependencyHelper", "members/br.com.galvidor.shelf.extra.operation.helpers.CollectionDependencyHelper", true, CollectionDependencyHelper.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each lookup names the helper class as the requester and uses this adapter's class loader;
    // the casts are unchecked because requestBinding does not return a typed binding.
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser", CollectionDependencyHelper.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.model.factory.EntityFactory", CollectionDependencyHelper.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", CollectionDependencyHelper.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", CollectionDependencyHelper.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.HttpUtils", CollectionDependencyHelper.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("br.com.galvidor.shelf.extra.entitlement.EntitlementService", CollectionDependencyHelper.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six are listed as members-injection dependencies and none as get dependencies, because
    // the constructor takes no arguments.
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_entitlementService);
  }

  @Override
  public CollectionDependencyHelper get() {
    CollectionDependencyHelper result = new CollectionDependencyHelper();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CollectionDependencyHelper object) {
    // Each field is assigned directly, so the helper's fields must stay non-private; a call before
    // attach would dereference null bindings.
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
    object._entitlementService = _entitlementService.get();
  }
}
