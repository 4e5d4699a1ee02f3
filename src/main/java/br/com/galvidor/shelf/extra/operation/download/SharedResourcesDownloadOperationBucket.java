/*
 * Turns a list of shared resources into bucket items, one per resource. Each item starts a
 * download operation list for its resource only while that resource is not installed. The
 * OperationBucket base class consumes these items. _operationFactory is filled by injection after
 * construction, so items must not be submitted before injection. The success and failure hooks are
 * empty, and no initial progress is supplied.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.operation.FileListDownloadOperation;
import br.com.galvidor.shelf.extra.operation.FileListDownloadProgress;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationBucket;
import br.com.galvidor.shelf.extra.operation.OperationFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class SharedResourcesDownloadOperationBucket extends OperationBucket
{
    private final Collection _collection;
    private final DynamicContent _dynamicContent;


    /**
     * The caller's list is stored by reference, so the items are built from whatever the list
     * holds when getItems runs.
     */
    private final List<SharedResource> _sharedResources;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

    /**
     * Package-visible and non-final so the injector can assign it; it is null until injectMembers
     * has run.
     */
    @Inject
    OperationFactory _operationFactory;


    public SharedResourcesDownloadOperationBucket(Collection collection, DynamicContent dynamicContent,
                                                  List<SharedResource> sharedResources, FileListDownloadOperation.DownloadTaskProgressListener progressListener)
    {
        _collection = collection;
        _dynamicContent = dynamicContent;
        _sharedResources = sharedResources;
        _progressListener = progressListener;
    }


    @Override
    protected OperationBucketItem[] getItems()
    {
        List<OperationBucketItem> itemList = new ArrayList<OperationBucketItem>();
        // Each anonymous item captures its own final sharedResource, so three resources give three
        // items in list order.
        for (final SharedResource sharedResource: _sharedResources)
        {
            itemList.add(new OperationBucketItem(){
                public boolean needsToPerformOperation()
                {
                    // Installed resources report no work, so a repeat run only fetches what is
                    // still missing.
                    return !sharedResource.isInstalled();
                }

                public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception
                {
                    // The listener argument is not used here; the _progressListener given to the
                    // constructor is forwarded to the factory.
                    Operation op = _operationFactory.createSharedResourceDownloadOperationList(_collection, _dynamicContent, sharedResource, _progressListener);
                    op.start();
                    return op;
                }
            });
        }

        // The list is copied into an array in the same order; an empty resource list gives a
        // zero-length array.
        OperationBucketItem[] items = new OperationBucketItem[itemList.size()];
        for (int i=0; i<items.length; i++)
        {
            items[i] = itemList.get(i);
        }

        return items;
    }


    @Override
    protected FileListDownloadProgress getInitialDownloadProgress()
    {
        // Null means the bucket supplies no starting progress value.
        return null;
    }


    @Override
    protected void onOperationSuccess()
    {
    }


    @Override
    protected void onOperationFailure()
    {
    }


    @Override
    public String getThreadDescription()
    {
        // Every resource download in this bucket shares the dynamic content's id as its thread
        // label.
        return _dynamicContent.getId();
    }
}
