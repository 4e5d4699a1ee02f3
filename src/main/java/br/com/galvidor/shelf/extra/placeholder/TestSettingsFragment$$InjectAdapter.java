package br.com.galvidor.shelf.extra.placeholder;

import br.com.galvidor.shelf.extra.content.MemoryManager;
import br.com.galvidor.shelf.extra.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} implementation that maps a service request to the
 * {@link TestSettingsFragment} instances. Internal use only.
 *
 * @see TestSettingsFragment
 */
public final class TestSettingsFragment$$InjectAdapter extends Binding<TestSettingsFragment> implements MembersInjector<TestSettingsFragment>, Provider<TestSettingsFragment> {
  /**
   * Dagger 1 adapter that injects a PreferencesService and a MemoryManager into
   * TestSettingsFragment.
   */
  private Binding<PreferencesService> _preferencesService;
  private Binding<MemoryManager> _memoryManager;

  public TestSettingsFragment$$InjectAdapter() {
    super("br.com.galvidor.shelf.extra.placeholder.TestSettingsFragment", "members/br.com.galvidor.shelf.extra.placeholder.TestSettingsFragment", false, TestSettingsFragment.class);
  }

  /**
   * Lazy initialization of dependencies. Internal use only.
   */
  @Override()
  public void attach(Linker linker) {
    // The keys are class names written as strings, so moving either class breaks lookup at runtime
    // rather than at compile time.
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.PreferencesService", TestSettingsFragment.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("br.com.galvidor.shelf.extra.content.MemoryManager", TestSettingsFragment.class, getClass().getClassLoader());
  }

  /**
   * Adds each dependency of this service request to {@code getBindings} or {@code injectMembersBindings}. Internal
   * use only.
   */
  @Override()
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Field injection only, so getBindings stays empty.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_memoryManager);
  }

  /**
   * Returns a fully-injected instance of {@code TestSettingsFragment}. Internal use only.
   */
  @Override()
  public TestSettingsFragment get() {
    TestSettingsFragment result = new TestSettingsFragment();
    // The instance is created without arguments, and its fields are set before it is returned.
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies on fields of {@code TestSettingsFragment}. Internal use only.
   */
  @Override()
  public void injectMembers(TestSettingsFragment object) {
    // Needs attach to have linked these bindings first.
    object._preferencesService = _preferencesService.get();
    object._memoryManager = _memoryManager.get();
  }
}
