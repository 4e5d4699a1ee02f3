/*
 * Supplies Entity instances to a Dagger object graph and fills the four injected fields of
 * existing ones. The Linker must call attach first, which looks up bindings for SignalFactory,
 * BackgroundExecutor, OperationFactory and EntityFactory by key. getDependencies then reports
 * those four as members-injection dependencies, and get or injectMembers copies each binding's
 * value into the matching package-private field of Entity.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object's inject points.
 */
public final class Entity$$InjectAdapter extends Binding<Entity> implements MembersInjector<Entity>, Provider<Entity> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<OperationFactory> _operationFactory;
  private Binding<EntityFactory> _entityFactory;

  public Entity$$InjectAdapter() {
    // The first key serves provider lookups and the second members injection; false marks the
    // binding as not a singleton, so each get builds a new Entity.
    super("br.com.galvidor.shelf.extra.model.Entity<T>", "members/br.com.galvidor.shelf.extra.model.Entity", false, Entity.class);
  }

  /**
   * Used internally to link bindings/providers together.
   */
  @Override 
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the fully qualified type name, with Entity as the requester and this adapter's
    // class loader used to resolve it.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.signal.SignalFactory", Entity.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", Entity.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.OperationFactory", Entity.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.model.factory.EntityFactory", Entity.class, getClass().getClassLoader());
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_entityFactory);
  }

  /**
   * Returns a fully-injected instance of Entity.
   */
  @Override
  public Entity get() {
    // The no-argument constructor marks the entity as already persisted, so persist writes nothing
    // until a change clears that flag.
    Entity result = new Entity();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the members of {@code object}.
   */
  @Override
  public void injectMembers(Entity object) {
    // The binding fields are null until attach has run, so calling this earlier fails on the first
    // dereference.
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._operationFactory = _operationFactory.get();
    object._entityFactory = _entityFactory.get();
  }

}
