/*
 * Pins a collection's browse page. doWork marks the collection as download-initiated and builds
 * the thumbnail URL of the background image and of each card not hidden from the browse page.
 * Images already in Glide's disk cache are copied straight into the collection root; the rest are
 * queued as DownloadRequests. The inherited file-list download then runs, and its startDownloads
 * hook issues each queued request; on success the BROWSE_PAGE part is recorded and persisted. File
 * names come from the same safe key Glide uses, so cached and downloaded images land under the
 * same name.
 */
package br.com.galvidor.shelf.extra.operation.pinning;

import android.util.SparseArray;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadManager;
import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadTask;
import br.com.galvidor.shelf.extra.glide.DpsDiskLruCacheWrapper;
import br.com.galvidor.shelf.extra.glide.DpsGlideUrl;
import br.com.galvidor.shelf.extra.glide.DpsOriginalKey;
import br.com.galvidor.shelf.extra.glide.DpsSafeKeyGenerator;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.CardMatrix;
import br.com.galvidor.shelf.extra.model.CardTemplate;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.DistilledCardTemplate;
import br.com.galvidor.shelf.extra.model.FilteredCollection;
import br.com.galvidor.shelf.extra.model.Layout;
import br.com.galvidor.shelf.extra.model.Purgeable;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.joins.LayoutCardTemplate;
import br.com.galvidor.shelf.extra.operation.FileListDownloadOperation;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.operation.purge.PurgeManager;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import com.bumptech.glide.signature.EmptySignature;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class PinCollectionBrowsePageOperation extends FileListDownloadOperation
{

	@Inject
	DpsSafeKeyGenerator _safeKeyGenerator;
	@Inject
	PurgeManager _purgeManager;

	/**
	 * Filled only by doWork and read by startDownloads, so it must be complete before
	 * super.doWork() runs.
	 */
	private final ArrayList<DownloadRequest> _downloadRequests;

	/**
	 * Static, so directory creation is serialised across all instances, not only within one
	 * operation.
	 */
	private static final Object DIRECTORY_LOCK_FINAL = new Object();

	private final FilteredCollection _collection;
	private final String _collectionId;
	private final DeviceUtils _deviceUtils;

	public PinCollectionBrowsePageOperation(FilteredCollection collection,
											DownloadTaskProgressListener progressListener,
											DpsDownloadManager dpsDownloadManager,
											BackgroundExecutor bgExecutor,
											ThreadUtils threadUtils,
											SettingsService settingsService,
											DeviceUtils deviceUtils)
		throws IOException
	{
		// The temp root and final root both come from the collection; an IOException thrown here
		// aborts construction.
		super(true, collection.getTempRoot(), collection.getRoot(), progressListener,
			dpsDownloadManager, threadUtils, bgExecutor, settingsService);
		_downloadRequests = new ArrayList<DownloadRequest>();

		_collection = collection;
		_collectionId = _collection.getId();

		_deviceUtils = deviceUtils;
	}

	@Override
	protected Purgeable getPurgeable()
	{
		return _collection;
	}

	@Override
	protected void startDownloads() throws Exception
	{
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Initializing download for browse page: %s",
			_collectionId);

		for (DownloadRequest request : _downloadRequests)
		{
			DpsLog.v(DpsLogCategory.PINNING, "PinCollectionBrowsePageOperation: initiate download %s", request.url);

			// Each request carries its own URL, roots and file name from doWork.
			prepareAndStartDownload(request.url, request.tempRoot, request.destRoot, request
			.fileName, null, null, true);
		}
	}

	@Override
	protected boolean shouldDownload(String source)
	{
		// Every source is accepted because cached images were already left out when the requests
		// were built.
		return true;
	}

	@Override
	public void doWork() throws Throwable
	{
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Beginning download for browse page: %s",
			_collectionId);

		// The collection blocks its own purge before any file is written, and DOWNLOAD_INITIATED
		// is persisted so that state is stored before downloads begin.
		_purgeManager.registerPurgeBlocker(_collection, _collection, true);
		_collection.setDownloaded(_key, FilteredCollection.DownloadPart.DOWNLOAD_INITIATED);
		_collection.persist();

		// Collection background image:
		Layout layout = _collection.getLayout();
		if (layout.useBackgroundImage() && _collection.getBackgroundHref() != null)
		{
			String mUrl = _settingsService.createDeliveryUrl(_collection.getId(), _collection
				.getDynamicThumbnailHref().getDefaultHref());
			DpsGlideUrl gUrl = new DpsGlideUrl(_collection, mUrl, null);
			// Wrapping the URL's cache key with EmptySignature builds one key that serves both the
			// cache lookup and the file name.
			DpsOriginalKey mKey = new DpsOriginalKey(gUrl.getCacheKey(), EmptySignature.obtain());
			String fileName = _safeKeyGenerator.getSafeKey(mKey);
			boolean shouldDownload = true;

			// Checking if it is already in Glide's cache, and copies it if it is.
			boolean isGlideCached = getImageFromGlide(mKey, fileName);
			if (isGlideCached)
			{
				shouldDownload = false;
			}

			if (shouldDownload)
			{
				DownloadRequest req = new DownloadRequest();
				req.url = mUrl;
				req.tempRoot = _collection.getTempRoot();
				req.destRoot = _collection.getRoot();
				req.fileName = fileName;
				_downloadRequests.add(req);
			}
		}

		// Collection elements
		SparseArray<DistilledCardTemplate> distilledTemplates = new SparseArray<DistilledCardTemplate>();
		// Template index maps to a distilled template, or null where none fits the current screen;
		// get also returns null for an index never stored, and both cases use the default href.
		CardMatrix cardMatrix = _collection.getMatrix();
		for (LayoutCardTemplate lct : _collection.getLayout().getCardTemplates())
		{
			CardTemplate t = lct.getCardTemplate();
			if (t.hasDistilled(cardMatrix, _deviceUtils.getUsableScreenDimensions()))
			{
				distilledTemplates.put(t.getIndex(), t.getDistilled(cardMatrix, _deviceUtils
					.getUsableScreenDimensions()));
			}
			else
			{
				distilledTemplates.put(t.getIndex(), null);
			}
		}

		List<ISignalingPagedChunk> chunksWithPendingDownloads = _collection.getChunks().getChunks();
		for (ISignalingPagedChunk chunk : chunksWithPendingDownloads)
		{
			List<CollectionElement> elements = chunk.getElementsClone();

			for (CollectionElement ce : elements)
			{
				checkForInterruption();

				ContentElement element = ce.getContentElement();
				// Don't download images if hideFromBrowsePage was set.
				if (element instanceof Article)
				{
					// Only articles can be hidden, so other element types always get a thumbnail.
					if (((Article) element).hideFromBrowsePage())
					{
						continue;
					}
				}

				String mUrl;
				boolean shouldDownload = true;
				DistilledCardTemplate distil = distilledTemplates.get(ce.getCardTemplate().getIndex
					());
				if (distil != null)
				{
					// The sized href uses the distilled image's width and height, scaled by the
					// device's image size percent.
					mUrl =
						_settingsService.createDeliveryUrl(element.getId(),
							element.getDynamicThumbnailHref().getHrefForSize(distil.image.width,
								distil.image.height, _deviceUtils.getImageSizePercent()));
				}
				else
				{
					mUrl = _settingsService.createDeliveryUrl(element.getId(), element
						.getDynamicThumbnailHref().getDefaultHref());
				}

				// Let's create a Glide representation of this to reference it in cache.
				DpsGlideUrl gUrl = new DpsGlideUrl(element, mUrl, null);
				DpsOriginalKey mKey = new DpsOriginalKey(gUrl.getCacheKey(), EmptySignature
					.obtain());
				String fileName = _safeKeyGenerator.getSafeKey(mKey);

				// Checking if it is already in Glide's cache, and copies it if it is.
				boolean isGlideCached = getImageFromGlide(mKey, fileName);
				if (isGlideCached)
				{
					shouldDownload = false;
				}

				if (shouldDownload)
				{
					DownloadRequest req = new DownloadRequest();
					req.url = mUrl;
					req.tempRoot = _collection.getTempRoot();
					req.destRoot = _collection.getRoot();
					req.fileName = fileName;
					_downloadRequests.add(req);
				}
			}

		}

		// Runs last so the inherited download flow sees the complete request list.
		super.doWork();
	}

	@Override
	public boolean cancel()
	{
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Cancelling download for browse page: %s",
			_collectionId);

		return super.cancel();
	}

	@Override
	public boolean pause()
	{
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Pausing download for browse page: %s",
			_collectionId);

		return super.pause();
	}

	@Override
	public boolean resume()
	{
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Resuming download for browse page: %s",
			_collectionId);

		return super.resume();
	}

	@Override
	protected void onOperationSuccess()
	{
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Successful download for browse page: %s",
			_collectionId);
		// The part is set with the inherited _key; a persist failure is only logged, so the
		// success callback still returns normally.
		_collection.setDownloaded(_key, FilteredCollection.DownloadPart.BROWSE_PAGE);
		try
		{
			_collection.persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.PINNING, e, "Failed to persist Collection changes");
		}
	}

	@Override
	protected void onOperationFailure()
	{
		DpsLog.w(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Failed download for browse page: %s",
			_collectionId);
	}

	@Override
	protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDl)
	{
		return null;
	}

	@Override
	public String getThreadDescription()
	{
		return _collectionId;
	}

	private class DownloadRequest
	{
		public String url;
		public File tempRoot;
		public File destRoot;
		public String fileName;
	}

	/**
	 * Returns true only when the cache wrapper exists, holds a file for the key and the copy
	 * completes. Any exception gives false, so the caller queues a download for that image
	 * instead.
	 */
	private boolean getImageFromGlide(DpsOriginalKey key, String fileName)
	{
		boolean wasSuccessful = false;

		try
		{
			File cached = null;
			if (DpsDiskLruCacheWrapper.get() != null)
			{
				cached = DpsDiskLruCacheWrapper.get().get(key);
			}

			if (cached != null)
			{
				File dest = new File(_collection.getRoot(), fileName);
				// Parent directories are created under the shared lock so that concurrent pin
				// operations do not race creating them.
				synchronized (DIRECTORY_LOCK_FINAL)
				{
					dest.getParentFile().mkdirs();
				}
				// Guava's Files.copy writes the cached file to the destination, replacing any
				// existing content.
				Files.copy(cached, dest);
				wasSuccessful = true;
				DpsLog.v(DpsLogCategory.PINNING, "PinCollectionBrowsePageOperation: retrieved from Glide %s", key);

			}
		}
		catch (Exception e)
		{
		}

		return wasSuccessful;
	}

}
