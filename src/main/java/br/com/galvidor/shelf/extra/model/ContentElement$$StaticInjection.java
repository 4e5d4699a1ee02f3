/*
 * Fills ContentElement's static _modelObjectCache, which the static cache lookups read. attach
 * resolves the ModelObjectCache binding from the Linker and inject stores its instance in the
 * static field, so attach must come before inject.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.persistence.ModelObjectCache;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injects the static dependencies of {@code ContentElement}.
 */
public final class ContentElement$$StaticInjection extends StaticInjection {
  private Binding<ModelObjectCache> _modelObjectCache;

  @Override
  public void attach(Linker linker) {
    _modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("br.com.galvidor.shelf.extra.persistence.ModelObjectCache", ContentElement.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    ContentElement._modelObjectCache = _modelObjectCache.get();
  }
}
