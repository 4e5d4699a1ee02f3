/*
 * Supplies ready-to-use CollectionElement instances for Dagger 1. attach resolves bindings for
 * SignalFactory, BackgroundExecutor and EntityFactory through the Linker, and getDependencies
 * reports them. get builds an element with the no-argument constructor and fills its three
 * instance fields through injectMembers. attach must run before get or injectMembers, because
 * until then the binding fields are null.
 */
package br.com.galvidor.shelf.extra.model.joins;

import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * The Class CollectionElement$$InjectAdapter. Binds the
 * {@link CollectionElement} object to it's required dependencies.
 */
public final class CollectionElement$$InjectAdapter extends Binding<CollectionElement>
    implements MembersInjector<CollectionElement>, Provider<CollectionElement> {

  /**
   * Each binding is held between attach and injection; its get() yields the value copied into the
   * matching package-private field of CollectionElement.
   */
  private Binding<SignalFactory> _signalFactory;

  private Binding<BackgroundExecutor> _executor;

  private Binding<EntityFactory> _entityFactory;

  public CollectionElement$$InjectAdapter() {
    super("br.com.galvidor.shelf.extra.model.joins.CollectionElement", "members/br.com.galvidor.shelf."
        + "extra.model.joins.CollectionElement", false, CollectionElement.class);
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * dagger.internal.Binding#attach(dagger.internal.Linker)
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each key is the plain class name with no "members/" prefix, so the linker resolves a
    // provided instance of that type, with CollectionElement.class passed as the requesting class.
    _signalFactory =  (Binding<SignalFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.signal.SignalFactory", CollectionElement.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", CollectionElement.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.model.factory.EntityFactory", CollectionElement.class, getClass().getClassLoader());

  }

  /*
   * (non-Javadoc)
   *
   * @see
   * dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These go into the members-injection set because they feed fields rather than constructor
    // arguments; getBindings is left unchanged.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entityFactory);
  }

  /*
   * (non-Javadoc)
   *
   * @see javax.inject.Provider#get()
   */
  @Override
  public CollectionElement get() {
    // The no-argument constructor marks the element as already persisted, so an element made here
    // is not written until a setter clears that flag.
    CollectionElement result = new CollectionElement();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CollectionElement object) {
    // CollectionElement.postConstruct reads _signalFactory and _entityFactory, so it only works
    // after this injection has run.
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._entityFactory = _entityFactory.get();
  }

}
