/*
 * Queues an update check for each shared resource linked to one collection, leaving out any
 * reference that reports an auto update should be tried. The utils supply the set of references,
 * and each remaining one goes to the operation manager inherited from Operation, with a creator
 * that builds the check through the factory. The operation returned by the request is neither kept
 * nor resumed here, unlike in the bucket version of this work.
 */
package br.com.galvidor.shelf.extra.operation.update;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationTaskType;
import br.com.galvidor.shelf.extra.utils.SharedResourceUtils;

import java.util.Set;

/**
 * Operation that will try to run all the shared resources update check operations in a collection.
 */
public class CollectionSharedResourceUpdateCheckOperation extends Operation {

    private final Collection _collection;

    private final OperationFactory _operationFactory;

    private final SharedResourceUtils _sharedResourceUtils;

    public CollectionSharedResourceUpdateCheckOperation(Collection collection, OperationFactory _operationFactory, SharedResourceUtils _sharedResourceUtils) {
        super(false);
        this._collection = collection;
        this._operationFactory = _operationFactory;
        this._sharedResourceUtils = _sharedResourceUtils;
    }

    @Override
    protected void doWork() throws Throwable {
        // Check all shared resources attached to this collection
        Set<UnversionedReference<SharedResource>> sharedResources = this._sharedResourceUtils.getSharedResourcesInCollection(this._collection);
        // The logged count covers every reference found, including those skipped in the loop
        // below.
        DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Checking for shared resource updates. Found %d shared resources in collection %s", sharedResources.size(), _collection.getId());
        // An empty set logs zero and queues nothing.
        for(UnversionedReference<SharedResource> implementedSharedResource : sharedResources){
            // If the shared resource needs to be updated, skip this update check.
            if(implementedSharedResource.shouldTryAutoUpdate()){
                DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource needs update. Skipping update check. %s", implementedSharedResource.getEntityId());
                continue;
            }
            // Setup the shared resource update check operation for the implemented shared resources.
            this._operationManager.requestOperation(
                    OperationTaskType.SHARED_RESOURCE_UPDATE_CHECK, implementedSharedResource,
                    new SharedResourceUpdateCheckOperationCreator(implementedSharedResource, this._operationFactory), false);
        }
    }

    @Override
    public String getThreadDescription() {
        // The collection id labels the thread, while the matching creator logs the collection by
        // name instead.
        return this._collection.getId();
    }
}
