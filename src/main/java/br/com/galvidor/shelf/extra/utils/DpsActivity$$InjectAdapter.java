/*
 * Gives the dependency graph a binding that can only inject members into DpsActivity; it cannot
 * construct one. attach resolves the PurchasingService binding through the Linker, and
 * getDependencies reports it as a member-injection dependency. injectMembers then copies the
 * resolved instance into the activity's package-level field. attach has to run before
 * injectMembers, because the field binding stays null until it is linked.
 */
package br.com.galvidor.shelf.extra.utils;

import br.com.galvidor.shelf.extra.purchasing.PurchasingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injector specifically for the Super class of all DP activities
 *
 */
public final class DpsActivity$$InjectAdapter extends Binding<DpsActivity> implements MembersInjector<DpsActivity> {
  private Binding<PurchasingService> _purchasingService;

  public DpsActivity$$InjectAdapter() {
    // The null provide key means no DpsActivity can be requested as a value, and false means no
    // singleton caching.
    super(null, "members/br.com.galvidor.shelf.extra.utils.DpsActivity", false, DpsActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked") // Skipping checks for the lookups, since we know they are right
  public void attach(Linker linker) {
    _purchasingService = (Binding<PurchasingService>) linker.requestBinding("br.com.galvidor.shelf.extra.purchasing.PurchasingService", DpsActivity.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purchasingService);
  }

  @Override
  public void injectMembers(DpsActivity object) {
    object._purchasingService = _purchasingService.get();
  }

}
