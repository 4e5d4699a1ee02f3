/*
 * Supplies PagedChunk objects to Dagger and fills in their entity factory, background executor and
 * database helper fields. attach must run before get or injectMembers, because both dereference
 * the bindings that attach resolves through the Linker.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.utils.DatabaseUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * See {@link PagedChunk}
 */
public final class PagedChunk$$InjectAdapter extends Binding<PagedChunk> implements MembersInjector<PagedChunk>, Provider<PagedChunk> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DatabaseUtils> _databaseUtils;

  public PagedChunk$$InjectAdapter() {
    // NOT_SINGLETON makes each get call build a fresh PagedChunk. The second key lets the same
    // adapter serve requests that only inject members into an existing object.
    super("br.com.galvidor.shelf.extra.model.PagedChunk", "members/br.com.galvidor.shelf.extra.model.PagedChunk", NOT_SINGLETON, PagedChunk.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.model.factory.EntityFactory", PagedChunk.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", PagedChunk.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.DatabaseUtils", PagedChunk.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_databaseUtils);
  }

  @Override public PagedChunk get() {
    // Uses the no-arg constructor, which marks the chunk as already persisted. The static fields
    // must be injected before this call, because the field initializer for the elements-added
    // signal calls the static signal factory.
    PagedChunk result = new PagedChunk();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(PagedChunk object) {
    object._entityFactory = _entityFactory.get();
    object._executor = _executor.get();
    object._databaseUtils = _databaseUtils.get();
  }
}
