/*
 * Fills the static _persistenceManager field of DynamicBannerSharedResource. attach resolves a
 * PersistenceManager binding through the Linker, and inject copies the bound instance into that
 * field. inject must run after attach and before getDao is first called, since getDao dereferences
 * the field.
 */
package br.com.galvidor.shelf.extra.model.joins;

import br.com.galvidor.shelf.extra.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * The Class DynamicBannerSharedResource$$StaticInjection. Binds the static
 * fields to the {@link DynamicBannerSharedResource} object.
 */
public final class DynamicBannerSharedResource$$StaticInjection extends StaticInjection {

  /**
   * Held between attach and inject.
   */
  private Binding<PersistenceManager> _persistenceManager;

  /* (non-Javadoc)
   * @see dagger.internal.StaticInjection#attach(dagger.internal.Linker)
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
        "br.com.galvidor.shelf.extra.persistence.PersistenceManager",
        DynamicBannerSharedResource.class, getClass().getClassLoader());
  }

  /* (non-Javadoc)
   * @see dagger.internal.StaticInjection#inject()
   */
  @Override
  public void inject() {
    // A single static assignment serves every instance and every getDao call.
    DynamicBannerSharedResource._persistenceManager = _persistenceManager.get();
  }
}
