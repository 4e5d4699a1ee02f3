/*
 * Injects an OperationFactory and a SharedResourceUtils into an existing
 * PinCollectionDynamicBannersOperationList, then passes the same object to the OperationList
 * binding so the superclass's fields are filled too. attach must run first, because it resolves
 * each Binding field through the Linker. getDependencies reports all three bindings as
 * members-injection needs, and injectMembers reads them.
 */
package br.com.galvidor.shelf.extra.operation.pinning;

import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationList;
import br.com.galvidor.shelf.extra.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PinCollectionDynamicBannersOperationList$$InjectAdapter extends Binding<PinCollectionDynamicBannersOperationList> implements MembersInjector<PinCollectionDynamicBannersOperationList> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<OperationList> supertype;

  public PinCollectionDynamicBannersOperationList$$InjectAdapter() {
    // The null provide key makes this binding inject members only; it never builds an instance,
    // and the class's constructor needs a Collection anyway.
    super(null, "members/br.com.galvidor.shelf.extra.operation.pinning.PinCollectionDynamicBannersOperationList", false, PinCollectionDynamicBannersOperationList.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.OperationFactory", PinCollectionDynamicBannersOperationList.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.SharedResourceUtils", PinCollectionDynamicBannersOperationList.class, getClass().getClassLoader());
    // The members/ key asks for OperationList's own field injection rather than for a provider of
    // OperationList instances.
    supertype = (Binding<OperationList>) linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.OperationList", PinCollectionDynamicBannersOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PinCollectionDynamicBannersOperationList object) {
    object._operationFactory = _operationFactory.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    // Subclass fields are set before the superclass's injection runs, and both must be done before
    // getItems uses _operationFactory or _sharedResourceUtils.
    supertype.injectMembers(object);
  }
}
