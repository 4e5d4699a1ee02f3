/*
 * Fills the ThreadUtils field of JupiterHtmlContract from the Dagger object graph. attach resolves
 * the binding through the linker, getDependencies lists it, and injectMembers reads it into the
 * field, so attach must come first.
 */
package br.com.galvidor.shelf.extra.webview;

import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the fields of {@link JupiterHtmlContract}.
 */
public final class JupiterHtmlContract$$InjectAdapter extends Binding<JupiterHtmlContract>
    implements MembersInjector<JupiterHtmlContract> {
  private Binding<ThreadUtils> _threadUtils;

  public JupiterHtmlContract$$InjectAdapter() {
    super(null, "members/br.com.galvidor.shelf.extra.webview.JupiterHtmlContract", false, JupiterHtmlContract.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils", JupiterHtmlContract.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(JupiterHtmlContract object) {
    // Each call takes the value from the binding's get, so whether objects share one ThreadUtils
    // depends on how that binding is scoped.
    object._threadUtils = _threadUtils.get();
  }

}
