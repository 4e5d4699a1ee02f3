/*
 * Fills DynamicBanner's static PersistenceManager field. attach looks up the PersistenceManager
 * binding through the Linker, and inject later copies that binding's instance into the class.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code StaticInjection} implementation which satisfies static
 * dependencies of the owner class.
 */
public final class DynamicBanner$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("br.com.galvidor.shelf.extra.persistence.PersistenceManager", DynamicBanner.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    // Must happen before the first DynamicBanner.getDao call, which reads this field to build the
    // DAO.
    DynamicBanner._persistenceManager = _persistenceManager.get();
  }
}
