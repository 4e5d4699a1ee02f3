/*
 * Lets the Dagger graph fill StorageLocation's injected fields: attach resolves the StorageUtils
 * and FileUtils bindings, getDependencies reports both as member-injection dependencies, and
 * injectMembers assigns their instances directly to the package-private fields. attach must run
 * before injectMembers.
 */
package br.com.galvidor.shelf.extra.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class StorageLocation$$InjectAdapter extends Binding<StorageLocation> implements MembersInjector<StorageLocation> {
    private Binding<StorageUtils> _storageUtils;
    private Binding<FileUtils> _fileUtils;

    public StorageLocation$$InjectAdapter() {
        // The null provide key means the graph only injects members into StorageLocation and never
        // constructs it, and false keeps the binding non-singleton.
        super(null, "members/br.com.galvidor.shelf.extra.utils.StorageLocation", false, StorageLocation.class);
    }

    @Override
    public void attach(Linker linker) {
        _storageUtils = (Binding<StorageUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.StorageUtils", StorageLocation.class, getClass().getClassLoader());
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.FileUtils", StorageLocation.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_storageUtils);
        injectMembersBindings.add(_fileUtils);
    }

    @Override
    public void injectMembers(StorageLocation object) {
        object._storageUtils = _storageUtils.get();
        object._fileUtils = _fileUtils.get();
    }

}
