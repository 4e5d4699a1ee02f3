/*
 * Fills the injected FileUtils field of a SharedResourcePurgeOperation. attach looks up the
 * FileUtils binding and the members binding of AbstractPurgeOperation, and getDependencies records
 * both so the linker can resolve them. injectMembers assigns the FileUtils instance and then lets
 * the supertype inject its own members. Both binding fields stay null until attach has run.
 */
package br.com.galvidor.shelf.extra.operation.purge;

import br.com.galvidor.shelf.extra.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the members of {@link SharedResourcePurgeOperation}.
 *
 * The file-utils field is injected with the bound FileUtils instance.
 *
 */
public final class SharedResourcePurgeOperation$$InjectAdapter extends Binding<SharedResourcePurgeOperation> implements MembersInjector<SharedResourcePurgeOperation> {
  private Binding<FileUtils> _fileUtils;
  private Binding<AbstractPurgeOperation> supertype;

  public SharedResourcePurgeOperation$$InjectAdapter() {
    // A null provide key means this binding is used only for member injection on an existing
    // operation, not for constructing one.
    super(null, "members/br.com.galvidor.shelf.extra.operation.purge.SharedResourcePurgeOperation", false, SharedResourcePurgeOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.FileUtils", SharedResourcePurgeOperation.class, getClass().getClassLoader());
    supertype = (Binding<AbstractPurgeOperation>) linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.purge.AbstractPurgeOperation", SharedResourcePurgeOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(SharedResourcePurgeOperation object) {
    // The FileUtils field is set before delegating, so this class's field is filled first and the
    // base class members after.
    object._fileUtils = _fileUtils.get();
    supertype.injectMembers(object);
  }
}
