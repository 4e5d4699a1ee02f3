package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.operation.OperationOwner;
import br.com.galvidor.shelf.extra.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;

/**
 * An interface that describes attributes of a model object that has a lifecycle that supports users
 * manually cleaning up the resources associated with the model object.
 */
public interface Purgeable extends OperationOwner {
    String getId();

    /**
     * Value is opaque here; setters take a ModificationKey so changes can be attributed to their
     * source.
     */
    long getLastAccessedTime();

    void setLastAccessedTime(ModificationKey modificationKey, long newLastAccessedTime);

    File getRoot();

    String getLocalStorageId();

    /**
     * Writes the current state to the database; failures surface as SQLException.
     */
    void persist() throws SQLException;
}
