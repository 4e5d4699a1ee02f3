/*
 * Supplies Dagger's members injection for OperationProgressWheel. attach requests the ThreadUtils
 * binding and the members binding of the superclass ProgressWheel, and getDependencies reports
 * both. injectMembers sets _threadUtils and then hands the same object to the superclass binding,
 * so fields declared in ProgressWheel are filled as well. attach must run before injectMembers,
 * since both binding fields are null until then.
 */
package br.com.galvidor.shelf.extra.collectionview.view;

import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} implementation that injects the @Inject fields
 * of {@link br.com.galvidor.shelf.extra.collectionview.view.OperationProgressWheel}.
 */
public final class OperationProgressWheel$$InjectAdapter extends Binding<OperationProgressWheel> implements MembersInjector<OperationProgressWheel> {
  private Binding<ThreadUtils> _threadUtils;
  /**
   * Members binding of the superclass, used so that injecting a wheel also covers the fields
   * ProgressWheel declares.
   */
  private Binding<ProgressWheel> supertype;

  public OperationProgressWheel$$InjectAdapter() {
    super(null, "members/br.com.galvidor.shelf.extra.collectionview.view.OperationProgressWheel", false, br.com.galvidor.shelf.extra.collectionview.view.OperationProgressWheel.class);
  }

  @Override public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils", br.com.galvidor.shelf.extra.collectionview.view.OperationProgressWheel.class, getClass().getClassLoader());
    // Requested by its members key, so the linker supplies field injection for ProgressWheel
    // rather than a way to create one.
    supertype = (Binding<ProgressWheel>) linker.requestBinding("members/br.com.galvidor.shelf.extra.collectionview.view.ProgressWheel", br.com.galvidor.shelf.extra.collectionview.view.OperationProgressWheel.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(OperationProgressWheel object) {
    object._threadUtils = _threadUtils.get();
    // Delegating to the superclass binding completes injection for the fields this class inherits.
    supertype.injectMembers(object);
  }
}
