/*
 * Dagger members-injection adapter for CollectionUpdateCheckOperation: attach resolves the
 * CollectionDependencyHelper binding and the superclass members binding, getDependencies reports
 * both, and injectMembers fills _helper before delegating to the EntityUpdateCheckOperation
 * adapter for the inherited fields.
 */
package br.com.galvidor.shelf.extra.operation.update;

import br.com.galvidor.shelf.extra.operation.helpers.CollectionDependencyHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionUpdateCheckOperation$$InjectAdapter extends Binding<CollectionUpdateCheckOperation> implements MembersInjector<CollectionUpdateCheckOperation> {
  private Binding<CollectionDependencyHelper> _helper;
  private Binding<EntityUpdateCheckOperation> supertype;

  public CollectionUpdateCheckOperation$$InjectAdapter() {
    // The null provide key means this binding only injects fields into an instance built by its
    // constructor elsewhere.
    super(null, "members/br.com.galvidor.shelf.extra.operation.update.CollectionUpdateCheckOperation", false, br.com.galvidor.shelf.extra.operation.update.CollectionUpdateCheckOperation.class);
  }
  @Override
  public void attach(Linker linker) {
    _helper = (Binding<CollectionDependencyHelper>)linker.requestBinding("br.com.galvidor.shelf.extra.operation.helpers.CollectionDependencyHelper", br.com.galvidor.shelf.extra.operation.update.CollectionUpdateCheckOperation.class, getClass().getClassLoader());
    // The members/ key asks for the superclass's field injector, not for a provider of that type.
    supertype = (Binding<EntityUpdateCheckOperation>)linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.update.EntityUpdateCheckOperation", br.com.galvidor.shelf.extra.operation.update.CollectionUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_helper);
    injectMembersBindings.add(supertype);
  }
  @Override
  public void injectMembers(br.com.galvidor.shelf.extra.operation.update.CollectionUpdateCheckOperation object) {
    // The direct assignment works because _helper is package-visible and this adapter is in the
    // same package.
    object._helper = _helper.get();
    supertype.injectMembers(object);
  }
}
