package br.com.galvidor.shelf.extra.preflightview;

import br.com.galvidor.shelf.extra.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injections for {@link PreflightModel}.
 *
 * @generated
 */
public final class PreflightModel$$StaticInjection extends StaticInjection {

  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.signal.SignalFactory", PreflightModel.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    PreflightModel._signalFactory = _signalFactory.get();
  }
}
