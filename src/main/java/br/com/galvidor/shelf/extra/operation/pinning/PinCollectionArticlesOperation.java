/*
 * Pins every article of a collection. doWork walks each chunk, blocks each article from purging
 * and requests its download through a CollectionDownloadManager, then waits on a latch until every
 * requested download is done. A shared removed-signal handler counts each finished download down
 * and publishes progress on completions. It also marks this operation FAILED when a download
 * fails, purging all downloads once if the error is a recoverable DistributionException. Pause,
 * resume and cancel are passed on to the download manager.
 */
package br.com.galvidor.shelf.extra.operation.pinning;

import br.com.galvidor.shelf.extra.collectionview.controller.CollectionScrollPositionManager;
import br.com.galvidor.shelf.extra.collectionview.pinning.PinUtils;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.FilteredCollection;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.operation.OperationState;
import br.com.galvidor.shelf.extra.operation.download.CollectionDownloadManager;
import br.com.galvidor.shelf.extra.operation.exceptions.DistributionException;
import br.com.galvidor.shelf.extra.operation.purge.PurgeManager;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;
import br.com.galvidor.shelf.extra.utils.ExceptionUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class PinCollectionArticlesOperation extends Operation<OperationProgress>
{
	/**
	 * Maps each outstanding download to its article; a concurrent map lets the handler remove
	 * entries while doWork is still iterating the keys.
	 */
	private final Map<Operation, Article> _pendingDownloadOperations;
	/**
	 * volatile so a handler running on another thread sees the latch that doWork assigns.
	 */
	private volatile CountDownLatch _latch;
	private PinOperationProgress _pinProgress;
	/**
	 * Ensures purgeAndDestroy runs at most once, and serves as the lock for all failure handling
	 * in the handler.
	 */
	private AtomicBoolean _aborted;

	private final CollectionDownloadManager _downloadManager;

	@Inject
	PurgeManager _purgeManager;
	@Inject
	ExceptionUtils _exceptionUtils;
	@Inject
	PinUtils _pinUtils;

	private final FilteredCollection _collection;
	private final String _collectionId;

	public PinCollectionArticlesOperation(CollectionElement attachedCollElement,
										  FilteredCollection filteredCollection,
										  SignalFactory signalFactory)
	{
		super(false);
		_isCancelable = true;
		_isPausable = true;
		_pendingDownloadOperations = new ConcurrentHashMap<Operation, Article>();
		_latch = null;
		_pinProgress = null;
		_aborted = new AtomicBoolean(false);

		_collection = filteredCollection;
		_collectionId = _collection.getId();
		CollectionScrollPositionManager posManager =
			new CollectionScrollPositionManager(attachedCollElement,
												filteredCollection,
												CollectionScrollPositionManager.ScrollPositionManagerMode.
													PINNING,
												signalFactory,
												false);

		_downloadManager = new CollectionDownloadManager(attachedCollElement, false, posManager,
														signalFactory);

	}

	@Override
	protected void doWork() throws Throwable
	{
		List<ISignalingPagedChunk> chunksWithPendingDownloads = _collection.getChunks().getChunks();
		// The chunks stay registered as a download blocker until every request has been made and
		// its handler attached.
		_downloadManager.addDownloadBlocker(chunksWithPendingDownloads, false);

		for (ISignalingPagedChunk chunk : chunksWithPendingDownloads)
		{
			List<CollectionElement> elements = chunk.getElementsClone();

			// Starts at -1 so the first viewable element gets index 0; a non-viewable element
			// reuses the last viewable index. For example, viewable, hidden, viewable gives 0, 0,
			// 1.
			int viewableIndex = -1;

			for (CollectionElement collectionElement : elements)
			{
				checkForInterruption();

				if (collectionElement.isViewable())
				{
					viewableIndex += 1;
				}

				ContentElement contentElement = collectionElement.getContentElement();
				if (contentElement instanceof Article)
				{
					Article article = (Article) contentElement;

					_purgeManager.registerPurgeBlocker(article, _collection, true);

					Operation downloadOp = _downloadManager.requestArticleDownload(_collection,
						collectionElement, article, viewableIndex, true);
					_pendingDownloadOperations.put(downloadOp, article);
				}
			}
		}
		checkForInterruption();

		// Built only after all requests exist, so its count equals the number of downloads, and
		// before any handler is attached, so countDown never meets null. With no articles the
		// count is 0 and await returns at once.
		_latch = new CountDownLatch(_pendingDownloadOperations.size());

		_pinProgress = new PinOperationProgress(_pendingDownloadOperations.size());
		updateProgress(_pinProgress);

		for (Operation currOp : _pendingDownloadOperations.keySet())
		{
			currOp.getRemovedSignal().add(_downloadOperationRemovedHandler);
			// Calling the handler directly covers a download that is already done by the time the
			// handler is attached.
			_downloadOperationRemovedHandler.onDispatch(currOp);
		}

		_downloadManager.removeDownloadBlocker(chunksWithPendingDownloads);

		// Returns once every pending download has been counted down as done.
		_latch.await();
	}

	@Override
	public boolean cancel()
	{
		if (super.cancel())
		{
			// The download manager is purged only when the superclass accepted the cancel.
			_downloadManager.purgeAndDestroy();
			return true;
		}

		return false;
	}

	@Override
	public boolean pause()
	{
		if (super.pause())
		{
			// While paused, this operation is itself a blocker; resume removes the same blocker.
			_downloadManager.addDownloadBlocker(this, false);
			return true;
		}

		return false;
	}

	@Override
	public boolean resume()
	{
		if (super.resume())
		{
			_downloadManager.removeDownloadBlocker(this);
			return true;
		}

		return false;
	}

	private final Signal.Handler<Operation<OperationProgress>> _downloadOperationRemovedHandler = new
		Signal.Handler<Operation<OperationProgress>>()
	{
		@Override
		public void onDispatch(Operation<OperationProgress> operation)
		{
			OperationState operationState = operation.getState();

			switch (operationState)
			{
				// There is no break here: after the failure is handled, control falls through to
				// the logging case.
				case FAILED:
				{
					Throwable t = operation.getThrowable();

					if (t instanceof IOException)
					{
						t = _exceptionUtils.convertIOException((IOException) t);
					}

					// The lock makes the check and set of FAILED atomic, so concurrent failures
					// keep the first throwable.
					synchronized (_aborted)
					{
						if (t instanceof DistributionException
							&& _pinUtils.isRecoverableException((DistributionException) t))
						{
							// getAndSet means only the first recoverable failure purges, even if
							// several downloads fail that way.
							if (!_aborted.getAndSet(true))
							{
								_downloadManager.purgeAndDestroy();
							}
						}

						if (getState() != OperationState.FAILED)
						{
							setState(OperationState.FAILED, t);
						}
					}
				}
				case COMPLETED:
				case CANCELLED:
				case ACTIVE:
				case PAUSED:
				{
					Article article = _pendingDownloadOperations.get(operation);
					if (article != null)
					{
						DpsLog.v(DpsLogCategory.PINNING,
							"Status of pin Operation changed to %s for Article %s", operationState,
							article.getId());
					}
				}
				default:
					break;
			}

			// Testing remove() for non-null makes each operation count down once, even when it is
			// reported both directly and through the signal.
			if (operation.isDone() && _pendingDownloadOperations.remove(operation) != null)
			{
				_latch.countDown();

				if (operation.getState() == OperationState.COMPLETED)
				{
					// Max minus the latch count gives every finished download, not just successful
					// ones. For example, with max 5, one cancelled and one completed leave a count
					// of 3, so progress is 2; it is published only when a download completes.
					_pinProgress.setCurrentProgress(_pinProgress.getMaxProgress() - _latch
						.getCount());
					updateProgress(_pinProgress);
				}
			}
		}
	};

	@Override
	public String getThreadDescription()
	{
		return _collectionId;
	}

}
