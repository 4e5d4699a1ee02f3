/*
 * Dagger members-injection adapter for CollectionVisibilityCheckOperation, which links the
 * EntitlementService binding and the EntityUpdateCheckOperation members binding in attach and
 * lists both as dependencies. Injection sets _entitlementService, then lets the superclass adapter
 * fill the HTTP, settings, factory and MIME-type fields that EntityUpdateCheckOperation declares.
 */
package br.com.galvidor.shelf.extra.operation.update;

import br.com.galvidor.shelf.extra.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionVisibilityCheckOperation$$InjectAdapter extends Binding<CollectionVisibilityCheckOperation> implements MembersInjector<CollectionVisibilityCheckOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<EntityUpdateCheckOperation> supertype;

  public CollectionVisibilityCheckOperation$$InjectAdapter() {
    // With no provide key, this binding can inject fields into an existing instance but cannot
    // construct one.
    super(null, "members/br.com.galvidor.shelf.extra.operation.update.CollectionVisibilityCheckOperation", false, br.com.galvidor.shelf.extra.operation.update.CollectionVisibilityCheckOperation.class);
  }
  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("br.com.galvidor.shelf.extra.entitlement.EntitlementService", br.com.galvidor.shelf.extra.operation.update.CollectionVisibilityCheckOperation.class, getClass().getClassLoader());
    supertype = (Binding<EntityUpdateCheckOperation>)linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.update.EntityUpdateCheckOperation", br.com.galvidor.shelf.extra.operation.update.CollectionVisibilityCheckOperation.class, getClass().getClassLoader(), false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }
  @Override
  public void injectMembers(br.com.galvidor.shelf.extra.operation.update.CollectionVisibilityCheckOperation object) {
    object._entitlementService = _entitlementService.get();
    // Delegation comes after this class's own field, so the inherited chain up to Operation is
    // filled by the time this returns.
    supertype.injectMembers(object);
  }
}
