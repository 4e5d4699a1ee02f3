/*
 * Prepares a dynamic content's shared resources as a four-step OperationList: download
 * manifest.json, parse it, download the missing shared resources, and set the shared resources on
 * the content. The OperationList base asks each item whether it needs to run and submits the ones
 * that do. The resource-download step reads the manifest that the earlier steps produce.
 * Sideloaded content skips every step, and prefetch skips both the resource download and the final
 * set step. The download step registers a purge blocker on each chosen resource and records it in
 * _sharedResources. triggerCompletion later unregisters those blockers under the same lock.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.joins.DynamicContentSharedResource;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.operation.FileListDownloadOperation;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationList;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.operation.exceptions.OperationException;
import br.com.galvidor.shelf.extra.operation.purge.PurgeManager;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class SharedResourcesDownloadOperationList extends OperationList
{
	@Inject
	OperationFactory		_operationFactory;

	@Inject
	PurgeManager			_purgeManager;

	@Inject
	SharedResourceUtils		_sharedResourceUtils;

	@Inject
	NetworkUtils			_networkUtils;


	private final CollectionElement									_collectionElement;
	private final DynamicContent                                    _dynamicContent;
	private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
	/**
	 * When true, only the manifest download and parse steps can run.
	 */
	private final boolean                                           _isPrefetch;

	// All the shared resources this list of operations references
	private final List<SharedResource> 								_sharedResources = new ArrayList<SharedResource>();

	// The versions of shared resources that need to be downloaded
	private final List<SharedResource> 								_sharedResourcesToDownload = new ArrayList<SharedResource>();


	public SharedResourcesDownloadOperationList(DynamicContent dynamicContent, CollectionElement collectionElement,
												FileListDownloadOperation.DownloadTaskProgressListener progressListener, boolean isPrefetch)
	{
		_collectionElement = collectionElement;
		_dynamicContent = dynamicContent;
		_progressListener = progressListener;
		_isPrefetch = isPrefetch;
	}


	@Override
	protected OperationListItem[] getItems()
	{
		// Download manifest.json if needed
		OperationListItem manifestJsonDownload = new OperationListItem()
		{
			public boolean needsToPerformOperation()
			{
				// The manifest download is skipped for sideloaded content or once the
				// SHARED_RESOURCE_OBJECTS part counts as downloaded.
				return !_dynamicContent.isSideloaded() && !_dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
			}

			public Operation<OperationProgress> submitOperation() throws Exception
			{
				Operation op = _operationFactory.createManifestJsonDownloadOperation(_dynamicContent, _collectionElement.getCollection());
				op.start();
				return op;
			}
		};

		// Parse manifest.json
		OperationListItem manifestJsonParse = new OperationListItem()
		{
			public boolean needsToPerformOperation()
			{
				// The manifest is parsed again when there is none, or when its map size differs
				// from the content's resource count (for example 3 entries against 2). When the
				// counts match, SharedResourceUtils decides.
				return !_dynamicContent.isSideloaded() && (
						_dynamicContent.getManifestJson() == null
								|| _dynamicContent.getManifestJson().sharedResourcesMap.size() != _dynamicContent.getSharedResources().size() ?
								true :
								_sharedResourceUtils.shouldTrySharedResourceUpdate(_dynamicContent));
			}

			public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException
			{
				// The content supplies the parse operation, which may already exist, and it is
				// resumed rather than started.
				Operation op = _dynamicContent.getOrCreateManifestJsonParseOperation();
				op.resume();
				return op;
			}
		};

		// Download the latest shared resources
		OperationListItem sharedResourceDownloads = new OperationListItem()
		{
			public boolean needsToPerformOperation()
			{
				// On these early returns no purge blockers are registered and _sharedResources
				// stays empty.
				if (_dynamicContent.isSideloaded() || _isPrefetch)
				{
					return false;
				}

				// The network state is read once, so every resource in this pass is judged against
				// the same online value.
				boolean isOnline = _networkUtils.isOnline();

				// The lock guards both lists against getSharedResources and triggerCompletion on
				// other threads.
				synchronized (_sharedResources)
				{
					// This relies on an earlier step having stored a manifest on the content.
					for (DynamicContentSharedResource contentSharedResource: _dynamicContent.getManifestJson().sharedResourcesMap.values())
					{
						// Get the latest version of each shared resource to download
						UnversionedReference<SharedResource> reference = contentSharedResource.getSharedResource();
						SharedResource current = reference.getCurrent();
						SharedResource resourceToDownload = reference.getLatest();

						// When offline, fall back to the installed current version if the latest one isn't installed
						if (!isOnline && !resourceToDownload.isInstalled() && current.isInstalled())
						{
							// For example, when offline with latest v2 not installed and current
							// v1 installed, v1 is chosen and nothing is queued for download.
							resourceToDownload = current;

						}

						// Need to make sure none of the shared resources referenced get purged during download
						_purgeManager.registerPurgeBlocker(resourceToDownload, SharedResourcesDownloadOperationList.this, false);

						// Only uninstalled resources are queued for download, but every chosen
						// resource is blocked and recorded below.
						if (!resourceToDownload.isInstalled())
						{
							_sharedResourcesToDownload.add(resourceToDownload);
						}

						// The recorded resources are the ones whose blockers triggerCompletion
						// releases.
						_sharedResources.add(resourceToDownload);
					}

					// The step runs only if at least one chosen resource is missing.
					return !_sharedResourcesToDownload.isEmpty();
				}
			}

			public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException
			{
				// The bucket receives the same list instance that needsToPerformOperation filled.
				Operation op = _operationFactory.createSharedResourcesDownloadOperationBucket(_collectionElement.getCollection(), _dynamicContent, _sharedResourcesToDownload, _progressListener);
				op.start();
				return op;
			}
		};

		// Set the shared resources on the dynamic content
		OperationListItem setSharedResources = new OperationListItem()
		{
			public boolean needsToPerformOperation()
			{
				// Mirrors the manifest download condition but also skips prefetch, so a prefetch
				// never marks the shared resource objects on the content.
				return !_dynamicContent.isSideloaded() && !_isPrefetch && !_dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);
			}

			public Operation<OperationProgress> submitOperation() throws Exception
			{
				Operation op = _operationFactory.createSetSharedResourcesOperation(_dynamicContent);
				op.start();
				return op;
			}
		};

		// The array order sets the step order: download, parse, fetch resources, then set them.
		return new OperationListItem[]{
				manifestJsonDownload,
				manifestJsonParse,
				sharedResourceDownloads,
				setSharedResources
		};
	}


	public List<SharedResource> getSharedResources()
	{
		synchronized (_sharedResources)
		{
			// The list itself is returned, not a copy; the lock only covers handing out the
			// reference.
			return _sharedResources;
		}
	}


	@Override
	protected void triggerCompletion() throws OperationException
	{
		try
		{
			// Base completion runs first, so the blockers stay in place until it has finished or
			// thrown.
			super.triggerCompletion();
		}
		finally
		{
			// Release the purge blockers even if completion throws
			synchronized (_sharedResources)
			{
				// Each resource registered in the download step gets a matching unregister call
				// with this list as the owner.
				for (SharedResource sharedResource : _sharedResources)
				{
					_purgeManager.unregisterPurgeBlocker(sharedResource, SharedResourcesDownloadOperationList.this, false, false);
				}
			}
		}
	}


	@Override
	public String getThreadDescription()
	{
		// Log and thread labels use the dynamic content id.
		return _dynamicContent.getId();
	}
}
