/*
 * Injects the background executor into UpdatePill. attach must resolve the binding before
 * injectMembers reads it, and with no superclass binding only this one field is set.
 */
package br.com.galvidor.shelf.extra.browseview.view;

import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class UpdatePill$$InjectAdapter extends Binding<UpdatePill> implements MembersInjector<UpdatePill> {
  private Binding<BackgroundExecutor> _executor;

  public UpdatePill$$InjectAdapter() {
    // No provide key: the pill is built by the layout system, and this binding only fills its
    // field.
    super(null, "members/br.com.galvidor.shelf.extra.browseview.view.UpdatePill", false, UpdatePill.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", UpdatePill.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
  }

  @Override
  public void injectMembers(UpdatePill object) {
    object._executor = _executor.get();
  }
}
