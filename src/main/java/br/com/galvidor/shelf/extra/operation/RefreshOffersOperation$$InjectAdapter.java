/*
 * Supplies Dagger members injection for RefreshOffersOperation. attach looks up the
 * EntitlementService binding and the members binding of the Operation supertype, and
 * getDependencies reports both to the graph. injectMembers fills the entitlement field, then hands
 * the object to the supertype binding. attach must run before injectMembers, because both bindings
 * stay null until then.
 */
package br.com.galvidor.shelf.extra.operation;

import br.com.galvidor.shelf.extra.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/** 
 * A binding for {@code public class RefreshOffersOperation extends Operation<OperationProgress>}
 * <p>
 */
public final  class RefreshOffersOperation$$InjectAdapter extends Binding<RefreshOffersOperation>
    implements MembersInjector<RefreshOffersOperation> {

  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> _supertype;

  public RefreshOffersOperation$$InjectAdapter() {
    // The null provide key means this binding has no way to create instances. It only injects
    // fields into objects built elsewhere, which fits a constructor that needs a content element.
    super(null, "members/br.com.galvidor.shelf.extra.operation.RefreshOffersOperation", false, RefreshOffersOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("br.com.galvidor.shelf.extra.entitlement.EntitlementService", RefreshOffersOperation.class, getClass().getClassLoader());
    _supertype = (Binding<Operation>)linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.Operation", RefreshOffersOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_supertype);
  }

  @Override
  public void injectMembers(RefreshOffersOperation object) {
    object._entitlementService = _entitlementService.get();
    _supertype.injectMembers(object);
  }

}
