package br.com.galvidor.shelf.extra.model.joins;

import br.com.galvidor.shelf.extra.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * The Class CollectionElement$$StaticInjection. Binds the static fields for the
 * {@link CollectionElement} object to it's dependencies.
 */
public final class CollectionElement$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  /* (non-Javadoc)
   * @see dagger.internal.StaticInjection#attach(dagger.internal.Linker)
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The binding is requested on behalf of CollectionElement for its static field.
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
        "br.com.galvidor.shelf.extra.persistence.PersistenceManager",
        CollectionElement.class, getClass().getClassLoader());
  }

  /* (non-Javadoc)
   * @see dagger.internal.StaticInjection#inject()
   */
  @Override
  public void inject() {
    // Fills the field shared by all instances. This must happen before the first getDao call,
    // which dereferences it.
    CollectionElement._persistenceManager = _persistenceManager.get();
  }
}
