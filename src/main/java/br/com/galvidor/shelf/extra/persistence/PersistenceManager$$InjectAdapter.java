/*
 * Dagger binding for PersistenceManager. attach looks up bindings for the class's two injected
 * fields. get builds an instance with the no-argument constructor and then fills both fields
 * through injectMembers.
 */
package br.com.galvidor.shelf.extra.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PersistenceManager$$InjectAdapter extends Binding<PersistenceManager> implements MembersInjector<PersistenceManager>, Provider<PersistenceManager> {
  private Binding<ModelObjectCache> _modelObjectCache;
  private Binding<ApplicationOpenHelper> _helper;

  public PersistenceManager$$InjectAdapter() {
    // Passes the class name as provide key and its members-prefixed form as members key; true
    // marks the binding as a singleton, matching the class's scope annotation.
    super("br.com.galvidor.shelf.extra.persistence.PersistenceManager", "members/br.com.galvidor.shelf.extra.persistence.PersistenceManager", true, PersistenceManager.class);
  }

  @Override
  public void attach(Linker linker) {
    _modelObjectCache = (Binding<ModelObjectCache>)linker.requestBinding("br.com.galvidor.shelf.extra.persistence.ModelObjectCache", PersistenceManager.class, getClass().getClassLoader());
    _helper = (Binding<ApplicationOpenHelper>)linker.requestBinding("br.com.galvidor.shelf.extra.persistence.ApplicationOpenHelper", PersistenceManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies go only to the members set, because the constructor takes no arguments.
    injectMembersBindings.add(_modelObjectCache);
    injectMembersBindings.add(_helper);
  }

  @Override
  public PersistenceManager get() {
    PersistenceManager result = new PersistenceManager();
    // Fields are injected after construction, so attach must have run first or the field bindings
    // are still null.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PersistenceManager object) {
    object._modelObjectCache = _modelObjectCache.get();
    object._helper = _helper.get();
  }
}
