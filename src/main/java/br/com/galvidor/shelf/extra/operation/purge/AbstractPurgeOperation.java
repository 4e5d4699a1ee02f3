/*
 * Shared base for the purge operations in this package: it makes every purge cancellable and
 * requires each one to report the bytes it removed and the item it purged.
 */
package br.com.galvidor.shelf.extra.operation.purge;

import br.com.galvidor.shelf.extra.model.Purgeable;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationProgress;

/**
 * Abstract base-class for purge operations.
 *
 */
public abstract class AbstractPurgeOperation extends Operation<OperationProgress> {
    protected AbstractPurgeOperation(final boolean isStateChanging) {
        super(isStateChanging);

        _isCancelable = true;
    }

    abstract long getBytesPurged();

    abstract Purgeable getPurgeable();
}
