/*
 * Presents a collection's shared resources to the OperationBucket base as items, one per
 * reference, each deciding whether it needs running and how to submit its update check. The set is
 * read once per getItems call, so the returned array covers only the references present at that
 * moment. Items apply the same skip rule as CollectionSharedResourceUpdateCheckOperation, but
 * request their check with the last flag set to true and resume the operation they get back.
 */
package br.com.galvidor.shelf.extra.operation.update;

import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.operation.FileListDownloadOperation;
import br.com.galvidor.shelf.extra.operation.FileListDownloadProgress;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationBucket;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationTaskType;
import br.com.galvidor.shelf.extra.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Operation Bucket that will run all the needed shared resource update check operations in a collection.
 *
 */
public class CollectionSharedResourceUpdateCheckOperationBucket extends OperationBucket {

    private final Collection _collection;

    private final OperationFactory _operationFactory;

    private final SharedResourceUtils _sharedResourceUtils;

    public CollectionSharedResourceUpdateCheckOperationBucket(Collection collection, OperationFactory _operationFactory, SharedResourceUtils _sharedResourceUtils) {
        this._collection = collection;
        this._operationFactory = _operationFactory;
        this._sharedResourceUtils = _sharedResourceUtils;
    }

    @Override
    protected OperationBucketItem[] getItems() {
        Set<UnversionedReference<SharedResource>> sharedResources = this._sharedResourceUtils.getSharedResourcesInCollection(this._collection);
        List<OperationBucketItem> bucketItems = new ArrayList<OperationBucketItem>();
        // The loop variable is final so each anonymous item captures its own reference from the
        // set.
        for(final UnversionedReference<SharedResource> reference : sharedResources){
            bucketItems.add(new OperationBucketItem() {
                @Override
                public boolean needsToPerformOperation() {
                    // True only when the reference does not report that an auto update should be
                    // tried.
                    return !reference.shouldTryAutoUpdate();
                }

                @Override
                public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener _progressListener) throws Exception {
                    Operation op = _operationManager.requestOperation(
                            OperationTaskType.SHARED_RESOURCE_UPDATE_CHECK, reference, new SharedResourceUpdateCheckOperationCreator(reference, _operationFactory), true);
                    // The manager may return null, in which case nothing is resumed and null is
                    // handed back to the bucket.
                    if(op != null){
                        op.resume();
                    }
                    return op;
                }
            });
        }

        // The array is sized from the list, so an empty set gives an empty array.
        return bucketItems.toArray(new OperationBucketItem[bucketItems.size()]);
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress() {
        // No starting progress is supplied to the base class.
        return null;
    }

    @Override
    protected void onOperationSuccess() {

    }

    @Override
    protected void onOperationFailure() {

    }
}
