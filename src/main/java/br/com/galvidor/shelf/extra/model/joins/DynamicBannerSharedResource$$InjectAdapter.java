/*
 * Creates DynamicBannerSharedResource instances for Dagger 1 and injects them entirely through the
 * parent class's members binding, since this class declares no injected instance fields of its
 * own. attach requests the "members/" binding for DynamicContentSharedResource, getDependencies
 * reports it, and get pairs the no-argument constructor with that injection. attach must run
 * before get or injectMembers.
 */
package br.com.galvidor.shelf.extra.model.joins;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * The Class DynamicBannerSharedResource$$InjectAdapter. Binds the
 * {@link DynamicBannerSharedResource} object for dependency injection.
 */
public final class DynamicBannerSharedResource$$InjectAdapter extends Binding<DynamicBannerSharedResource>
    implements MembersInjector<DynamicBannerSharedResource>, Provider<DynamicBannerSharedResource> {
  
  /**
   * Members binding of the parent class; injecting through it fills the parent's injectable fields
   * on the object.
   */
  private Binding<DynamicContentSharedResource> supertype;

  /**
   * Instantiates a new dynamic banner shared resource$$ inject adapter.
   */
  public DynamicBannerSharedResource$$InjectAdapter() {
    super("br.com.galvidor.shelf.extra.model.joins.DynamicBannerSharedResource", "members/br.com."
        + "galvidor.shelf.extra.model.joins.DynamicBannerSharedResource", false, DynamicBannerSharedResource.class);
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
    // The "members/" key asks for a members injector rather than a provider. mustHaveInjections is
    // false and library is true, so a parent without injected fields is still accepted.
    supertype = (Binding<DynamicContentSharedResource>) linker.requestBinding(
        "members/br.com.galvidor.shelf.extra.model.joins.DynamicContentSharedResource",
        DynamicBannerSharedResource.class, getClass().getClassLoader(), false, true);

  }

  /*
   * (non-Javadoc)
   *
   * @see
   * dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a members-injection dependency because it only fills fields.
    injectMembersBindings.add(supertype);

  }

  /*
   * (non-Javadoc)
   *
   * @see javax.inject.Provider#get()
   */
  @Override
  public DynamicBannerSharedResource get() {
    DynamicBannerSharedResource result = new DynamicBannerSharedResource();
    injectMembers(result);
    return result;
  }

  /*
   * (non-Javadoc)
   *
   * @see dagger.MembersInjector#injectMembers(java.lang.Object)
   */
  @Override
  public void injectMembers(DynamicBannerSharedResource object) {
    // The whole injection is delegated to the parent binding.
    supertype.injectMembers(object);
  }

}
