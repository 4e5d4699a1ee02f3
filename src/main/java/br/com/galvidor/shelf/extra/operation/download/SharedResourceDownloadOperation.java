/*
 * Downloads every file listed in a shared resource's parsed manifest into its temp and final
 * roots. Before that, it copies files whose MD5 matches a file of other stored versions of the
 * same resource. startDownloads registers itself as a purge blocker on each prior version while
 * reusing its files, then queues one download per manifest resource in priority order. The
 * source-to-resource map built there lets getOperationProgress total the expected bytes of pending
 * tasks, and onOperationSuccess marks the resources part downloaded. It relies on the manifest
 * already being parsed and on _purgeManager being injected before startDownloads runs.
 */
package br.com.galvidor.shelf.extra.operation.download;

import static br.com.galvidor.shelf.extra.debug.log.DpsLogCategory.SHARED_RESOURCE;
import static br.com.galvidor.shelf.extra.model.SharedResource.DownloadPart.JSON;
import static br.com.galvidor.shelf.extra.model.SharedResource.DownloadPart.JSON_RESOURCES;

import br.com.galvidor.shelf.extra.articlemodel.parser.ArticleReaderException;
import br.com.galvidor.shelf.extra.articlemodel.parser.ManifestJsonReader;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadManager;
import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadTask;
import br.com.galvidor.shelf.extra.model.Purgeable;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.model.vo.ManifestJsonDescriptor;
import br.com.galvidor.shelf.extra.model.vo.Resource;
import br.com.galvidor.shelf.extra.operation.FileListDownloadOperation;
import br.com.galvidor.shelf.extra.operation.FileListDownloadProgress;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.operation.purge.PurgeManager;
import br.com.galvidor.shelf.extra.utils.DatabaseUtils;
import br.com.galvidor.shelf.extra.utils.FileUtils;
import br.com.galvidor.shelf.extra.utils.NameValuePair;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javax.inject.Inject;

public class SharedResourceDownloadOperation extends FileListDownloadOperation {
	@Inject PurgeManager _purgeManager;

	private final DatabaseUtils _databaseUtils;
	private final FileUtils _fileUtils;
	/**
	 * Maps each trimmed source path to its manifest Resource. It is filled in startDownloads and
	 * read by getOperationProgress, and a later resource with the same trimmed path replaces the
	 * earlier one.
	 */
	private final Map<String, Resource> _validResources = new HashMap<>();
	private final StreamFactory _streamFactory;
	private final ManifestJsonReader _manifestJsonReader;
	private final SharedResource _sharedResource;
	private final String _sharedResourceId;

	public SharedResourceDownloadOperation(SharedResource sharedResource, DownloadTaskProgressListener progressListener, DpsDownloadManager downloadManager, BackgroundExecutor executor, ThreadUtils threadUtils, SettingsService settingsService, DatabaseUtils databaseUtils, FileUtils fileUtils, StreamFactory streamFactory, ManifestJsonReader manifestJsonReader) throws IOException {
		super(true, sharedResource.getTempRoot(), sharedResource.getRoot(), progressListener, downloadManager, threadUtils, executor, settingsService);

		// Neither cancel nor pause is allowed here, though the overrides below still log and
		// delegate to the superclass.
		_isCancelable = false;
		_isPausable = false;
		_databaseUtils = databaseUtils;
		_fileUtils = fileUtils;
		_streamFactory = streamFactory;
		_manifestJsonReader = manifestJsonReader;
		_sharedResource = sharedResource;
		_sharedResourceId = sharedResource.getId();
	}

	@Override
	protected Purgeable getPurgeable() {
		return _sharedResource;
	}

	@Override
	protected void startDownloads() throws IOException, ArticleReaderException, SQLException {
		DpsLog.d(SHARED_RESOURCE, "Initializing download for shared resource: %s", _sharedResourceId);

		// An installed resource queues no downloads and skips the copy from prior versions.
		if (_sharedResource.isInstalled()) {
			DpsLog.d(SHARED_RESOURCE, "Shared resource is already installed. Returning immediately: %s", _sharedResourceId);
		} else {
			final String sharedResourceRoot = _sharedResource.getManifestJsonHref();
			// The trim offset keeps the last character of the manifest href. For href "res/"
			// (length 4) and resource href "res/img/a.png", substring(3) yields "/img/a.png", so
			// resource hrefs are expected to start with this href.
			final int hrefDestinationFrontTrim = sharedResourceRoot.length() - 1;
			// Reading resources here needs a parsed manifest; a null descriptor throws.
			final Collection<Resource> resources = _sharedResource.getManifestJson().resources.values();

			final List<SharedResource> priorSharedResources = _databaseUtils.getOtherVersionSharedResources(_sharedResource);

			if (priorSharedResources != null && !priorSharedResources.isEmpty()) {
				DpsLog.d(SHARED_RESOURCE, "Found %d prior versions of the shared resource to copy files from: %s", priorSharedResources.size(), _sharedResourceId);
				boolean wasFileCopied = false;
				for (SharedResource priorSharedResource : priorSharedResources) {
					// Each prior version is registered as a purge blocker before its files are
					// read and unregistered in the finally block. This keeps the pair balanced
					// even when parsing or copying throws.
					_purgeManager.registerPurgeBlocker(priorSharedResource, this, false);
					try {
						// Only versions whose JSON part is marked downloaded are read; others
						// contribute nothing.
						if (priorSharedResource.isDownloaded(JSON)) {
							DpsLog.v(SHARED_RESOURCE, "Prior shared resource version %s has something downloaded. Checking for files to copy to new version. %s", priorSharedResource.getLocalStorageId(), _sharedResource.getLocalStorageId());
							ManifestJsonDescriptor priorDescriptor = priorSharedResource.getManifestJson();

							// When the prior version's manifest is not held in memory, it is
							// parsed from manifest.json in that version's root.
							if (priorDescriptor == null) {
								String basePath = priorSharedResource.getRoot().getAbsolutePath();
								DpsLog.d(SHARED_RESOURCE, "Beginning manifest json parse of old version of shared resource \"%s\" at path \"%s\"", priorSharedResource.getId(), basePath);
								File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
								InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
								priorDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);
							}

							// The map is keyed by MD5, so files are matched by content rather than
							// path. If two prior resources share an MD5, the last one put wins.
							HashMap<String, Resource> priorResourceMap = new HashMap<>();
							for (Resource priorResource : priorDescriptor.resources.values()) {
								priorResourceMap.put(priorResource.md5, priorResource);
							}

							final int hrefSourceFrontTrim = priorSharedResource.getManifestJsonHref().length() - 1;
							// The OR keeps the flag true once any version reports a copy. Each
							// source version uses its own trim offset for its own hrefs.
							wasFileCopied |= _fileUtils.copyMatchingResourcesBetweenPurgeables(priorSharedResource, priorResourceMap, hrefSourceFrontTrim, _sharedResource, resources, hrefDestinationFrontTrim);
						}
					} catch (Exception e) {
						DpsLog.e(SHARED_RESOURCE, e, "Failed to copy files from shared resource \"%s\"", priorSharedResource.getId());
					} finally {
						_purgeManager.unregisterPurgeBlocker(priorSharedResource, this, false, false);
					}
				}
				// The stored size is recomputed only when at least one file was copied.
				if (wasFileCopied) {
					_purgeManager.updatePurgeableSize(_sharedResource);
				}
			} else {
				DpsLog.d(SHARED_RESOURCE, "Couldn't find any prior versions of the shared resource to copy files from: %s", _sharedResourceId);
			}

			// No extra headers are sent for resource files.
			List<NameValuePair> headers = new ArrayList<>();
			// Downloads are queued in Resource's natural ordering, so Resource has to be
			// Comparable.
			PriorityQueue<Resource> prioritizedResources = new PriorityQueue<>(resources);
			for (Resource resource = prioritizedResources.poll(); resource != null; resource = prioritizedResources.poll()) {
				final String sharedResourceUrl = _settingsService.createDeliveryUrl(resource.href);
				// The same trimmed path is both the key in _validResources and the source passed
				// to the download. Progress later looks up the resource by this source.
				final String source = resource.href.substring(hrefDestinationFrontTrim);

				_validResources.put(source, resource);
				prepareAndStartDownload(sharedResourceUrl, _sharedResource.getTempRoot(), _sharedResource.getRoot(), source, resource.md5,
						headers, true);
			}
		}
	}

	@Override
	protected boolean shouldDownload(String source) {
		return true;
	}

	@Override
	public void doWork() throws Throwable {
		DpsLog.d(SHARED_RESOURCE, "Beginning download for shared resource: %s", _sharedResourceId);
		super.doWork();
	}

	@Override
	public boolean cancel() {
		DpsLog.d(SHARED_RESOURCE, "Cancelling download for shared resource: %s", _sharedResourceId);
		return super.cancel();
	}

	@Override
	public boolean pause() {
		DpsLog.d(SHARED_RESOURCE, "Pausing download for shared resource: %s", _sharedResourceId);
		return super.pause();
	}

	@Override
	public boolean resume() {
		DpsLog.d(SHARED_RESOURCE, "Resuming download for shared resource: %s", _sharedResourceId);
		return super.resume();
	}

	@Override
	protected void onOperationSuccess() {
		_sharedResource.setDownloaded(_key, JSON_RESOURCES);
		try {
			_sharedResource.persist();
		} catch (SQLException e) {
			DpsLog.e(SHARED_RESOURCE, e, "Failed to persist resources download flag for shared resource: %s", _sharedResourceId);
		}
		DpsLog.d(SHARED_RESOURCE, "Successful download for shared resource: %s", _sharedResourceId);
	}

	@Override
	protected void onOperationFailure() {
		DpsLog.w(SHARED_RESOURCE, "Failed download for shared resource: %s", _sharedResourceId);
	}

	@Override
	protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
		int maxProgress = 0;
		for (final DpsDownloadTask task : pendingDownloads.values()) {
			final String source = _taskToSourceMap.get(task);

			if (source != null) {
				Resource resource = _validResources.get(source);

				if (resource != null) {
					maxProgress += resource.length;
				} else {
					DpsLog.w(SHARED_RESOURCE, "Failed to find a matching resource in the manifest resource list. This resource will not contribute to maximum download progress. %s", source);
				}
			}
		}

		return new FileListDownloadProgress(maxProgress);
	}

	@Override
	public String getThreadDescription() {
		return _sharedResourceId;
	}
}
