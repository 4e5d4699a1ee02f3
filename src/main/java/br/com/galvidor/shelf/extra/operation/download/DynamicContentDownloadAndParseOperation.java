package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.articlemodel.Asset;
import br.com.galvidor.shelf.extra.articlemodel.AudioOverlay;
import br.com.galvidor.shelf.extra.articlemodel.ButtonOverlay;
import br.com.galvidor.shelf.extra.articlemodel.HyperlinkOverlay;
import br.com.galvidor.shelf.extra.articlemodel.ImageOverlay;
import br.com.galvidor.shelf.extra.articlemodel.ImagePanOverlay;
import br.com.galvidor.shelf.extra.articlemodel.ImageSequenceOverlay;
import br.com.galvidor.shelf.extra.articlemodel.MultiStateOverlay;
import br.com.galvidor.shelf.extra.articlemodel.Overlay;
import br.com.galvidor.shelf.extra.articlemodel.ScrollableFrameOverlay;
import br.com.galvidor.shelf.extra.articlemodel.VideoOverlay;
import br.com.galvidor.shelf.extra.articlemodel.parser.ArticleReaderException;
import br.com.galvidor.shelf.extra.articlemodel.parser.ArticleXmlReader;
import br.com.galvidor.shelf.extra.articlemodel.parser.FolioXmlReader;
import br.com.galvidor.shelf.extra.collectionview.controller.ArticleViewUtils;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadManager;
import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadTask;
import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadTaskStatus;
import br.com.galvidor.shelf.extra.logging.LoggingService;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.Tile;
import br.com.galvidor.shelf.extra.model.vo.ArticleDescriptor;
import br.com.galvidor.shelf.extra.model.vo.DynamicContentManifestDescriptor;
import br.com.galvidor.shelf.extra.model.vo.Resource;
import br.com.galvidor.shelf.extra.operation.FileListDownloadOperation;
import br.com.galvidor.shelf.extra.operation.OperationState;
import br.com.galvidor.shelf.extra.utils.FileUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * This download operation downloads an entire Dynamic Content and asynchronously 
 * parses its xmls. It extends a generic {@link AbstractDynamicContentDownloadOperation}
 * that deals with the common download functionality.
 *
 * The download is considered successful only when both the download and content 
 * parsing is completed successfully.
 */
public class DynamicContentDownloadAndParseOperation extends AbstractDynamicContentDownloadOperation
{
	/**
	 * Mutable copy of the manifest resources; after parsing it holds only the entries no tile or
	 * overlay references, and those become the manifest's shared resources.
	 */
	private final HashMap<String, Resource> _resources = new HashMap<String, Resource>();

	@Inject BackgroundExecutor _executor;
	@Inject LoggingService _loggingService;

	private DpsDownloadTask _articleXmlDownloadTask = null;
	private DpsDownloadTask _overlaysXmlDownloadTask = null;

	/**
	 * Set once under the object lock and counted down exactly once by the parse runnable; stays
	 * null while no parse has been started, so doWork only waits when a parse was actually
	 * scheduled.
	 */
	private volatile CountDownLatch _articleAndOverlaysXmlParseLatch = null;
	/**
	 * Written on the executor thread and read in doWork only after the latch is released; volatile
	 * so the failure is visible on the waiting thread.
	 */
	private volatile Exception _articleAndOverlaysXmlParseException = null;
	/**
	 * Filled by whichever parser ran and applied to the content in doWork, not on the executor
	 * thread.
	 */
	private volatile ArticleDescriptor _parsedDescriptor = null;

	private final Runnable _articleAndOverlaysXmlParseRunnable = new Runnable()
	{
		public void run()
		{
			try
			{
				parseArticleAndOverlaysXml();
			}
			catch(Exception e)
			{
				_articleAndOverlaysXmlParseException = e;
			}
			finally
			{
				// Counted down in finally so doWork never blocks forever, even when parsing
				// throws.
				_articleAndOverlaysXmlParseLatch.countDown();
			}
		}
	};

	private final FileUtils _fileUtils;
	private final StreamFactory _streamFactory;
	private final ArticleXmlReader _articleXmlReader;
	private final FolioXmlReader _folioXmlReader;

	private final boolean _isJupiterHtmlArticle;
	
	/**
	 * Creates a new {@link DynamicContentDownloadAndParseOperation} object.
	 * 
	 * @param dynamicContent The {@link DynamicContent} object associated with this operation
	 * @param dpsDownloadManager The main shared instance of {@link DpsDownloadManager}
	 * @param threadUtils The instance of {@link ThreadUtils} passed to the base operation
	 */
	public DynamicContentDownloadAndParseOperation(DynamicContent dynamicContent, FileListDownloadOperation.DownloadTaskProgressListener progressListener,
			DpsDownloadManager dpsDownloadManager, ThreadUtils threadUtils, SettingsService settingsService, FileUtils fileUtils, StreamFactory streamFactory,
			ArticleXmlReader articleXmlReader, FolioXmlReader folioXmlReader, ArticleViewUtils articleViewUtils) throws IOException
	{
		// Passes true as the last flag and null for the slot before it; their meaning is defined
		// by the base class.
		super(dynamicContent, progressListener, dpsDownloadManager, threadUtils, null, settingsService, true);

		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		_articleXmlReader = articleXmlReader;
		_folioXmlReader = folioXmlReader;
		
		// Computed once here because startDownloads uses it to decide whether to fetch the article
		// and overlays xml ahead of everything else.
		_isJupiterHtmlArticle = articleViewUtils.isJupiterHtmlArticle(_dynamicContent);
	}

	@Override
	protected void startDownloads() throws IOException
	{
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Initializing full download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);

		// if the dc preassets are already downloaded we're done downloading, we only need to parse the article xml if it hasn't been parsed already
		if (_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS))
		{
			parseArticleAndOverlaysXmlIfNecessary();
		}
		else
		{
			DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();

			Collection<Resource> resources = manifest.resources.values();
			if (resources != null)
			{
				// we may start downloading the ArticleXml and Overlays Xml slightly before the rest of the resources
				// this lets us immediately start processing/parsing the downloaded ArticleXml and Overlays Xml 
				PriorityQueue<Resource> prioritizedResources = new PriorityQueue<Resource>(resources);

				// Both tasks are set under the lock that the parse check takes, so an overlays xml
				// done before the article task exists does not start the parse without it.
				if (!_isJupiterHtmlArticle) synchronized (this)
				{
					Resource overlaysXmlResource = manifest.resources.get(manifest.overlaysHRef);
					if (overlaysXmlResource != null)
					{
						prioritizedResources.remove(overlaysXmlResource);
						// The overlays task is started before the article task; parsing waits for
						// both, so this order only affects which finishes first.
						_overlaysXmlDownloadTask = prepareAndStartDownload(overlaysXmlResource, true);
					}

					Resource articleXmlResource = manifest.resources.get(manifest.indexHRef);
					if (articleXmlResource != null)
					{
						prioritizedResources.remove(articleXmlResource);
						_articleXmlDownloadTask = prepareAndStartDownload(articleXmlResource, true);
					}
				}

				// Called before the rest are queued so that, when neither xml task exists (Jupiter
				// HTML or missing entries), parsing starts immediately; otherwise it is a no-op
				// until onDownloadTaskSuccess fires for both tasks.
				parseArticleAndOverlaysXmlIfNecessary();

				// now queue the rest of the downloads
				for (Resource resource = prioritizedResources.poll(); resource != null; resource = prioritizedResources.poll()) prepareAndStartDownload(resource, true);
			}
		}
	}

	@Override
	public void doWork() throws Throwable
	{
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Beginning download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);

		super.doWork();
		switch(getState())
		{
			// we make sure the full article xml parsing is complete before finishing
			// (this is also where article xml parse exceptions get propagated)
			case ACTIVE:
			case COMPLETED:

				if (_articleAndOverlaysXmlParseLatch != null)
				{
					// Blocks the operation thread until the background parse finishes, so a
					// successful download is not reported before parsing is done.
					_articleAndOverlaysXmlParseLatch.await();

					if (_articleAndOverlaysXmlParseException != null)
					{
						// A parse failure turns an otherwise successful download into a failure.
						setState(OperationState.FAILED, _articleAndOverlaysXmlParseException);
					}
					else if (!_dynamicContent.isParsed())
					{
						if (_parsedDescriptor != null)
						{
							// Passes false as the last argument to updateWith; _key and this are
							// passed through as the content requires.
							_dynamicContent.updateWith(_key, this, _parsedDescriptor, false);
						}
						else if (_dynamicContent instanceof Article)
						{
							((Article)_dynamicContent).setArticleAndOverlaysXmlParsed(_key, this, true);
						}
					}
				}

				break;

			default:
				break;
		}
	}

	@Override
	public boolean cancel()
	{
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Cancelling download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);
		return super.cancel();
	}

	@Override
	public boolean pause()
	{
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Pausing download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);
		return super.pause();
	}

	@Override
	public boolean resume()
	{
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Resuming download and parse Operation for %s: %s", _dynamicContentClass, _dynamicContentId);
		return super.resume();
	}

	@Override
	protected void onOperationSuccess() throws Throwable
	{
		// Both parts are set together and persisted only when at least one is not yet marked,
		// avoiding a redundant write.
		if (!_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS, DynamicContent.DownloadPart.ARTICLE_AND_OVERLAYS_XML))
		{
			_dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS, DynamicContent.DownloadPart.ARTICLE_AND_OVERLAYS_XML);
			_dynamicContent.persist();
		}
		DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Successful download and parse for %s: %s", _dynamicContentClass, _dynamicContentId);
	}

	@Override
	protected void onOperationFailure()
	{
		String errorMessage = "Failed download and parse for " + _dynamicContentClass + ": " + _dynamicContentId;
		DpsLog.w(DpsLogCategory.CONTENT_DOWNLOAD, errorMessage);
		_loggingService.createLogBuilder()
			.setEntityId(this._dynamicContentId)
			.setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
			.setMessage(errorMessage)
			.send();
	}

	@Override
	public String getThreadDescription()
	{
		return _dynamicContentId;
	}

	private void parseArticleAndOverlaysXmlIfNecessary()
	{
		// note that we need to be in the synch block before checking _articleAndOverlaysXmlParseLatch. it can be null and then set on any thread
		if (!_dynamicContent.isParsed())
		{
			// The null check on the latch and its creation must be atomic; download-success
			// callbacks and startDownloads can both reach here, and without the lock two parses
			// could be scheduled.
			synchronized(this)
			{
				// if we don't have a parse latch yet (indicating that we haven't started the parsing yet)
				// and we don't have an Article Xml download task or we have one that has succeeded
				// and we don't have an Overlays Xml download task or we have one that has succeeded
				// ... time to start parsing
				if (_articleAndOverlaysXmlParseLatch == null && (_articleXmlDownloadTask == null || _articleXmlDownloadTask.getStatus() == DpsDownloadTaskStatus.SUCCEEDED) &&
						(_overlaysXmlDownloadTask == null || _overlaysXmlDownloadTask.getStatus() == DpsDownloadTaskStatus.SUCCEEDED))
				{
					_articleAndOverlaysXmlParseLatch = new CountDownLatch(1);
					_executor.execute(_articleAndOverlaysXmlParseRunnable);
				}
			}
		}
	}

	// called from executor thread
	private void parseArticleAndOverlaysXml() throws Exception
	{
		DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();

		// Checked again on the executor thread because the content may have been marked parsed
		// after scheduling.
		if (!_dynamicContent.isParsed())
		{
			if (_dynamicContent instanceof Article && ((Article)_dynamicContent).isLegacyFolioFormat())
			{
				parseLegacyFolioFormat();
			}
			// we don't parse the xml for article with htmlIndexType
			else if (manifest == null || !manifest.isHtmlIndexType())
			{
				try
				{
					parseJupiterArticleFormat();
				}
				catch (Exception e)
				{
					_loggingService
						.createLogBuilder()
						.setEntityId(_dynamicContentId)
						.setClientEvent(LoggingService.ClientEvent.ArticleParseError)
						.setClientEventErrorType(LoggingService.ClientEventErrorType.xmlParse)
						.setMessage("Error parsing Article or Overlay xml file")
						.send();
					// Rethrown after logging so the runnable records it and doWork fails the
					// operation.
					throw e;
				}
			}
		}
	}

	@Override
	protected void onDownloadTaskSuccess(DpsDownloadTask task)
	{
		// Compared by identity; only the two xml tasks trigger a parse check, so other resource
		// completions are ignored.
		if (task == _articleXmlDownloadTask || task == _overlaysXmlDownloadTask)
		{
			parseArticleAndOverlaysXmlIfNecessary();
		}
	}

	// called from executor thread
	private void parseJupiterArticleFormat() throws Exception
	{
		File root = _dynamicContent.getRoot();
		DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning jupiter format article parse for article %s at path %s", _dynamicContentId, root);

		DynamicContentManifestDescriptor manifest = _dynamicContent.getManifest();

		// indexHRef is resolved against the content root; a null overlaysHRef means no overlays
		// stream is opened and null is passed to the reader.
		File articleXmlFile = _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.indexHRef);
		InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);
		File file = manifest.overlaysHRef == null ? null : _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.overlaysHRef);
		InputStream isOverlayXml = null;
		if (file != null)
			isOverlayXml = _streamFactory.createFileInputStream(file);
		// The cast assumes the content is an Article; other DynamicContent types throw
		// ClassCastException, which surfaces as a parse failure.
		ArticleDescriptor articleDescriptor = _articleXmlReader.readArticleXml((Article) _dynamicContent, isArticleXml, isOverlayXml, root, false);

		// Copies every manifest resource first, so the removals below leave only unreferenced
		// ones; e.g. 10 resources with 7 referenced gives 3 shared resources.
		_resources.putAll(manifest.resources);
		removeManifestAssetsFromResourceSet(articleDescriptor);
		// Written to the manifest on the executor thread while other downloads may still be
		// running.
		manifest.sharedResources = _resources.values().toArray(new Resource[_resources.size()]);

		articleDescriptor.isParsed = true;
		_parsedDescriptor = articleDescriptor;

		DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed jupiter format article parse for article %s at path %s", _dynamicContentId, root);
	}

	private void parseLegacyFolioFormat() throws FileNotFoundException, ArticleReaderException
	{
		File root = _dynamicContent.getRoot();
		DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Beginning legacy format article parse for article %s at path %s", _dynamicContentId, root);

		// If it's a legacy folio we have to parse the Folio.xml file instead
		String articleFilePath = root.getAbsolutePath() + File.separatorChar + "Folio.xml";
		File articleXmlFile = _fileUtils.createFile(articleFilePath);
		InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);

		ArticleDescriptor parsedArticleDesc = _folioXmlReader.readArticleFolioXml(isArticleXml, root, false);
		parsedArticleDesc.isParsed = true;
		_parsedDescriptor = parsedArticleDesc;

		DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Completed legacy format article parse for article %s at path %s", _dynamicContentId, root);
	}

	// Removes the assets referenced by the article's tiles and overlays from the resources map;
	// the remaining resources are stored as the manifest's shared resources
	private void removeManifestAssetsFromResourceSet(ArticleDescriptor parsedArticleDesc)
	{
		if(parsedArticleDesc.tiles != null)
		{
			for(Tile tile : parsedArticleDesc.tiles)
			{
				removeAssetFromResourceSet(tile.browseThumbnail);
				removeAssetFromResourceSet(tile.content);
			}
		}

		if(parsedArticleDesc.overlays != null)
		{
			for(Overlay overlay : parsedArticleDesc.overlays)
			{
				removeOverlaySourcesFromResourceSet(overlay);
			}
		}
	}

	private void removeOverlaySourcesFromResourceSet(Overlay overlay)
	{
		if(overlay instanceof ImageOverlay)
		{
			removeAssetFromResourceSet(((ImageOverlay)overlay).thumbnail);
			removeAssetFromResourceSet(((ImageOverlay)overlay).asset);
		}
		else if(overlay instanceof HyperlinkOverlay)
		{
			removeSourceFromResourceSet(((HyperlinkOverlay)overlay).downStateAssetSource);
			removeSourceFromResourceSet(((HyperlinkOverlay)overlay).upStateAssetSource);
		}
		else if(overlay instanceof MultiStateOverlay)
		{
			// Recurses into the children of every state; an overlay nested at any depth still has
			// its sources removed.
			for(MultiStateOverlay.State state : ((MultiStateOverlay)overlay).states.values())
				for(Overlay msoChild : state.children)
					removeOverlaySourcesFromResourceSet(msoChild);
		}
		else if(overlay instanceof ButtonOverlay)
		{
			removeAssetFromResourceSet(((ButtonOverlay)overlay).downAsset);
			removeAssetFromResourceSet(((ButtonOverlay)overlay).normalAsset);
			removeAssetFromResourceSet(((ButtonOverlay)overlay).selectedAsset);
		}
		else if(overlay instanceof ScrollableFrameOverlay)
		{
			for(Overlay scrollChild : ((ScrollableFrameOverlay)overlay).children)
				removeOverlaySourcesFromResourceSet(scrollChild);
		}
		else if(overlay instanceof VideoOverlay)
		{
			// Video and hyperlink overlays hold plain source strings rather than Asset objects.
			removeSourceFromResourceSet(((VideoOverlay)overlay).source);
		}
		else if(overlay instanceof ImageSequenceOverlay)
		{
			removeAssetListFromResourceSet(((ImageSequenceOverlay)overlay).assets);
		}
		else if(overlay instanceof ImagePanOverlay)
		{
			removeAssetFromResourceSet(((ImagePanOverlay)overlay).asset);
		}
		else if (overlay instanceof AudioOverlay)
		{
			AudioOverlay audioOverlay = (AudioOverlay)overlay;
			removeSourceFromResourceSet(audioOverlay.source);
			removeAssetListFromResourceSet(audioOverlay.pauseAssets);
			removeAssetListFromResourceSet(audioOverlay.playAssets);
		}
	}

	private void removeAssetListFromResourceSet(List<Asset> assets)
	{
		if(assets == null)
			return;

		for(Asset asset : assets)
			removeSourceFromResourceSet(asset.source);
	}

	private void removeAssetFromResourceSet(Asset asset)
	{
		if(asset == null)
			return;

		removeSourceFromResourceSet(asset.source);
	}

	private void removeSourceFromResourceSet(String source)
	{
		// Keys are matched against source strings exactly; a source not in the map is simply
		// ignored.
		if(source != null)
			_resources.remove(source);
	}
}
