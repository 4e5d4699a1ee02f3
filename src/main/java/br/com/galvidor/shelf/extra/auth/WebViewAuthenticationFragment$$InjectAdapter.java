/*
 * Supplies WebViewAuthenticationFragment instances to a Dagger object graph and fills their six
 * injected fields. attach looks up one binding per field type by its fully qualified name.
 * getDependencies reports those bindings so the graph can link them. get and injectMembers read
 * the binding fields that attach sets, so they may run only after attach. get builds a new
 * fragment and passes it to injectMembers.
 */
package br.com.galvidor.shelf.extra.auth;

import br.com.galvidor.shelf.extra.analytics.AnalyticsTracker;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.HttpUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger binding that provides WebViewAuthenticationFragment and injects its members.
 */
public final class WebViewAuthenticationFragment$$InjectAdapter extends Binding<WebViewAuthenticationFragment> implements MembersInjector<WebViewAuthenticationFragment>, Provider<WebViewAuthenticationFragment> {
  /**
   * Each of these fields is null until attach runs, and then holds the binding for the fragment
   * field of the same name.
   */
  private Binding<EntitlementService> _entitlementService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<WebViewUtils> _webViewUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<HttpUtils> _httpUtils;

  /**
   * The plain key is used when the graph provides the type, and the members/ key when it only
   * injects an existing instance.
   */
  public WebViewAuthenticationFragment$$InjectAdapter() {
    super("br.com.galvidor.shelf.extra.auth.WebViewAuthenticationFragment", "members/br.com.galvidor.shelf.extra.auth.WebViewAuthenticationFragment", false, WebViewAuthenticationFragment.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each request passes the fragment class as the requester and this adapter's class loader for
    // loading the named type.
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("br.com.galvidor.shelf.extra.entitlement.EntitlementService", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.DeviceUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.AnalyticsTracker", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.web.WebViewUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", WebViewAuthenticationFragment.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.HttpUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
  }

  /**
   * All six bindings go into the members set and none into getBindings, because get builds the
   * fragment with no constructor arguments and only field injection needs them.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_httpUtils);
  }

  @Override public WebViewAuthenticationFragment get() {
    WebViewAuthenticationFragment result = new WebViewAuthenticationFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Each call reads every binding's get() again and assigns the results directly to the fragment's
   * package-visible fields.
   */
  @Override public void injectMembers(WebViewAuthenticationFragment object) {
    object._entitlementService = _entitlementService.get();
    object._deviceUtils = _deviceUtils.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._webViewUtils = _webViewUtils.get();
    object._executor = _executor.get();
    object._httpUtils = _httpUtils.get();
  }
}
