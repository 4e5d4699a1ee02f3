package br.com.galvidor.shelf.extra.extensibility.context;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.extensibility.CQMCordovaPlugin;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.utils.DatabaseUtils;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<CQMContext>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Response to requests for bindings to possibly-unqualified type.
 *     {@code @Provides @Named} bindings can serve a possibly-qualified request.
 * <li>Bindings which are {@linkplain Binding#isCycleFree cycle free}. This
 *     binding returns a new instance each time its provider method is invoked.
 * <li>Proper {@linkplain #getDependencies get/injectMembersDependencies}.
 *     Frameworks can use these to get an accurate picture of an objects
 *     dependency graph.
 * </ul>
 */
public final class CQMContext$$InjectAdapter extends Binding<CQMContext>
    implements MembersInjector<CQMContext>, Provider<CQMContext> {
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntitlementService> _entitlementService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<EntityFactory> _entityFactory;
  /**
   * Members-only binding for CQMCordovaPlugin. It lets fields injected in the supertype be filled
   * in after this class's own fields.
   */
  private Binding<CQMCordovaPlugin> supertype;

  public CQMContext$$InjectAdapter() {
    // Uses the provider key and the members key of CQMContext. The false marks the binding as not
    // a singleton, so get returns a new instance every time.
    super("br.com.galvidor.shelf.extra.extensibility.context.CQMContext", "members/br.com.galvidor.shelf.extra.extensibility.context.CQMContext", false, br.com.galvidor.shelf.extra.extensibility.context.CQMContext.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each dependency is requested for CQMContext through this class's loader. The linker resolves
    // these bindings before get or injectMembers is called.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", br.com.galvidor.shelf.extra.extensibility.context.CQMContext.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.NetworkUtils", br.com.galvidor.shelf.extra.extensibility.context.CQMContext.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.DeviceUtils", br.com.galvidor.shelf.extra.extensibility.context.CQMContext.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.model.factory.EntityFactory", br.com.galvidor.shelf.extra.extensibility.context.CQMContext.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.DatabaseUtils", br.com.galvidor.shelf.extra.extensibility.context.CQMContext.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", br.com.galvidor.shelf.extra.extensibility.context.CQMContext.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("br.com.galvidor.shelf.extra.entitlement.EntitlementService", br.com.galvidor.shelf.extra.extensibility.context.CQMContext.class, getClass().getClassLoader());
    // The two extra flags mark this as a library-style members request, so a missing binding for
    // the supertype does not fail linking.
    supertype = (Binding<CQMCordovaPlugin>) linker.requestBinding("members/br.com.galvidor.shelf.extra.extensibility.CQMCordovaPlugin", br.com.galvidor.shelf.extra.extensibility.context.CQMContext.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally gather a complete list of the transitive dependencies
   * of this binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is reported as a members-injection dependency, because CQMContext is
    // injected through fields and has no constructor parameters.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns an instance of {@code CQMContext}.
   * This method is invoked by clients.
   * Dependencies have already been attached.
   */
  @Override
  public br.com.galvidor.shelf.extra.extensibility.context.CQMContext get() {
    // Built with the no-argument constructor, then field-injected, which is why the fields in
    // CQMContext are package-visible.
    br.com.galvidor.shelf.extra.extensibility.context.CQMContext result = new br.com.galvidor.shelf.extra.extensibility.context.CQMContext();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the dependencies of {@code CQMContext}.
   * This method is invoked automatically for objects returned by {@linkplain #get}.
   * Dependencies have already been attached.
   */
  @Override
  public void injectMembers(br.com.galvidor.shelf.extra.extensibility.context.CQMContext object) {
    object._settingsService = _settingsService.get();
    object._networkUtils = _networkUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._entityFactory = _entityFactory.get();
    object._databaseUtils = _databaseUtils.get();
    object._executor = _executor.get();
    object._entitlementService = _entitlementService.get();
    // The supertype is injected after this class's own fields.
    supertype.injectMembers(object);
  }

}
