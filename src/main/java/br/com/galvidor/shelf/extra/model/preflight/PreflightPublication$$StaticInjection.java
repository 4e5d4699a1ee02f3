/*
 * Sets the static SignalFactory of PreflightPublication, which each instance uses in init to
 * create its logo-change signal. attach must run before inject, because inject reads the resolved
 * binding.
 */
package br.com.galvidor.shelf.extra.model.preflight;

import br.com.galvidor.shelf.extra.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injects the static dependencies of {@link PreflightPublication}.
 */
public final class PreflightPublication$$StaticInjection extends StaticInjection {
    private Binding<SignalFactory> _signalFactory;

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _signalFactory =
            (Binding<SignalFactory>)
            linker.requestBinding("br.com.galvidor.shelf.extra.signal.SignalFactory",
                PreflightPublication.class, getClass().getClassLoader());
    }


    @Override
    public void inject() {
        // This field is class-wide, so it must be set before any instance is built or
        // deserialized.
        PreflightPublication._signalFactory = _signalFactory.get();
    }

}
