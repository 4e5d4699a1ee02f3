/*
 * Supplies NativeAuthenticationFragment instances to the Dagger 1 object graph and fills the
 * fragment's seven injected fields. The linker first calls attach, which looks up one dependency
 * binding per field by its fully qualified type name. getDependencies then reports those same
 * bindings so the graph can link them, and injectMembers copies each binding's value into the
 * matching field. Both injectMembers and get read the binding fields, so they depend on attach
 * having run first; before that the fields are null.
 */
package br.com.galvidor.shelf.extra.auth;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.utils.ExternalIntentHandler;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding represents a single registered binding.
 * The binding knows how to instantiate an instance of type T given its dependencies. A linker
 * connects the dependencies of all bindings before the bindings are used.
 */
public final class NativeAuthenticationFragment$$InjectAdapter extends Binding<NativeAuthenticationFragment> implements MembersInjector<NativeAuthenticationFragment>, Provider<NativeAuthenticationFragment> {
  /**
   * Each field holds the linked binding for one injected field of the fragment, and all of them
   * stay null until attach assigns them.
   */
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<AuthenticationModel> _authenticationModel;
  private Binding<EntitlementService> _entitlementService;
  private Binding<SettingsService> _settingsService;

  public NativeAuthenticationFragment$$InjectAdapter() {
    // The first key is used when a fragment itself is requested and the "members/" key when only
    // field injection is requested; false marks the binding as not a singleton, so every get call
    // builds a new fragment.
    super("br.com.galvidor.shelf.extra.auth.NativeAuthenticationFragment", "members/br.com.galvidor.shelf.extra.auth.NativeAuthenticationFragment", false, NativeAuthenticationFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The fragment class is passed as the type that requires the binding, and this adapter's class
    // loader is used to resolve the key.
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.auth.AuthenticationHandlerFactory", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.auth.AuthProgressDialogFactory", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.NetworkUtils", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.ExternalIntentHandler", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("br.com.galvidor.shelf.extra.auth.AuthenticationModel", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("br.com.galvidor.shelf.extra.entitlement.EntitlementService", NativeAuthenticationFragment.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", NativeAuthenticationFragment.class, getClass().getClassLoader());
  }

  /**
   * Adds the bindings needed to inject the fields of the instance to the given set.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into injectMembersBindings and none into getBindings, because the
    // fragment is built with its no-argument constructor and all seven values arrive through
    // fields.
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationModel);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_settingsService);
  }

  /**
   * Sets the injectable fields of the given instance.
   */
  @Override
  public void injectMembers(NativeAuthenticationFragment object) {
    // Each field is assigned from its own binding; whether two fragments share an instance depends
    // on that binding's scope, not on this adapter.
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._authenticationModel = _authenticationModel.get();
    object._entitlementService = _entitlementService.get();
    object._settingsService = _settingsService.get();
  }

  /**
   * Creates a new instance and injects its members.
   */
  @Override
  public NativeAuthenticationFragment get() {
    // The fields are assigned by the injectMembers call below, after the fragment has been
    // constructed.
    NativeAuthenticationFragment result = new NativeAuthenticationFragment();
    injectMembers(result);
    return result;
  }
}
