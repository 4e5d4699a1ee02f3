package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A manifest of {@code @Inject}-annotated static fields.
 */
public final class Layout$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("br.com.galvidor.shelf.extra.persistence.PersistenceManager", Layout.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // Fills the static field used by getDao, which must run before any Layout DAO is created.
    Layout._persistenceManager = _persistenceManager.get();
  }
}
