/*
 * Creates DynamicBanner objects for Dagger and injects their fields. attach must run first to
 * resolve two bindings: the EntityDeliveryServiceParser and the members binding of the
 * DynamicContent superclass. get calls the package-private constructor, and injectMembers then
 * sets _entityParser and passes the object to the superclass binding for its own fields.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder<DynamicBanner>} implementation which satisfies
 * dependencies of instances of this class.
 */
public final class DynamicBanner$$InjectAdapter extends Binding<DynamicBanner> implements MembersInjector<DynamicBanner>, Provider<DynamicBanner> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<DynamicContent> supertype;

  public DynamicBanner$$InjectAdapter() {
    super("br.com.galvidor.shelf.extra.model.DynamicBanner", "members/br.com.galvidor.shelf.extra.model.DynamicBanner", false, DynamicBanner.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser", DynamicBanner.class, getClass().getClassLoader());
    // The members/ prefix requests the superclass's field injector rather than a provider of
    // DynamicContent objects.
    supertype = (Binding<DynamicContent>) linker.requestBinding("members/br.com.galvidor.shelf.extra.model.DynamicContent", DynamicBanner.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are listed as members-injection dependencies only, because the constructor
    // takes no arguments.
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DynamicBanner get() {
    DynamicBanner result = new DynamicBanner();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DynamicBanner object) {
    object._entityParser = _entityParser.get();
    // Hands the same object to the superclass binding so fields declared in DynamicContent are
    // injected too.
    supertype.injectMembers(object);
  }

}
