package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injection binding class for Collection.
 */
public final class Collection$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  /*
   * Programatically request binding from the {@link Linker}.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("br.com.galvidor.shelf.extra.persistence.PersistenceManager", Collection.class, getClass().getClassLoader());
  }

  /*
   * Populate the static injectable dependencies of the parent class.
   */
  @Override public void inject() {
    // Sets the static field shared by every Collection, which getDao needs before first use.
    Collection._persistenceManager = _persistenceManager.get();
  }
}
