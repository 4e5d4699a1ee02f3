/*
 * Holds a collection and a factory so the operation manager can build a
 * CollectionSharedResourceUpdateCheckOperation when asked, with each create call getting a new
 * instance from the factory.
 */
package br.com.galvidor.shelf.extra.operation.update;

import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationCreator;
import br.com.galvidor.shelf.extra.operation.OperationFactory;

/**
 * Needed by the operation manager
 *
 */
public class CollectionSharedResourceUpdateCheckOperationCreator implements OperationCreator {

    private final Collection _collection;

    private final OperationFactory _operationFactory;

    public CollectionSharedResourceUpdateCheckOperationCreator(Collection collection, OperationFactory operationFactory){
        _collection = collection;
        _operationFactory = operationFactory;
    }

    @Override
    public Operation create() {
        return _operationFactory.createCollectionSharedResourceUpdateCheckOperation(_collection);
    }

    @Override
    public String getStringForLogging() {
        // Logging names the collection, whereas the operation's thread description uses its id.
        return _collection.getName();
    }
}
