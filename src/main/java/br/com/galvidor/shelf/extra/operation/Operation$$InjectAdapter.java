/*
 * Dagger members injector for Operation. attach looks up bindings for the four injected
 * dependencies by their keys, getDependencies reports them to the graph, and injectMembers copies
 * one instance from each binding into the matching field of the operation.
 */
package br.com.galvidor.shelf.extra.operation;

import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class Operation$$InjectAdapter extends Binding<Operation> implements MembersInjector<Operation> {
  private Binding<OperationManager> _operationManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<ThreadUtils> _threadUtils;

  public Operation$$InjectAdapter() {
    // The null provide key means this binding only fills the fields of an existing Operation and
    // never constructs one. The false flag marks it as not a singleton.
    super(null, "members/br.com.galvidor.shelf.extra.operation.Operation", false, Operation.class);
  }

  @Override public void attach(Linker linker) {
    // Keys are fully qualified type names. The class loader is passed so the linker can resolve
    // bindings for those types.
    _operationManager = (Binding<OperationManager>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.OperationManager", Operation.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.signal.SignalFactory", Operation.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", Operation.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils", Operation.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_threadUtils);
  }

  /**
   * attach must have run first, because each field binding is dereferenced here. Calling
   * postConstruct is left to the caller.
   */
  @Override public void injectMembers(Operation object) {
    object._operationManager = _operationManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._threadUtils = _threadUtils.get();
  }
}
