/*
 * Dagger binding that creates StorageSelectorFragment instances and injects their four fields.
 * attach resolves one binding per dependency by its class-name key, and getDependencies reports
 * them as members dependencies. get or injectMembers then copies a value from each binding into
 * the fragment's package-private fields.
 */
package br.com.galvidor.shelf.extra.library.settings;

import br.com.galvidor.shelf.extra.utils.FileUtils;
import br.com.galvidor.shelf.extra.utils.PreferencesService;
import br.com.galvidor.shelf.extra.utils.StorageUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class StorageSelectorFragment$$InjectAdapter extends Binding<StorageSelectorFragment> implements MembersInjector<StorageSelectorFragment>, Provider<StorageSelectorFragment> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<BackgroundExecutor> _executor;

  public StorageSelectorFragment$$InjectAdapter() {
    // Takes the provide key, the members/ key, and false for a non-singleton binding, so each get
    // builds a fresh dialog fragment.
    super("br.com.galvidor.shelf.extra.library.settings.StorageSelectorFragment", "members/br.com.galvidor.shelf.extra.library.settings.StorageSelectorFragment", false, StorageSelectorFragment.class);
  }

  /**
   * Has to run first: the binding fields stay null until it does, and the other methods
   * dereference them.
   */
  @Override
  public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", StorageSelectorFragment.class, getClass().getClassLoader());
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.StorageUtils", StorageSelectorFragment.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.FileUtils", StorageSelectorFragment.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.PreferencesService", StorageSelectorFragment.class, getClass().getClassLoader());
  }

  /**
   * getBindings stays empty because the no-argument constructor needs nothing.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_preferencesService);
  }

  @Override
  public StorageSelectorFragment get() {
    // Constructs and injects in one step so callers get a ready fragment.
    StorageSelectorFragment result = new StorageSelectorFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(StorageSelectorFragment object) {
    // Each assignment calls get on the linked binding, so whether the value is shared depends on
    // how that binding is scoped.
    object._executor = _executor.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
    object._preferencesService = _preferencesService.get();
  }
}
