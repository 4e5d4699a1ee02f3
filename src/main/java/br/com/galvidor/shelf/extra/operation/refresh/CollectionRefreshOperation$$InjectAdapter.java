package br.com.galvidor.shelf.extra.operation.refresh;

import br.com.galvidor.shelf.extra.operation.helpers.CollectionDependencyHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * This class is a code-generated Dagger injection adapter.
 * See br.com.galvidor.shelf.extra.operation.refresh.CollectionRefreshOperation
 */
public final class CollectionRefreshOperation$$InjectAdapter extends Binding<CollectionRefreshOperation> implements MembersInjector<CollectionRefreshOperation> {
  private Binding<CollectionDependencyHelper> _helper;
  private Binding<EntityRefreshOperation> supertype;

  public CollectionRefreshOperation$$InjectAdapter() {
    // Only a members key is given, with no provide key. The constructor needs a Collection, so
    // Dagger only fills fields on instances built elsewhere.
    super(null, "members/br.com.galvidor.shelf.extra.operation.refresh.CollectionRefreshOperation", false, CollectionRefreshOperation.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies.  This method is only invoked by
   * the Dagger framework and should not be used in application code.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _helper = (Binding<CollectionDependencyHelper>)linker.requestBinding("br.com.galvidor.shelf.extra.operation.helpers.CollectionDependencyHelper", CollectionRefreshOperation.class, getClass().getClassLoader());
    // The supertype binding lets the inherited fields of EntityRefreshOperation be injected
    // through that class's own adapter.
    supertype = (Binding<EntityRefreshOperation>)linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.refresh.EntityRefreshOperation", CollectionRefreshOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.  This method is only invoked by the Dagger framework
   * and should not be used in application code.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are listed as members-injection dependencies so that graph and cycle checks
    // see them. Nothing is constructor-injected, so getBindings stays untouched.
    injectMembersBindings.add(_helper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(CollectionRefreshOperation object) {
    object._helper = _helper.get();
    // Without this call the inherited HTTP, settings, factory, logging and mime-type fields would
    // stay null.
    supertype.injectMembers(object);
  }

}
