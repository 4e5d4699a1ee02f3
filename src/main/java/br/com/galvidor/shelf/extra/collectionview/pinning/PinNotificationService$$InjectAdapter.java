/*
 * Dagger binding that creates PinNotificationService objects and fills in their injected
 * PinManager field. attach must run first, because get and injectMembers both read the resolved
 * _pinManager binding. Each call to get makes a new service object (NOT_SINGLETON) and then
 * injects its members.
 */
package br.com.galvidor.shelf.extra.collectionview.pinning;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PinNotificationService$$InjectAdapter extends Binding<PinNotificationService> implements MembersInjector<PinNotificationService>, Provider<PinNotificationService> {
  private Binding<PinManager> _pinManager;

  public PinNotificationService$$InjectAdapter() {
    super("br.com.galvidor.shelf.extra.collectionview.pinning.PinNotificationService", "members/br.com.galvidor.shelf.extra.collectionview.pinning.PinNotificationService", NOT_SINGLETON, PinNotificationService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _pinManager = (Binding<PinManager>) linker.requestBinding("br.com.galvidor.shelf.extra.collectionview.pinning.PinManager", PinNotificationService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // PinManager is listed only as a members-injection dependency because the service is built
    // with its no-argument constructor.
    injectMembersBindings.add(_pinManager);
  }

  @Override
  public PinNotificationService get() {
    PinNotificationService result = new PinNotificationService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PinNotificationService object) {
    object._pinManager = _pinManager.get();
  }

}
