/*
 * Dagger binding for SharedResource. get() builds an instance through the package-private no-arg
 * constructor and then runs injectMembers. injectMembers only delegates to the Entity members
 * binding obtained in attach. attach must run before get or injectMembers, because supertype is
 * null until then. getDependencies reports that binding as a members-injection dependency.
 */
package br.com.galvidor.shelf.extra.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A per-type helper class for dependency injection.
 *
 */
public final class SharedResource$$InjectAdapter extends Binding<SharedResource> implements MembersInjector<SharedResource>, Provider<SharedResource> {
  private Binding<Entity> supertype;

  public SharedResource$$InjectAdapter() {
    super("br.com.galvidor.shelf.extra.model.SharedResource", "members/br.com.galvidor.shelf.extra.model.SharedResource", false, br.com.galvidor.shelf.extra.model.SharedResource.class);
  }

  @Override
  public void attach(Linker linker) {
    supertype = (Binding<Entity>) linker.requestBinding("members/br.com.galvidor.shelf.extra.model.Entity", br.com.galvidor.shelf.extra.model.SharedResource.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public SharedResource get() {
    br.com.galvidor.shelf.extra.model.SharedResource result = new br.com.galvidor.shelf.extra.model.SharedResource();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SharedResource object) {
    supertype.injectMembers(object);
  }

}
