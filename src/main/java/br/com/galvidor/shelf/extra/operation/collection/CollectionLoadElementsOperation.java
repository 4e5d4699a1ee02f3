/*
 * Loads a collection's elements around the given target and then saves the collection. persist
 * only runs if loadAtSync returns without throwing, so a failed load skips the save.
 */
package br.com.galvidor.shelf.extra.operation.collection;

import br.com.galvidor.shelf.extra.collectionview.controller.LoadAtTarget;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.operation.Operation;

public class CollectionLoadElementsOperation extends Operation<Void>
{
    private final Collection _collection;
    private final LoadAtTarget _loadAtTarget;

    public CollectionLoadElementsOperation(Collection collection, LoadAtTarget loadAtTarget)
    {
        super(true);
        _collection = collection;
        _loadAtTarget = loadAtTarget;
    }

    @Override
    protected void doWork() throws Throwable
    {
        _collection.loadAtSync(_loadAtTarget);
        _collection.persist();
    }
}
