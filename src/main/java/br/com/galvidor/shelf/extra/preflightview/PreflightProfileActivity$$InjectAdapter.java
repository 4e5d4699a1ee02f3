/*
 * Dagger binding that both creates and fills a PreflightProfileActivity. attach looks up three
 * bindings by key in the Linker, and getDependencies reports them to the graph. get builds the
 * activity with its no-arg constructor and then calls injectMembers. injectMembers sets the
 * activity's own two fields first and then hands the object to the DpsActivity members binding for
 * the superclass fields. attach must have run before get or injectMembers, because until then the
 * three binding fields are null.
 */
package br.com.galvidor.shelf.extra.preflightview;

import br.com.galvidor.shelf.extra.collectionview.pinning.PinManager;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding adapter used by dependency injection to inject the dependencies of PreflightProfileActivity.
 */
public final class PreflightProfileActivity$$InjectAdapter extends Binding<PreflightProfileActivity> implements Provider<PreflightProfileActivity>, MembersInjector<PreflightProfileActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<PinManager> _pinManager;
  private Binding<DpsActivity> supertype;

  public PreflightProfileActivity$$InjectAdapter() {
    // The arguments are the provide key, the members key, a false flag and the class.
    super("br.com.galvidor.shelf.extra.preflightview.PreflightProfileActivity", "members/br.com.galvidor.shelf.extra.preflightview.PreflightProfileActivity", false, PreflightProfileActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.DeviceUtils", PreflightProfileActivity.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("br.com.galvidor.shelf.extra.collectionview.pinning.PinManager", PreflightProfileActivity.class, getClass().getClassLoader());
    // The "members/" prefix asks for the superclass's members-injection binding instead of a
    // provider, so DpsActivity's own injected fields can be filled on this same instance.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/br.com.galvidor.shelf.extra.utils.DpsActivity", PreflightProfileActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go only into the members set, because the no-arg constructor used by get takes
    // nothing from the graph.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public PreflightProfileActivity get() {
    PreflightProfileActivity result = new PreflightProfileActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightProfileActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._pinManager = _pinManager.get();
    // The superclass fields are injected after this class's fields.
    supertype.injectMembers(object);
  }

}
