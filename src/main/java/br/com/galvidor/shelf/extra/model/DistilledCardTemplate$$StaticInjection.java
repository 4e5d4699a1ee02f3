/*
 * Fills DistilledCardTemplate's static SignalFactory field. attach resolves the SignalFactory
 * binding through the Linker, and inject, which relies on that lookup, stores the binding's
 * instance in the class.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code StaticInjection} implementation which satisfies static
 * dependencies of the owner class.
 */
public final class DistilledCardTemplate$$StaticInjection extends StaticInjection {

  private Binding<SignalFactory> _signalFactory;

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.signal.SignalFactory", DistilledCardTemplate.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    // The field is class-wide, so every DistilledCardTemplate constructed after this call uses
    // this factory.
    DistilledCardTemplate._signalFactory = _signalFactory.get();
  }
}
