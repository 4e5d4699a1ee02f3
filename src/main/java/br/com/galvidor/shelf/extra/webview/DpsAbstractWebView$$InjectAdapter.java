/*
 * Fills the @Inject fields of DpsAbstractWebView through Dagger's runtime binding model. attach
 * looks up one binding for each field by the dependency's fully qualified class name.
 * getDependencies reports those bindings as member-injection dependencies so the graph links them
 * first. injectMembers then copies each binding's get() result into the matching field. attach
 * must run before the other two methods, because both read the binding fields it sets.
 */
package br.com.galvidor.shelf.extra.webview;

import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A <code>{@link dagger.internal.Binding}</code> implementation which
 * injects the {@code @Inject} members of <code>DpsAbstractWebView</code>.
 */
public final class DpsAbstractWebView$$InjectAdapter
        extends Binding<DpsAbstractWebView> implements MembersInjector<DpsAbstractWebView>
{
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _backgroundExecutor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DpsCordovaWebViewFactory> _dpsCordovaWebViewFactory;

  public DpsAbstractWebView$$InjectAdapter()
  {
    // The null provide key together with the "members/" key makes this binding a members injector
    // only, so it never creates DpsAbstractWebView instances; false marks it as not a singleton.
    super(null, "members/br.com.galvidor.shelf.extra.webview.DpsAbstractWebView", false, DpsAbstractWebView.class);
  }

  @Override
  public void attach(Linker linker)
  {
    // Each request passes the key string, the class that needs the dependency and a class loader
    // for locating its adapter. The unchecked cast holds because each key names the type the field
    // is declared with.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.signal.SignalFactory", DpsAbstractWebView.class, getClass().getClassLoader());
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", DpsAbstractWebView.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.NetworkUtils", DpsAbstractWebView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils", DpsAbstractWebView.class, getClass().getClassLoader());
    _dpsCordovaWebViewFactory = (Binding<DpsCordovaWebViewFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.webview.DpsCordovaWebViewFactory", DpsAbstractWebView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    // All five bindings go into the members-injection set and none into getBindings, because this
    // adapter only fills fields and never provides instances.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_dpsCordovaWebViewFactory);
  }

  @Override
  public void injectMembers(DpsAbstractWebView object)
  {
    // Fields are assigned directly, which works because they are protected and this adapter is in
    // the same package.
    object._signalFactory = _signalFactory.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
    object._dpsCordovaWebViewFactory = _dpsCordovaWebViewFactory.get();
  }
}
