/*
 * Dagger adapter that builds a Layout through its no-argument constructor and fills its injected
 * fields. attach must run first: it looks up bindings for the parser, entity factory and signal
 * factory, plus the members-only binding for Entity. get then creates the object and calls
 * injectMembers, which sets Layout's own fields before handing the same object to the Entity
 * binding. getDependencies reports all four bindings as member-injection dependencies.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of {@code @Inject}-annotated constructors, fields and methods.
 */
public final class Layout$$InjectAdapter extends Binding<Layout> implements MembersInjector<Layout>, Provider<Layout> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntityFactory> _entityFactory;
  private Binding<SignalFactory> _signalFactory;
  private Binding<Entity> supertype;

  public Layout$$InjectAdapter() {
    // The two keys are the provide key and the members key; the members key, with the "members/"
    // prefix, is the one used when only field injection is requested.
    super("br.com.galvidor.shelf.extra.model.Layout", "members/br.com.galvidor.shelf.extra.model.Layout", false, Layout.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser", Layout.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.model.factory.EntityFactory", Layout.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.signal.SignalFactory", Layout.class, getClass().getClassLoader());
    // Entity is requested by its members key, so this binding injects the superclass's fields only
    // and never constructs an Entity.
    supertype = (Binding<Entity>) linker.requestBinding("members/br.com.galvidor.shelf.extra.model.Entity", Layout.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally retrieve the set of injected bindings. Populates the
   * supplied sets with this binding's dependencies
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into injectMembersBindings and none into getBindings, because
    // construction needs nothing injected and all four are used only by injectMembers.
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public Layout get() {
    Layout result = new Layout();
    // get returns a new, fully injected Layout on every call.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Layout object) {
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    object._signalFactory = _signalFactory.get();
    // Superclass fields are injected last, after Layout's own three fields have been set on the
    // same object.
    supertype.injectMembers(object);
  }

}
