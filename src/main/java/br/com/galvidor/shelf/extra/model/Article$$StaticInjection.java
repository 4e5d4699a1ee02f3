/*
 * Sets Article's static PersistenceManager through Dagger's static injection. attach must resolve
 * the binding before inject assigns its value, and getDao needs that value before it can create
 * the Article DAO.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Article$$StaticInjection extends StaticInjection {
    private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("br.com.galvidor.shelf.extra.persistence.PersistenceManager", Article.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        Article._persistenceManager = _persistenceManager.get();
    }
}
