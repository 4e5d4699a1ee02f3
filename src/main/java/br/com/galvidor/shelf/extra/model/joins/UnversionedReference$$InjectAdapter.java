/*
 * Supplies UnversionedReference objects to a Dagger object graph and fills their three injected
 * instance fields. The Linker calls attach first, which looks up bindings for SignalFactory,
 * BackgroundExecutor and OperationFactory. getDependencies then reports these bindings, and get
 * builds an object and hands it to injectMembers, which copies the current value of each binding
 * into the matching field.
 */
package br.com.galvidor.shelf.extra.model.joins;

import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {br.com.galvidor.shelf.extra.model.joins.UnversionedReference}'s dependencies.
 */
@SuppressWarnings("unchecked")
public final class UnversionedReference$$InjectAdapter extends Binding<UnversionedReference> implements MembersInjector<UnversionedReference>, Provider<UnversionedReference> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<OperationFactory> _operationFactory;

  public UnversionedReference$$InjectAdapter() {
    // The false flag marks this binding as not a singleton, so each get call builds a new
    // reference.
    super("br.com.galvidor.shelf.extra.model.joins.UnversionedReference<T>", "members/br.com.galvidor.shelf.extra.model.joins.UnversionedReference", false, UnversionedReference.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.signal.SignalFactory", UnversionedReference.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", UnversionedReference.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.OperationFactory", UnversionedReference.class, getClass().getClassLoader());
  }

  /**
   * The constructor takes no arguments, so every dependency goes to injectMembersBindings and
   * getBindings stays empty.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_operationFactory);
  }

  @Override public UnversionedReference get() {
    // The no-argument constructor marks the object as already persisted and sets _shouldPersist to
    // true.
    UnversionedReference result = new UnversionedReference();
    injectMembers(result);
    return result;
  }

  /**
   * attach must have run first, or the binding fields are still null.
   */
  @Override public void injectMembers(UnversionedReference object) {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._operationFactory = _operationFactory.get();
  }
}
