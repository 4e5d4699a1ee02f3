/*
 * Wires the three injected fields of PinCollectionArticlesOperation through the Dagger 1 binding
 * API. attach looks up each dependency by its key, and getDependencies reports them so the object
 * graph can link them. injectMembers then fills the fields and passes the object to the Operation
 * members binding, so the inherited fields are injected too.
 */
package br.com.galvidor.shelf.extra.operation.pinning;

import br.com.galvidor.shelf.extra.collectionview.pinning.PinUtils;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.purge.PurgeManager;
import br.com.galvidor.shelf.extra.utils.ExceptionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PinCollectionArticlesOperation$$InjectAdapter extends Binding<PinCollectionArticlesOperation> implements MembersInjector<PinCollectionArticlesOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<ExceptionUtils> _exceptionUtils;
  private Binding<PinUtils> _pinUtils;
  private Binding<Operation> supertype;
  public PinCollectionArticlesOperation$$InjectAdapter() {
    // With a null provide key, this binding never creates instances; it only injects members into
    // an operation that was built elsewhere with its constructor arguments.
    super(null, "members/br.com.galvidor.shelf.extra.operation.pinning.PinCollectionArticlesOperation", false, PinCollectionArticlesOperation.class);
  }
  @Override
  public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>)linker.requestBinding("br.com.galvidor.shelf.extra.operation.purge.PurgeManager", PinCollectionArticlesOperation.class, getClass().getClassLoader());
    _exceptionUtils = (Binding<ExceptionUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.ExceptionUtils", PinCollectionArticlesOperation.class, getClass().getClassLoader());
    _pinUtils = (Binding<PinUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.collectionview.pinning.PinUtils", PinCollectionArticlesOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>)linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.Operation", PinCollectionArticlesOperation.class, getClass().getClassLoader(), false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
	  injectMembersBindings.add(_purgeManager);
	  injectMembersBindings.add(_exceptionUtils);
	  injectMembersBindings.add(_pinUtils);
    // All four bindings are listed as members-injection dependencies, and getBindings is left
    // empty because this binding provides nothing.
    injectMembersBindings.add(supertype);
  }
  @Override
  public void injectMembers(PinCollectionArticlesOperation object) {
    object._purgeManager = _purgeManager.get();
    object._exceptionUtils = _exceptionUtils.get();
    object._pinUtils = _pinUtils.get();
    // This class's fields are assigned first, then supertype fills the inherited ones; the
    // assignments need the fields to stay package-visible.
    supertype.injectMembers(object);
  }
}
