/*
 * Runs two download-and-parse jobs for one piece of dynamic content: one for the content itself
 * and one for the shared resources its manifest JSON lists. Each item checks through
 * needsToPerformOperation whether it must run, and submitOperation builds the operation through
 * OperationFactory and starts it. The shared-resource item registers purge blockers on those
 * resources, and its work-done handler moves the blockers to newer versions. triggerCompletion
 * releases all blockers held in _sharedResources, and every access to that map locks on the map
 * itself.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.joins.DynamicContentSharedResource;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.model.vo.ManifestJsonDescriptor;
import br.com.galvidor.shelf.extra.operation.FileListDownloadOperation;
import br.com.galvidor.shelf.extra.operation.FileListDownloadProgress;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationBucket;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationList;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.operation.exceptions.OperationException;
import br.com.galvidor.shelf.extra.operation.purge.PurgeManager;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class DynamicContentDownloadAndParseOperationBucket extends OperationBucket
{
    @Inject OperationFactory _operationFactory;
    @Inject PurgeManager _purgeManager;
    @Inject SharedResourceUtils _sharedResourceUtils;

    /**
     * Keyed by entity id, so at most one version of each shared resource is held. Its values are
     * the purge blockers that triggerCompletion releases.
     */
    private final Map<String, SharedResource> _sharedResources = new HashMap<String, SharedResource>();
    /**
     * Holds resources whose latest version is not installed. It is only tested for emptiness, to
     * decide whether the shared-resource item runs.
     */
    private final List<SharedResource> _resourcesToDownload = new ArrayList<SharedResource>();
    private final CollectionElement _collectionElement;
    private final DynamicContent _dynamicContent;
    private final boolean _isPrefetch;

    public DynamicContentDownloadAndParseOperationBucket(CollectionElement collectionElement, DynamicContent dynamicContent, boolean isPrefetch)
    {
        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        _isPrefetch = isPrefetch;
    }

    @Override
    protected OperationBucketItem[] getItems()
    {
        OperationBucketItem downloadAndParse = new OperationBucketItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                boolean needsOperation = !_dynamicContent.isInstalled() || !_dynamicContent.isParsed();
                return needsOperation;
            }

            @Override
            public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception
            {
                Operation op = _operationFactory.createDynamicContentDownloadAndParseOperationList(_dynamicContent, _collectionElement, listener, _isPrefetch);
                op.start();
                return op;
            }
        };

        OperationBucketItem sharedResourceDownloadAndParse = new OperationBucketItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // The checks run in order: a manifest JSON that needs an update forces the run,
                // otherwise prefetch skips it, otherwise it runs only if some listed resource's
                // latest version is not installed. For example, a prefetch with a current manifest
                // returns false and registers no blocker.
                boolean needsOperation = true;

                if(_sharedResourceUtils.shouldUpdateManifestJson(_dynamicContent))
                {
                    // Always
                }
                else if(_isPrefetch)
                {
                    needsOperation = false;
                }
                else
                {
                    synchronized(_sharedResources)
                    {
                        for(DynamicContentSharedResource dcsr : _dynamicContent.getManifestJson().sharedResourcesMap.values())
                        {
                            UnversionedReference<SharedResource> usr = dcsr.getSharedResource();
                            SharedResource sr = usr.getLatest();

                            // Register right away, so these resources cannot be purged before the download is complete.
                            _purgeManager.registerPurgeBlocker(sr, DynamicContentDownloadAndParseOperationBucket.this, false);

                            if(!sr.isInstalled())
                            {
                                // sr refers to a potentially still not installed version of the resource.
                                // But it doesn't matter, as it will be enough to determine if the needed download is installed or not.
                                _resourcesToDownload.add(sr);
                            }

                            // Every listed resource is recorded, installed or not, so
                            // triggerCompletion later unregisters each blocker registered just
                            // above.
                            _sharedResources.put(sr.getEntityId(), sr);
                        }
                    }

                    // When every listed resource is already installed, nothing is added and the
                    // item is skipped. The blockers registered above still stay until completion.
                    if(_resourcesToDownload.isEmpty())
                    {
                        needsOperation = false;
                    }
                }

                return needsOperation;
            }

            private final Signal.Handler<Operation<OperationProgress>> _workDoneHandler = new Signal.Handler<Operation<OperationProgress>>()
            {
                @Override
                public void onDispatch(Operation<OperationProgress> operation)
                {
                    // A null manifest JSON skips the reference update, but the blocker swap below
                    // still runs.
                    ManifestJsonDescriptor manifestJson = _dynamicContent.getManifestJson();
                    if(manifestJson != null)
                    {
                        // Move each shared resource reference to its latest version once that version is installed.
                        for(DynamicContentSharedResource dcsr : _dynamicContent.getManifestJson().sharedResourcesMap.values())
                        {
                            SharedResource sl = dcsr.getSharedResource().getLatest();
                            if(sl != null && sl.isInstalled())
                            {
                                // update(false) is only reached when the latest version exists and
                                // is installed, so references move only onto installed versions.
                                dcsr.getSharedResource().update(false);
                            }
                        }
                    }

                    // The cast requires the operation reporting work done to be a
                    // SharedResourcesDownloadOperationList. This handler is only attached to the
                    // list built in submitOperation.
                    SharedResourcesDownloadOperationList op = (SharedResourcesDownloadOperationList) operation;
                    List<SharedResource> sharedResources = op.getSharedResources();
                    synchronized(_sharedResources)
                    {
                        for(SharedResource ls : sharedResources)
                        {
                            // put returns the version registered earlier under the same entity id.
                            // The new version is blocked before the old one is released, so the
                            // resource always has a blocker between these two calls.
                            SharedResource previousRegistered = _sharedResources.put(ls.getEntityId(), ls);
                            _purgeManager.registerPurgeBlocker(ls, DynamicContentDownloadAndParseOperationBucket.this, false);
                            // The identity check keeps the handler from unregistering the blocker
                            // it has just registered when the same object is returned again.
                            if(previousRegistered != null && previousRegistered != ls)
                            {
                                _purgeManager.unregisterPurgeBlocker(previousRegistered, DynamicContentDownloadAndParseOperationBucket.this, false, false);
                            }
                        }
                    }
                }
            };

            @Override
            public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception
            {
                OperationList op = _operationFactory.createDynamicContentSharedResourcesDownloadOperationList(_dynamicContent, _collectionElement, listener, _isPrefetch);
                // The handler is attached before start, so it is in place when the list reports
                // its work done.
                op.getWorkDoneSignal().add(_workDoneHandler);
                op.start();
                return op;
            }
        };

        // The items are returned in this order: the content's own download and parse first, then
        // its shared resources.
        OperationBucketItem[] items = new OperationBucketItem[] {
            downloadAndParse,
            sharedResourceDownloadAndParse
        };

        return items;
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress()
    {
        return null;
    }

    @Override
    protected void onOperationSuccess()
    {
        // no-op
    }

    @Override
    protected void onOperationFailure()
    {
        // no-op
    }

    public Map<String, SharedResource> getSharedResources()
    {
        // This returns the bucket's own map, not a copy, so later puts by the work-done handler
        // show through it. The lock only covers reading the field.
        synchronized(_sharedResources)
        {
            return _sharedResources;
        }
    }

    @Override
    protected void triggerCompletion() throws OperationException
    {
        try
        {
            super.triggerCompletion();
        }
        finally
        {
            // Release the purge blockers once the bucket completes, whether it succeeded or not.
            synchronized(_sharedResources)
            {
                // This covers both the blockers registered in needsToPerformOperation and those
                // swapped in by the work-done handler, since both record their resource in this
                // map.
                for(SharedResource sr : _sharedResources.values())
                {
                    _purgeManager.unregisterPurgeBlocker(sr, this, false, false);
                }
            }
        }
    }

    @Override
    public String getThreadDescription()
    {
        return _dynamicContent.getId();
    }
}
