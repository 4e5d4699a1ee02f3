/*
 * Supplies StorageLocationFactory to the Dagger graph; with no dependencies there is no attach
 * step, get just calls the constructor, and true marks the binding as a singleton.
 */
package br.com.galvidor.shelf.extra.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory> implements Provider<StorageLocationFactory> {
    public StorageLocationFactory$$InjectAdapter() {
        super("br.com.galvidor.shelf.extra.utils.StorageLocationFactory", "members/br.com.galvidor.shelf.extra.utils.StorageLocationFactory", true, StorageLocationFactory.class);
    }

    @Override
    public StorageLocationFactory get() {
        StorageLocationFactory result = new StorageLocationFactory();
        return result;
    }

}
