package br.com.galvidor.shelf.extra.operation;

import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * <p>Dagger members injector for {@link RefreshEntitlementsOperation}.</p>
 *
 * <p>NOTE: Automatically generated, DO NOT EDIT!</p>
 */
public final class RefreshEntitlementsOperation$$InjectAdapter extends Binding<RefreshEntitlementsOperation>
  implements MembersInjector<RefreshEntitlementsOperation> {

  private Binding<EntitlementService> _entitlementService;

  private Binding<LoggingService> _loggingService;

  private Binding<Operation> operationBinding;

  public RefreshEntitlementsOperation$$InjectAdapter() {
    super(null, "members/br.com.galvidor.shelf.extra.operation.RefreshEntitlementsOperation", false, RefreshEntitlementsOperation.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("br.com.galvidor.shelf.extra.entitlement.EntitlementService", RefreshEntitlementsOperation.class, getClass().getClassLoader());

    _loggingService = (Binding<LoggingService>) linker.requestBinding("br.com.galvidor.shelf.extra.logging.LoggingService", RefreshEntitlementsOperation.class, getClass().getClassLoader());

    operationBinding = (Binding<Operation>) linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.Operation", RefreshEntitlementsOperation.class, getClass().getClassLoader(),false,true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);

    injectMembersBindings.add(_loggingService);

    injectMembersBindings.add(operationBinding);
  }

  @Override
  public void injectMembers(RefreshEntitlementsOperation object) {
    object._entitlementService = _entitlementService.get();

    object._loggingService = _loggingService.get();

    operationBinding.injectMembers(object);
  }

}
