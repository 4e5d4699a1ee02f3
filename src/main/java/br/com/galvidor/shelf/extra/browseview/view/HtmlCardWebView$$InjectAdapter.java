/*
 * Injects HtmlCardWebView's lifecycle delegate factory, then the members declared by
 * DpsAbstractWebView. attach must run before injectMembers, otherwise both bindings are null when
 * they are read.
 */
package br.com.galvidor.shelf.extra.browseview.view;

import br.com.galvidor.shelf.extra.content.delegates.ContentLifecycleDelegateFactory;
import br.com.galvidor.shelf.extra.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HtmlCardWebView$$InjectAdapter extends Binding<HtmlCardWebView> implements MembersInjector<HtmlCardWebView> {
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<DpsAbstractWebView> superBinding;

  public HtmlCardWebView$$InjectAdapter() {
    // Members-only binding: with no provide key, it injects into web views built elsewhere.
    super(null, "members/br.com.galvidor.shelf.extra.browseview.view.HtmlCardWebView", false, HtmlCardWebView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.content.delegates.ContentLifecycleDelegateFactory", HtmlCardWebView.class, getClass().getClassLoader());
    superBinding = (Binding<DpsAbstractWebView>) linker.requestBinding("members/br.com.galvidor.shelf.extra.webview.DpsAbstractWebView", HtmlCardWebView.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(superBinding);
  }

  @Override
  public void injectMembers(HtmlCardWebView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    // The factory field is set before the superclass members are injected into the same object.
    superBinding.injectMembers(object);
  }
}
