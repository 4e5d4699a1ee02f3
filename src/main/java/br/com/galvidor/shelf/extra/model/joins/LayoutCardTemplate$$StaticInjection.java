/*
 * Supplies the static PersistenceManager that LayoutCardTemplate.getDao uses to build its DAO.
 * attach resolves the binding through the linker, and inject, which must come after it, writes the
 * value into the static field that all instances share.
 */
package br.com.galvidor.shelf.extra.model.joins;

import br.com.galvidor.shelf.extra.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class LayoutCardTemplate$$StaticInjection extends StaticInjection {
    private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("br.com.galvidor.shelf.extra.persistence.PersistenceManager", LayoutCardTemplate.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        LayoutCardTemplate._persistenceManager = _persistenceManager.get();
    }
}
