package br.com.galvidor.shelf.extra.placeholder;

import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadManager;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} implementation that maps a service request to the
 * {@link TestDpsDownloadTaskFragment} instances. Internal use only.
 *
 * @see TestDpsDownloadTaskFragment
 */
public final class TestDpsDownloadTaskFragment$$InjectAdapter extends Binding<TestDpsDownloadTaskFragment> implements MembersInjector<TestDpsDownloadTaskFragment>, Provider<TestDpsDownloadTaskFragment> {
  /**
   * Dagger 1 adapter that injects a ThreadUtils and a DpsDownloadManager into
   * TestDpsDownloadTaskFragment.
   */
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DpsDownloadManager> _downloadManager;

  public TestDpsDownloadTaskFragment$$InjectAdapter() {
    // Arguments are the provide key, the members key, a false singleton flag and the class being
    // built.
    super("br.com.galvidor.shelf.extra.placeholder.TestDpsDownloadTaskFragment", "members/br.com.galvidor.shelf.extra.placeholder.TestDpsDownloadTaskFragment", false, TestDpsDownloadTaskFragment.class);
  }

  /**
   * Lazy initialization of dependencies. Internal use only.
   */
  @Override()
  public void attach(Linker linker) {
    // Bindings are resolved by fully qualified name, so renaming or moving ThreadUtils or
    // DpsDownloadManager needs a matching change to these strings.
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils", TestDpsDownloadTaskFragment.class, getClass().getClassLoader());
    _downloadManager = (Binding<DpsDownloadManager>) linker.requestBinding("br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadManager", TestDpsDownloadTaskFragment.class, getClass().getClassLoader());
  }

  /**
   * Adds each dependency of this service request to {@code getBindings} or {@code injectMembersBindings}. Internal
   * use only.
   */
  @Override()
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into injectMembersBindings only, because they are set on fields and not passed to a
    // constructor.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_downloadManager);
  }

  /**
   * Returns a fully-injected instance of {@code TestDpsDownloadTaskFragment}. Internal use only.
   */
  @Override()
  public TestDpsDownloadTaskFragment get() {
    TestDpsDownloadTaskFragment result = new TestDpsDownloadTaskFragment();
    // Uses the no-argument constructor, then fills the fields, so both fields are set before the
    // instance is returned.
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies on fields of {@code TestDpsDownloadTaskFragment}. Internal use only.
   */
  @Override()
  public void injectMembers(TestDpsDownloadTaskFragment object) {
    // attach must have run first; before it these bindings are null and get() throws.
    object._threadUtils = _threadUtils.get();
    object._downloadManager = _downloadManager.get();
  }
}
