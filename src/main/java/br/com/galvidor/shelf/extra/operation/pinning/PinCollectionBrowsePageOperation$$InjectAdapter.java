/*
 * Wires the safe-key generator and the purge manager into PinCollectionBrowsePageOperation through
 * the Dagger 1 binding API. attach looks up both by key, and getDependencies reports them with the
 * FileListDownloadOperation members binding. injectMembers assigns the fields and then lets that
 * binding fill the inherited ones.
 */
package br.com.galvidor.shelf.extra.operation.pinning;

import br.com.galvidor.shelf.extra.glide.DpsSafeKeyGenerator;
import br.com.galvidor.shelf.extra.operation.FileListDownloadOperation;
import br.com.galvidor.shelf.extra.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PinCollectionBrowsePageOperation$$InjectAdapter extends Binding<PinCollectionBrowsePageOperation> implements MembersInjector<PinCollectionBrowsePageOperation> {
  private Binding<DpsSafeKeyGenerator> _safeKeyGenerator;
  private Binding<PurgeManager> _purgeManager;
  private Binding<FileListDownloadOperation> supertype;

  public PinCollectionBrowsePageOperation$$InjectAdapter() {
    // A null provide key means this binding only injects members into instances built elsewhere
    // and never creates one.
    super(null, "members/br.com.galvidor.shelf.extra.operation.pinning.PinCollectionBrowsePageOperation", false, PinCollectionBrowsePageOperation.class);
  }
  @Override
  public void attach(Linker linker) {
    _safeKeyGenerator = (Binding<DpsSafeKeyGenerator>)linker.requestBinding("br.com.galvidor.shelf.extra.glide.DpsSafeKeyGenerator", PinCollectionBrowsePageOperation.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>)linker.requestBinding("br.com.galvidor.shelf.extra.operation.purge.PurgeManager", PinCollectionBrowsePageOperation.class, getClass().getClassLoader());
    supertype = (Binding<FileListDownloadOperation>)linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.FileListDownloadOperation", PinCollectionBrowsePageOperation.class, getClass().getClassLoader(), false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
	  injectMembersBindings.add(_safeKeyGenerator);
	  injectMembersBindings.add(_purgeManager);
    // Only members-injection dependencies exist, so getBindings stays empty.
    injectMembersBindings.add(supertype);
  }
  @Override
  public void injectMembers(PinCollectionBrowsePageOperation object) {
    object._safeKeyGenerator = _safeKeyGenerator.get();
    object._purgeManager = _purgeManager.get();
    // The package-visible fields are set first; supertype then injects the fields declared by
    // FileListDownloadOperation.
    supertype.injectMembers(object);
  }
}
