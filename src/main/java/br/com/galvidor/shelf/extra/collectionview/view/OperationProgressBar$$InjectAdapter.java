/*
 * Supplies Dagger's members injection for OperationProgressBar. attach asks the linker for the
 * ThreadUtils binding, getDependencies reports that binding, and injectMembers writes its instance
 * into the bar's _threadUtils field. attach must run before injectMembers, because the field
 * binding stays null until then.
 */
package br.com.galvidor.shelf.extra.collectionview.view;

import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} implementation that injects the @Inject fields
 * of {@link br.com.galvidor.shelf.extra.collectionview.view.OperationProgressBar}.
 */
public final class OperationProgressBar$$InjectAdapter extends Binding<OperationProgressBar> implements MembersInjector<OperationProgressBar> {
  private Binding<ThreadUtils> _threadUtils;

  public OperationProgressBar$$InjectAdapter() {
    // A null provide key with a members key makes this a binding that only injects into existing
    // instances and never creates one; false marks it as not a singleton.
    super(null, "members/br.com.galvidor.shelf.extra.collectionview.view.OperationProgressBar", false, br.com.galvidor.shelf.extra.collectionview.view.OperationProgressBar.class);
  }

  @Override public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils", br.com.galvidor.shelf.extra.collectionview.view.OperationProgressBar.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The binding goes into the members-injection set, not the get set, because its value is
    // written into a field of an object that already exists.
    injectMembersBindings.add(_threadUtils);
  }

  @Override public void injectMembers(OperationProgressBar object) {
    object._threadUtils = _threadUtils.get();
  }
}
