/*
 * Dagger binding that supplies BindingsFactory instances through Provider.get by calling the
 * class's no-argument constructor.
 */
package br.com.galvidor.shelf.extra.content.overlays.binding;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding from the annotation processor
 */
public final class BindingsFactory$$InjectAdapter extends Binding<BindingsFactory> implements Provider<BindingsFactory> {

    public BindingsFactory$$InjectAdapter() {
        // Passes the provide key, the members-injection key, a singleton flag set to true and the
        // class that requires the binding.
        super("br.com.galvidor.shelf.extra.content.overlays.binding.BindingsFactory", "members/br.com.galvidor.shelf.extra.content.overlays.binding.BindingsFactory", true, BindingsFactory.class);
    }

    @Override
    public BindingsFactory get() {
        BindingsFactory result = new BindingsFactory();
        return result;
    }
}
