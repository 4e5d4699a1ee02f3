/*
 * Provides VersionedEntityMimeTypes to the Dagger graph, passing true for the singleton flag. get
 * just calls the constructor, and with no injected fields there is no members step.
 */
package br.com.galvidor.shelf.extra.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

/** 
 * A binding for {@code public class VersionedEntityMimeTypes}
 * <p>
 */
public final  class VersionedEntityMimeTypes$$InjectAdapter extends Binding<VersionedEntityMimeTypes>
    implements Provider<VersionedEntityMimeTypes> {

  public VersionedEntityMimeTypes$$InjectAdapter() {
    super("br.com.galvidor.shelf.extra.operation.VersionedEntityMimeTypes", "members/br.com.galvidor.shelf.extra.operation.VersionedEntityMimeTypes", true, VersionedEntityMimeTypes.class);
  }

  @Override
  public VersionedEntityMimeTypes get() {
    VersionedEntityMimeTypes result = new VersionedEntityMimeTypes();
    return result;
  }

}
