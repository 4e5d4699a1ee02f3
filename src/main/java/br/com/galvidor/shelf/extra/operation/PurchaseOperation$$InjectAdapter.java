package br.com.galvidor.shelf.extra.operation;

import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.purchasing.PurchasingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * <p>Dagger members injector for {@link PurchaseOperation}.</p>
 *
 * <p>NOTE: Automatically generated, DO NOT EDIT!</p>
 */
public final class PurchaseOperation$$InjectAdapter extends Binding<PurchaseOperation>
  implements MembersInjector<PurchaseOperation> {

  private Binding<PurchasingService> _purchasingService;

  private Binding<EntitlementService> _entitlementService;

  private Binding<Operation> operationBinding;

  public PurchaseOperation$$InjectAdapter() {
    super(null, "members/br.com.galvidor.shelf.extra.operation.PurchaseOperation", false, PurchaseOperation.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _purchasingService = (Binding<PurchasingService>) linker.requestBinding("br.com.galvidor.shelf.extra.purchasing.PurchasingService", PurchaseOperation.class, getClass().getClassLoader());

    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("br.com.galvidor.shelf.extra.entitlement.EntitlementService", PurchaseOperation.class, getClass().getClassLoader());

    operationBinding = (Binding<Operation>) linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.Operation", PurchaseOperation.class, getClass().getClassLoader(),false,true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purchasingService);

    injectMembersBindings.add(_entitlementService);

    injectMembersBindings.add(operationBinding);
  }

  @Override
  public void injectMembers(PurchaseOperation object) {
    object._purchasingService = _purchasingService.get();

    object._entitlementService = _entitlementService.get();

    operationBinding.injectMembers(object);
  }

}
