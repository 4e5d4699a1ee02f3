/*
 * Supplies Dagger with a way to build and fill a PreflightLoginActivity. attach requests bindings
 * for PreferencesService, ExternalIntentHandler, PreflightModel and PinManager plus DpsActivity's
 * members binding, and getDependencies reports all five as members-injection dependencies.
 * injectMembers assigns the four fields and then lets the superclass binding fill DpsActivity's
 * fields. attach must run before get or injectMembers, since the binding fields are null until the
 * linker resolves them.
 */
package br.com.galvidor.shelf.extra.preflightview;

import br.com.galvidor.shelf.extra.collectionview.pinning.PinManager;
import br.com.galvidor.shelf.extra.utils.DpsActivity;
import br.com.galvidor.shelf.extra.utils.ExternalIntentHandler;
import br.com.galvidor.shelf.extra.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreflightLoginActivity$$InjectAdapter extends Binding<PreflightLoginActivity> implements MembersInjector<PreflightLoginActivity>, Provider<PreflightLoginActivity> {
  private Binding<PreferencesService> _preferenceService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<PreflightModel> _preflightModel;
  private Binding<PinManager> _pinManager;
  private Binding<DpsActivity> supertype;

  public PreflightLoginActivity$$InjectAdapter() {
    // The first key is used to provide new instances, the "members/" key to inject fields into an
    // existing one; false means no single shared instance is kept.
    super("br.com.galvidor.shelf.extra.preflightview.PreflightLoginActivity", "members/br.com.galvidor.shelf.extra.preflightview.PreflightLoginActivity", false, PreflightLoginActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferenceService = (Binding<PreferencesService>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.PreferencesService", PreflightLoginActivity.class, getClass().getClassLoader());
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.ExternalIntentHandler", PreflightLoginActivity.class, getClass().getClassLoader());
    _preflightModel = (Binding<PreflightModel>) linker.requestBinding("br.com.galvidor.shelf.extra.preflightview.PreflightModel", PreflightLoginActivity.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("br.com.galvidor.shelf.extra.collectionview.pinning.PinManager", PreflightLoginActivity.class, getClass().getClassLoader());
    // The members key makes this binding inject DpsActivity's fields into the same object rather
    // than build a separate one.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/br.com.galvidor.shelf.extra.utils.DpsActivity", PreflightLoginActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is listed as needed for field injection; none is needed by the constructor,
    // so getBindings is left empty.
    injectMembersBindings.add(_preferenceService);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_preflightModel);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PreflightLoginActivity get() {
    PreflightLoginActivity result = new PreflightLoginActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightLoginActivity object) {
    // Each get call asks the field's binding for a value, so scoping is decided by that binding,
    // not here.
    object._preferenceService = _preferenceService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._preflightModel = _preflightModel.get();
    object._pinManager = _pinManager.get();
    // Superclass fields are filled last, after this class's four fields.
    supertype.injectMembers(object);
  }

}
