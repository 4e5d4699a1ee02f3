/*
 * Fills the four instance fields of an existing CollectionChunks through Dagger's linker. attach
 * looks up one binding per field type by its class-name key, getDependencies reports those
 * bindings to the linker, and injectMembers copies each binding's value into the object. attach
 * must run before injectMembers, because the binding fields stay null until it does.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.operation.helpers.CollectionDependencyHelper;
import br.com.galvidor.shelf.extra.utils.DatabaseUtils;
import br.com.galvidor.shelf.extra.utils.ExceptionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionChunks$$InjectAdapter extends Binding<CollectionChunks> implements MembersInjector<CollectionChunks> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<ExceptionUtils> _exceptionUtils;
  private Binding<CollectionDependencyHelper> _helper;

  public CollectionChunks$$InjectAdapter() {
    // The null provide key and the "members/" key mean this binding only injects fields into an
    // instance it is given and never constructs one; false marks it as not a singleton.
    super(null, "members/br.com.galvidor.shelf.extra.model.CollectionChunks", false, CollectionChunks.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.model.factory.EntityFactory", CollectionChunks.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.DatabaseUtils", CollectionChunks.class, getClass().getClassLoader());
    _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.ExceptionUtils", CollectionChunks.class, getClass().getClassLoader());
    _helper = (Binding<CollectionDependencyHelper>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.helpers.CollectionDependencyHelper", CollectionChunks.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are reported as members-injection dependencies, and getBindings is left empty.
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_exceptionUtils);
    injectMembersBindings.add(_helper);
  }

  @Override
  public void injectMembers(CollectionChunks object) {
    // Each value is fetched from its binding at injection time and written straight into the
    // package-visible field.
    object._entityFactory = _entityFactory.get();
    object._databaseUtils = _databaseUtils.get();
    object._exceptionUtils = _exceptionUtils.get();
    object._helper = _helper.get();
  }
}
