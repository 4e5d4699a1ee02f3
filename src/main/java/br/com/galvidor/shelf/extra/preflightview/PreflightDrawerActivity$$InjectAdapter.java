/*
 * Supplies Dagger with a way to build and fill a PreflightDrawerActivity. attach asks the linker
 * for the PreferencesService binding and for DpsActivity's members binding, and getDependencies
 * reports both as members-injection dependencies. injectMembers sets the activity's field and then
 * hands the object to the superclass binding. attach must run before get or injectMembers, because
 * both binding fields stay null until then.
 */
package br.com.galvidor.shelf.extra.preflightview;

import br.com.galvidor.shelf.extra.utils.DpsActivity;
import br.com.galvidor.shelf.extra.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreflightDrawerActivity$$InjectAdapter extends Binding<PreflightDrawerActivity> implements MembersInjector<PreflightDrawerActivity>, Provider<PreflightDrawerActivity> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<DpsActivity> supertype;

  public PreflightDrawerActivity$$InjectAdapter() {
    // The first key provides instances and the "members/" key injects fields into existing ones;
    // false marks the binding as not a singleton.
    super("br.com.galvidor.shelf.extra.preflightview.PreflightDrawerActivity", "members/br.com.galvidor.shelf.extra.preflightview.PreflightDrawerActivity", false, PreflightDrawerActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.PreferencesService", PreflightDrawerActivity.class, getClass().getClassLoader());
    // Requested under the members key, so this binding fills DpsActivity's injected fields on an
    // existing object rather than creating one.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/br.com.galvidor.shelf.extra.utils.DpsActivity", PreflightDrawerActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PreflightDrawerActivity get() {
    PreflightDrawerActivity result = new PreflightDrawerActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightDrawerActivity object) {
    object._preferencesService = _preferencesService.get();
    // Superclass fields are filled after the subclass field.
    supertype.injectMembers(object);
  }

}
