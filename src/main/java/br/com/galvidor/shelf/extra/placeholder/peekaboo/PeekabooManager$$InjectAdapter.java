package br.com.galvidor.shelf.extra.placeholder.peekaboo;

import android.content.Context;

import br.com.galvidor.shelf.extra.utils.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PeekabooManager>} which provides instances of {@code PeekabooManager}.
 */
@SuppressWarnings("all")
public final class PeekabooManager$$InjectAdapter extends Binding<PeekabooManager> implements Provider<PeekabooManager> {
  /**
   * Bindings are resolved in attach and must be linked before get is called.
   */
  private Binding<Context> context;
  private Binding<PreferencesService> preferencesService;

  public PeekabooManager$$InjectAdapter() {
    // The final true marks the binding as a singleton, which matches the @Singleton on
    // PeekabooManager.
    super("br.com.galvidor.shelf.extra.placeholder.peekaboo.PeekabooManager", "members/br.com.galvidor.shelf.extra.placeholder.peekaboo.PeekabooManager", true, PeekabooManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", PeekabooManager.class, getClass().getClassLoader());
    preferencesService = (Binding<PreferencesService>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.PreferencesService", PeekabooManager.class, getClass().getClassLoader());
  }

  /**
   * Returns a new {@code PeekabooManager} built from the constructor dependencies.
   */
  @SuppressWarnings("unchecked")
  @Override
  public PeekabooManager get() {
    // Every call builds a new manager from the current bindings. Caching it as a single instance
    // is left to the singleton handling.
    PeekabooManager result = new PeekabooManager(context.get(), preferencesService.get());
    return result;
  }

  /**
   * Adds the bindings needed to construct {@code PeekabooManager}.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only constructor dependencies are listed. There are no member-injection bindings.
    getBindings.add(context);
    getBindings.add(preferencesService);
  }
}
