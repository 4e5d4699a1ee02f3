package br.com.galvidor.shelf.extra.utils;

import android.app.Application;

import br.com.galvidor.shelf.extra.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider}-binding for {@link NetworkUtils}. Injects
 * dependencies into the object's fields as they are made available to the injecting class.
 */
public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils> implements Provider<NetworkUtils> {
    public NetworkUtils$$InjectAdapter() {
        // The true flag marks the binding as a singleton, matching @Singleton on NetworkUtils.
        super("br.com.galvidor.shelf.extra.utils.NetworkUtils", "members/br.com.galvidor.shelf.extra.utils.NetworkUtils", true, NetworkUtils.class);
    }

    /**
     * Variables for injecting the {@link br.com.galvidor.shelf.extra.signal.SignalFactory} and {@link android.app.Application} instance.
     */
    private Binding<SignalFactory> signalFactory;
    private Binding<Application> app;

    /**
     * Retrieves and links the injecting class's field variables.
     */
    @Override
    public void attach(Linker linker) {
        // Get bindings to the field variables for NetworkUtils.
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.signal.SignalFactory", NetworkUtils.class, getClass().getClassLoader());
        // Resolved by key string. Both bindings must be provided by a module, or linking fails.
        app = (Binding<Application>) linker.requestBinding("android.app.Application", NetworkUtils.class, getClass().getClassLoader());
    }

    /**
     * Adds the {@link br.com.galvidor.shelf.extra.signal.SignalFactory} and {@link android.app.Application} variable bindings to the {@code Set<Binding<?>>}
     * objects passed as parameters.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings are constructor dependencies, so both go in the get set and none go in the
        // members set.
        getBindings.add(signalFactory);
        getBindings.add(app);
    }

    /**
     * Returns the fully injected {@link NetworkUtils} instance.
     */
    @Override
    public NetworkUtils get() {
        // The linker must attach both bindings before get is called. Otherwise the fields are
        // still null.
        NetworkUtils result = new NetworkUtils(signalFactory.get(), app.get());
        return result;
    }
}
