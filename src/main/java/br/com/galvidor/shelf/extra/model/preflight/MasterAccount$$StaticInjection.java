/*
 * Fills the static PersistenceManager of MasterAccount, which its getDao needs to create the DAO.
 * attach resolves the binding by key, and inject must follow it, since inject reads that binding.
 */
package br.com.galvidor.shelf.extra.model.preflight;

import br.com.galvidor.shelf.extra.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injects the static dependencies of {@link MasterAccount}.
 */
public final class MasterAccount$$StaticInjection extends StaticInjection {
    private Binding<PersistenceManager> _persistenceManager;

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _persistenceManager =
            (Binding<PersistenceManager>)
            linker.requestBinding("br.com.galvidor.shelf.extra.persistence.PersistenceManager",
                MasterAccount.class, getClass().getClassLoader());
    }


    @Override
    public void inject() {
        // This is a class-wide field, so every MasterAccount shares the manager set here.
        MasterAccount._persistenceManager = _persistenceManager.get();
    }

}
