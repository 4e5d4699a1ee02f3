/*
 * Fills the static PersistenceManager that all UnversionedReference objects share, which getDao
 * uses to create its Dao. attach looks up the binding, and inject then stores its value, so inject
 * must run after attach.
 */
package br.com.galvidor.shelf.extra.model.joins;

import br.com.galvidor.shelf.extra.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A binding for {br.com.galvidor.shelf.extra.model.joins.UnversionedReference}'s static dependencies.
 */
public final class UnversionedReference$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("br.com.galvidor.shelf.extra.persistence.PersistenceManager", UnversionedReference.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    UnversionedReference._persistenceManager = _persistenceManager.get();
  }
}
