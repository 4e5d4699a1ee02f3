/*
 * Dagger static-injection hook that sets the static PinUtils field of PinNotificationService.
 * attach resolves the binding, and inject then writes it into the field shared by every service
 * object and the static send methods.
 */
package br.com.galvidor.shelf.extra.collectionview.pinning;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class PinNotificationService$$StaticInjection extends StaticInjection {
  private Binding<PinUtils> _pinUtils;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _pinUtils = (Binding<PinUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.collectionview.pinning.PinUtils", PinNotificationService.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    PinNotificationService._pinUtils = _pinUtils.get();
  }
}
