/*
 * Lets Dagger create and fill ContentElement objects. attach obtains two bindings from the Linker:
 * the EntitlementService binding and the members-only binding for Entity. getDependencies reports
 * both as member-injection dependencies. get builds an instance with the package-private
 * no-argument constructor and passes it to injectMembers, which sets _entitlementService and then
 * hands the object to the Entity binding so inherited members are injected too. attach must run
 * first, since both binding fields stay null until it does.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding for {@code ContentElement} that injects its members without reflection.
 */
public final class ContentElement$$InjectAdapter extends Binding<ContentElement> implements MembersInjector<ContentElement>, Provider<ContentElement> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Entity> supertype;

  public ContentElement$$InjectAdapter() {
    // The false argument marks this binding as not a singleton, and get() builds a new instance on
    // every call.
    super("br.com.galvidor.shelf.extra.model.ContentElement<T>", "members/br.com.galvidor.shelf.extra.model.ContentElement", false, ContentElement.class);
  }

  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("br.com.galvidor.shelf.extra.entitlement.EntitlementService", ContentElement.class, getClass().getClassLoader());
    supertype = (Binding<Entity>) linker.requestBinding("members/br.com.galvidor.shelf.extra.model.Entity", ContentElement.class, getClass().getClassLoader(), /* mustHaveInjections */ false, /* library */ true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ContentElement get() {
    ContentElement result = new ContentElement();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ContentElement object) {
    object._entitlementService = _entitlementService.get();
    supertype.injectMembers(object);
  }

}
