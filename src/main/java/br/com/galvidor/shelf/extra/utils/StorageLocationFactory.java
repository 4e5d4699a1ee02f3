/*
 * Creates StorageLocation objects for package code, from either a directory or a volume id and
 * size.
 */
package br.com.galvidor.shelf.extra.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageLocationFactory {

    @Inject
    public StorageLocationFactory() {

    }

    /**
     * Returns null when construction throws IOException, such as an unwritable .volumeid file; a
     * null file still throws NullPointerException.
     */
    StorageLocation createStorageLocation(File file) {
        StorageLocation storageLocation = null;
        try {
            storageLocation = new StorageLocation(file);
        } catch (IOException ignored) {}
        return storageLocation;
    }

    StorageLocation createStorageLocation(String id, long totalBytes) {
        return new StorageLocation(id, totalBytes);
    }

}
