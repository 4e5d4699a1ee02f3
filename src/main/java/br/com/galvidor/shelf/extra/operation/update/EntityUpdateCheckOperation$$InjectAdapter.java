/*
 * Dagger members-injection adapter for EntityUpdateCheckOperation, and the middle link of the
 * chain used by the collection update and visibility check adapters. attach resolves four bindings
 * by their type keys (HttpUtils, SettingsService, EntityFactory, VersionedEntityMimeTypes) plus
 * the members binding of Operation, and getDependencies reports all five. injectMembers assigns
 * the four fields and then delegates upward, so the fields Operation injects are set as well.
 */
package br.com.galvidor.shelf.extra.operation.update;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.VersionedEntityMimeTypes;
import br.com.galvidor.shelf.extra.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class EntityUpdateCheckOperation$$InjectAdapter extends Binding<EntityUpdateCheckOperation> implements MembersInjector<EntityUpdateCheckOperation> {
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityFactory> _entityFactory;
  private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
  private Binding<Operation> supertype;

  public EntityUpdateCheckOperation$$InjectAdapter() {
    // The null provide key means the operation is built by its constructor with a reference
    // argument, and this adapter only fills its fields.
    super(null, "members/br.com.galvidor.shelf.extra.operation.update.EntityUpdateCheckOperation", false, br.com.galvidor.shelf.extra.operation.update.EntityUpdateCheckOperation.class);
  }
  @Override
  public void attach(Linker linker) {
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.HttpUtils", br.com.galvidor.shelf.extra.operation.update.EntityUpdateCheckOperation.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", br.com.galvidor.shelf.extra.operation.update.EntityUpdateCheckOperation.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>)linker.requestBinding("br.com.galvidor.shelf.extra.model.factory.EntityFactory", br.com.galvidor.shelf.extra.operation.update.EntityUpdateCheckOperation.class, getClass().getClassLoader());
    _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>)linker.requestBinding("br.com.galvidor.shelf.extra.operation.VersionedEntityMimeTypes", br.com.galvidor.shelf.extra.operation.update.EntityUpdateCheckOperation.class, getClass().getClassLoader());
    supertype = (Binding<Operation>)linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.Operation", br.com.galvidor.shelf.extra.operation.update.EntityUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_versionedMimeTypes);
    injectMembersBindings.add(supertype);
  }
  @Override
  public void injectMembers(br.com.galvidor.shelf.extra.operation.update.EntityUpdateCheckOperation object) {
    // Each value comes from its linked binding, and no field reads another during assignment.
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityFactory = _entityFactory.get();
    object._versionedMimeTypes = _versionedMimeTypes.get();
    // Called last, so a subclass adapter that delegates here finishes with Operation's fields
    // filled too.
    supertype.injectMembers(object);
  }
}
