/*
 * Fills the four injected fields of an existing PinCollectionOperationList with an
 * OperationFactory, a PinUtils, a PinManager and a DatabaseUtils, then runs the OperationList
 * binding for the superclass's fields. attach resolves each Binding through the Linker and must
 * come before injectMembers. getDependencies declares all five bindings as members-injection
 * needs. injectMembers then copies the resolved values into the object's package-visible fields.
 */
package br.com.galvidor.shelf.extra.operation.pinning;

import br.com.galvidor.shelf.extra.collectionview.pinning.PinManager;
import br.com.galvidor.shelf.extra.collectionview.pinning.PinUtils;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationList;
import br.com.galvidor.shelf.extra.utils.DatabaseUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PinCollectionOperationList$$InjectAdapter extends Binding<PinCollectionOperationList> implements MembersInjector<PinCollectionOperationList> {
  /**
   * Each Binding stays null until attach runs, so calling get on one earlier would fail.
   */
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<OperationFactory> _operationFactory;
  private Binding<PinManager> _pinManager;
  private Binding<PinUtils> _pinUtils;
  private Binding<OperationList> supertype;

  public PinCollectionOperationList$$InjectAdapter() {
    // The null provide key means this binding can only inject members; it cannot construct the
    // class, whose constructor takes arguments.
    super(null, "members/br.com.galvidor.shelf.extra.operation.pinning.PinCollectionOperationList", false, PinCollectionOperationList.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.OperationFactory", PinCollectionOperationList.class, getClass().getClassLoader());
    _pinUtils = (Binding<PinUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.collectionview.pinning.PinUtils", PinCollectionOperationList.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("br.com.galvidor.shelf.extra.collectionview.pinning.PinManager", PinCollectionOperationList.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.DatabaseUtils", PinCollectionOperationList.class, getClass().getClassLoader());
    // The members/ key targets OperationList's field injection, not an instance, so the
    // superclass's own injected fields are handled there.
    supertype = (Binding<OperationList>) linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.OperationList", PinCollectionOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_pinUtils);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PinCollectionOperationList object) {
    object._operationFactory = _operationFactory.get();
    object._pinUtils = _pinUtils.get();
    object._pinManager = _pinManager.get();
    object._databaseUtils = _databaseUtils.get();
    // The subclass fields are assigned first and the superclass second; getItems relies on
    // _databaseUtils, _pinManager, _pinUtils and _operationFactory all being set.
    supertype.injectMembers(object);
  }
}
