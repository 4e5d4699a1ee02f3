/*
 * Fills SignalingArrayList's static SignalFactory field. attach asks the linker for the factory
 * binding, and inject later stores the instance that binding provides. The field must be set
 * before any list is built, because each list's signal fields call the factory during
 * construction.
 */
package br.com.galvidor.shelf.extra.signal.collection;

import br.com.galvidor.shelf.extra.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A static binding for {@code SignalingArrayList}s.
 */
public final class SignalingArrayList$$StaticInjection extends StaticInjection {

  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.signal.SignalFactory", SignalingArrayList.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    SignalingArrayList._signalFactory = _signalFactory.get();
  }
}
