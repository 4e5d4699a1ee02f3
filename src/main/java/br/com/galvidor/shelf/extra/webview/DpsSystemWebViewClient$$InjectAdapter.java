/*
 * Dagger members-injection binding that fills the injected fields of an already constructed
 * DpsSystemWebViewClient. The linker first calls attach to look up one binding per dependency by
 * key, then getDependencies to learn which bindings this one needs, and finally injectMembers
 * copies a provided instance into each package-visible field of the client. The fields of this
 * adapter stay null until attach has run, so injectMembers must not be called before linking.
 * After its own fields, the client is handed on to the binding for the Cordova superclass.
 */
package br.com.galvidor.shelf.extra.webview;

import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.ExtensibilityUtils;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.SharedResourceUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.apache.cordova.engine.SystemWebViewClient;

/**
 * A binding representing injections of members/br.com.galvidor.shelf.extra.webview.DpsSystemWebViewClient.
 */
public final class DpsSystemWebViewClient$$InjectAdapter extends Binding<DpsSystemWebViewClient> implements MembersInjector<DpsSystemWebViewClient> {
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<DpsPluginJSInterceptor> _dpsPluginJSInterceptor;
  private Binding<ExtensibilityUtils> _extensibilityUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SystemWebViewClient> supertype;

  public DpsSystemWebViewClient$$InjectAdapter() {
    // A null provide key together with the members/ key means this binding can only inject into an
    // existing instance and never constructs one; false marks it as not a singleton.
    super(null, "members/br.com.galvidor.shelf.extra.webview.DpsSystemWebViewClient", false, DpsSystemWebViewClient.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each lookup is keyed by the fully qualified type name and names DpsSystemWebViewClient as
    // the requester, so a missing binding can be reported against this class.
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.NetworkUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.SharedResourceUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _dpsPluginJSInterceptor = (Binding<DpsPluginJSInterceptor>) linker.requestBinding("br.com.galvidor.shelf.extra.webview.DpsPluginJSInterceptor", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _extensibilityUtils = (Binding<ExtensibilityUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.ExtensibilityUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.DeviceUtils", DpsSystemWebViewClient.class, getClass().getClassLoader());
    // The superclass is looked up by its members key, so only field injection is requested for it;
    // the two extra flags relax the lookup so that a Cordova class with no injectable members is
    // still accepted.
    supertype = (Binding<SystemWebViewClient>) linker.requestBinding("members/org.apache.cordova.engine.SystemWebViewClient", DpsSystemWebViewClient.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding is listed as a members dependency so the graph can check and link all of them
    // before any injection takes place.
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(_dpsPluginJSInterceptor);
    injectMembersBindings.add(_extensibilityUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DpsSystemWebViewClient object) {
    // Each get call asks the linked binding for an instance; whether it is shared or fresh depends
    // on how that binding is scoped.
    object._networkUtils = _networkUtils.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    object._dpsPluginJSInterceptor = _dpsPluginJSInterceptor.get();
    object._extensibilityUtils = _extensibilityUtils.get();
    object._threadUtils = _threadUtils.get();
    object._deviceUtils = _deviceUtils.get();
    // The subclass fields are set first, then any members that SystemWebViewClient itself declares
    // are injected.
    supertype.injectMembers(object);
  }

}
