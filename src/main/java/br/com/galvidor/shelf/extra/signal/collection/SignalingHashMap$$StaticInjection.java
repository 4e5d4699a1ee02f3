/*
 * Sets SignalingHashMap's static SignalFactory. attach requests the factory binding from the
 * linker, and inject copies the provided instance into the field that every map's signal
 * initializers read.
 */
package br.com.galvidor.shelf.extra.signal.collection;

import br.com.galvidor.shelf.extra.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A static binding for {@code SignalingHashMap}s.
 */
public final class SignalingHashMap$$StaticInjection extends StaticInjection {

  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.signal.SignalFactory", SignalingHashMap.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    SignalingHashMap._signalFactory = _signalFactory.get();
  }
}
