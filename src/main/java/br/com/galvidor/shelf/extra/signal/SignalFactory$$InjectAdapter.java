/*
 * Dagger binding that provides SignalFactory through its no-argument constructor. The true flag
 * marks the binding as a singleton, in line with the @Singleton annotation on SignalFactory.
 */
package br.com.galvidor.shelf.extra.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code SignalFactory}s.
 */
public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory> implements Provider<SignalFactory> {

  public SignalFactory$$InjectAdapter() {
    super("br.com.galvidor.shelf.extra.signal.SignalFactory", "members/br.com.galvidor.shelf.extra.signal.SignalFactory", true, SignalFactory.class);
  }

  @Override
  public SignalFactory get() {
    SignalFactory result = new SignalFactory();
    return result;
  }
}
