/*
 * Dagger member-injection binding for WebOverlayView. attach looks up two bindings through the
 * linker, and getDependencies reports both as members-injection dependencies. injectMembers sets
 * the overlay's lifecycle-delegate factory field and then lets the DpsAbstractWebView binding
 * inject the inherited members. attach must run before injectMembers, because both binding fields
 * stay null until then.
 */
package br.com.galvidor.shelf.extra.content.overlays.web;

import br.com.galvidor.shelf.extra.content.delegates.ContentLifecycleDelegateFactory;
import br.com.galvidor.shelf.extra.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements MembersInjector<WebOverlayView> {
  // Injected Bindings
  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;

  // Supertypes
  private Binding<DpsAbstractWebView> supertype;

  public WebOverlayView$$InjectAdapter() {
    // The provide key is null and only the members key is given, so this binding fills fields of
    // an existing WebOverlayView and never creates one; false marks it as not a singleton.
    super(null, "members/br.com.galvidor.shelf.extra.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
  }

  @Override
  public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.content.delegates.ContentLifecycleDelegateFactory", WebOverlayView.class, getClass().getClassLoader());
    // The flag pair (false, true) lets the superclass members binding resolve even when
    // DpsAbstractWebView has no injected fields of its own.
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/br.com.galvidor.shelf.extra.webview.DpsAbstractWebView", WebOverlayView.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(WebOverlayView object) {
     object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    supertype.injectMembers(object);
  }

}
