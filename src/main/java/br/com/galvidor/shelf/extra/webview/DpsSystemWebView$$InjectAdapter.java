/*
 * Supplies the dependencies of DpsSystemWebView through Dagger's runtime graph. attach looks up
 * one binding per injected field, plus the members binding of the Cordova SystemWebView
 * superclass, by string key through the Linker. getDependencies reports those bindings to the
 * graph. injectMembers copies an instance from each binding into the matching field of the view.
 * attach has to run before injectMembers, because the binding fields stay null until then.
 */
package br.com.galvidor.shelf.extra.webview;

import br.com.galvidor.shelf.extra.collectionview.gesture.DpsGestureDetector;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.apache.cordova.engine.SystemWebView;

/**
 * A binding to inject fields into View members.
 */
public final class DpsSystemWebView$$InjectAdapter extends Binding<DpsSystemWebView>
    implements MembersInjector<DpsSystemWebView> {
  private Binding<SignalFactory> _signalFactory;

  private Binding<DpsGestureDetector> _centralGestureDetector;

  private Binding<BackgroundExecutor> _backgroundExecutor;

  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<WebViewUtils> _webViewUtils;
  private Binding<SystemWebView> supertype;

  public DpsSystemWebView$$InjectAdapter() {
    // No provide key is given, so this binding only injects members under the "members/" key. It
    // is not a singleton and names DpsSystemWebView as the class that requires it.
    super(null, "members/br.com.galvidor.shelf.extra.webview.DpsSystemWebView", false, DpsSystemWebView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.signal.SignalFactory", DpsSystemWebView.class, getClass().getClassLoader());
    _centralGestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("br.com.galvidor.shelf.extra.collectionview.gesture.DpsGestureDetector", DpsSystemWebView.class, getClass().getClassLoader());
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", DpsSystemWebView.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.NetworkUtils", DpsSystemWebView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils", DpsSystemWebView.class, getClass().getClassLoader());
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.web.WebViewUtils", DpsSystemWebView.class, getClass().getClassLoader());
    // The superclass is requested by its members key with extra flags, so the Cordova base class
    // can be resolved and chained even without injections of its own.
    supertype = (Binding<SystemWebView>) linker.requestBinding("members/org.apache.cordova.engine.SystemWebView", DpsSystemWebView.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings because all of them feed field injection;
    // getBindings stays empty since no constructor arguments are injected.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_centralGestureDetector);
    injectMembersBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DpsSystemWebView object) {
    object._signalFactory = _signalFactory.get();
    object._centralGestureDetector = _centralGestureDetector.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
    object._webViewUtils = _webViewUtils.get();
    // The superclass members are injected after this class's own fields, which finishes the chain
    // up the hierarchy.
    supertype.injectMembers(object);
  }
}
