/*
 * Pins a filtered collection by splitting the download into three bucket items: the browse page,
 * the dynamic banners and the articles. Each item builds its operation through the injected
 * factory and starts it at once. Only the articles operation feeds progress back into the bucket,
 * through a shared handler that calls updateProgress. The success and failure hooks do nothing,
 * and no initial progress is supplied.
 */
package br.com.galvidor.shelf.extra.operation.collection;

import br.com.galvidor.shelf.extra.model.FilteredCollection;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.operation.FileListDownloadOperation;
import br.com.galvidor.shelf.extra.operation.FileListDownloadProgress;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationBucket;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.signal.Signal;

import javax.inject.Inject;

public class CollectionElementsDownloadOperationBucket extends OperationBucket
{
    private final CollectionElement _collectionElement;
    private final FilteredCollection _collection;
    

	@Inject
	OperationFactory _operationFactory;

	public CollectionElementsDownloadOperationBucket(CollectionElement collectionElement, FilteredCollection collection)
	{
		super();
		_collectionElement = collectionElement;
		_collection = collection;
	}

	@Override
	protected OperationBucketItem[] getItems()
	{
		// This item is skipped when the collection already records its browse page part as
		// downloaded, so a repeat pin does not fetch it again.
		OperationBucketItem downloadBrowsePage = new OperationBucketItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				return (!_collection.isDownloaded(FilteredCollection.DownloadPart.BROWSE_PAGE));
			}

			@Override
			public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener)
					throws Exception
			{
				Operation op = _operationFactory.createPinCollectionBrowsePageOperation(_collection, null);
				op.start();
				return op;
			}
		};

		// Always reports work to do, so the banner operation list is created and started on every
		// pass.
		OperationBucketItem downloadDynamicBanners = new OperationBucketItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				return true;
			}

			@Override
			public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener)
					throws Exception
			{
				Operation op = _operationFactory.createPinCollectionDynamicBannersOperationList(_collection);
				op.start();
				return op;
			}
		};

		OperationBucketItem downloadArticles = new OperationBucketItem()
		{
			@Override
			public boolean needsToPerformOperation()
			{
				return true;
			}

			@Override
			public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener)
					throws Exception
			{
				Operation op = _operationFactory.createPinCollectionArticlesOperation(_collectionElement, _collection);
				// The handler is attached before start, so no progress signal from this operation
				// is missed once it runs.
				op.getProgressSignal().add(_progressHandler);
				op.start();
				return op;
			}
		};

		OperationBucketItem[] items = { downloadBrowsePage, downloadDynamicBanners,  downloadArticles };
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
		// do nothing
	}

	@Override
	protected void onOperationFailure()
	{
		// do nothing
	}

	private final Signal.Handler<Operation> _progressHandler = new Signal.Handler<Operation>() {
		@Override
		public void onDispatch(Operation operation) {
			// Assumes every operation reporting here carries an OperationProgress; any other
			// progress type fails the cast with ClassCastException.
			updateProgress((OperationProgress) operation.getProgress());
		}
	};

	@Override
	public String getThreadDescription() {
		// Uses the collection's id as the thread description, so work for different collections
		// can be told apart.
		return _collection.getId();
	}
}
