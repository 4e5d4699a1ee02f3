/*
 * Dagger binding that creates FullscreenVideoActivity instances and fills their injected fields.
 * attach must run first: it resolves the bindings for the three fields and for the DpsActivity
 * member injection. getDependencies reports those four bindings to the graph. injectMembers reads
 * each field binding and then hands the same object to the DpsActivity binding, so the subclass's
 * fields are set before the base class's members. get builds an activity with the no-argument
 * constructor and runs injectMembers on it.
 */
package br.com.galvidor.shelf.extra.content.overlays;

import br.com.galvidor.shelf.extra.content.MediaPlaybackManager;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.DpsActivity;
import br.com.galvidor.shelf.extra.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity> implements Provider<FullscreenVideoActivity>, MembersInjector<FullscreenVideoActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ViewFactory> _viewFactory;
  private Binding<DpsActivity> supertype;

  public FullscreenVideoActivity$$InjectAdapter() {
    // The first key is used to provide instances and the "members/" key to inject members; false
    // marks the binding as not a singleton, and the class is passed as the object that requires
    // it.
    super("br.com.galvidor.shelf.extra.content.overlays.FullscreenVideoActivity", "members/br.com.galvidor.shelf.extra.content.overlays.FullscreenVideoActivity", false, FullscreenVideoActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.DeviceUtils", FullscreenVideoActivity.class, getClass().getClassLoader());
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("br.com.galvidor.shelf.extra.content.MediaPlaybackManager", FullscreenVideoActivity.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.factories.ViewFactory", FullscreenVideoActivity.class, getClass().getClassLoader());
    // The extra arguments ask for the members binding of DpsActivity without requiring it to have
    // injections of its own, and mark the request as coming from a library.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/br.com.galvidor.shelf.extra.utils.DpsActivity", FullscreenVideoActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four bindings are member-injection dependencies, and getBindings stays empty, because
    // the constructor takes no arguments and injection happens only through fields.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public FullscreenVideoActivity get() {
    FullscreenVideoActivity result = new FullscreenVideoActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FullscreenVideoActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._mediaManager = _mediaManager.get();
    object._viewFactory = _viewFactory.get();
    // The base class's members are injected after this class's own fields.
    supertype.injectMembers(object);
  }

}
