/*
 * Downloads the manifest.xml of a dynamic content item into its root folder, attaching entitlement
 * headers when the content is protected. doWork resolves the delivery URL and the headers into
 * fields, persists the content marked as download-initiated, then hands over to the base class's
 * doWork. startDownloads reads those two fields to start the single file download.
 * onOperationSuccess marks the manifest part as downloaded and persists it, while
 * onOperationFailure only logs and reports; no progress is reported, since getOperationProgress
 * returns null and updateProgress does nothing.
 */
package br.com.galvidor.shelf.extra.operation.download;

import android.util.Base64;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadManager;
import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadTask;
import br.com.galvidor.shelf.extra.entitlement.Entitlement;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.logging.LoggingService;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.enums.AccessState;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.utils.NameValuePair;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class ManifestXmlDownloadOperation extends AbstractDynamicContentDownloadOperation
{
	/**
	 * Filled by ManifestXmlDownloadOperation$$InjectAdapter after construction, so both are still
	 * null inside the constructor.
	 */
	@Inject EntitlementService _entitlementService;
	@Inject LoggingService _loggingService;

	/**
	 * Both are set by doWork and read by startDownloads, and they stay null until doWork has run.
	 */
	private String _manifestXmlUrl = null;
	private List<NameValuePair> _headers = null;

	protected final Collection _collection;

	public ManifestXmlDownloadOperation(	
											DynamicContent dynamicContent, 
											Collection collection, 
											DpsDownloadManager dpsDownloadManager,
											ThreadUtils threadUtils,
											SettingsService settingsService
									) throws IOException
	{
		super(dynamicContent, null, dpsDownloadManager, threadUtils, null, settingsService, true);

		_collection = collection;

	}
	@Override
	public void doWork() throws Throwable
	{
		DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Download: %s", DpsLog.getName(_dynamicContent));

		checkForInterruption();

		_manifestXmlUrl = _settingsService.createDeliveryUrl(_dynamicContent.getManifestHref());
		// A null URL stops the operation with an exception before any state is written, so
		// DOWNLOAD_INITIATED is not recorded in that case.
		if(_manifestXmlUrl == null)
		{
			throw new IllegalStateException("Missing manifest xml url. Was an article refresh operation performed?");
		}

		_headers = new ArrayList<>();
		// Only protected content gets headers; for other access states the list stays empty but is
		// still passed to the download.
		if (_dynamicContent.getAccessState() == AccessState.PROTECTED)
		{
			// The collection's product ids come first, followed by the content's own, in one list.
			// If no entitlement is found or it is not an entitlement, no headers are added and the
			// request goes out without them.
			Entitlement entitlement = _entitlementService.getExistingEntitlement(Lists.newArrayList(Iterables.concat(_collection.getProductIds(), _dynamicContent.getProductIds())));
			if (entitlement != null && entitlement.isEntitlement())
			{
				_headers.add(new NameValuePair("x-es-signature", entitlement.getSignature()));
				_headers.add(new NameValuePair("x-es-signing-key-id", entitlement.getSigningKeyId()));
				// The access ticket is sent as Base64 of its UTF-8 bytes, and NO_WRAP keeps the
				// encoded text on one line, as a header value cannot contain line breaks.
				_headers.add(new NameValuePair("x-es-ticket", Base64.encodeToString(entitlement.getAccessTicket().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
			}
		}

		// The initiated mark is persisted before the base class's download work begins, so the
		// stored state shows a download under way.
		_dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.DOWNLOAD_INITIATED);
		_dynamicContent.persist();

		super.doWork();

		DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Download Done: %s", DpsLog.getName(_dynamicContent));
	}
	
    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads)
    {
        return null;
    }
	
	@Override
	protected void updateProgress(OperationProgress progress)
	{
	}
	
	@Override
	protected void startDownloads() throws Exception
	{
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Beginning manifest xml download for %s. name: %s, id: %s, local storage: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent), _dynamicContent.getId(), _dynamicContent.getLocalStorageId());

		// Downloads into the content's temp root with its final root as destination and the file
		// name manifest.xml, using the URL and headers that doWork stored.
		prepareAndStartDownload(_manifestXmlUrl, _dynamicContent.getTempRoot(), _dynamicContent.getRoot(), "manifest.xml", null, _headers, true);
	}
	
	@Override
	protected void onOperationSuccess()
	{
		_dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.MANIFEST_XML);
		// A persistence failure is logged and reported as ArticleManifestError but not rethrown,
		// so the in-memory MANIFEST_XML mark stays set and the success path still finishes.
		try
		{
			_dynamicContent.persist();
		}
		catch (SQLException e)
		{
			String errorMessage = "Failed to persist " + _dynamicContent.getClass().getSimpleName() + " changes";
			DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, e, errorMessage);
			_loggingService.createLogBuilder()
					.setEntityId(_dynamicContent.getId())
					.setClientEvent(LoggingService.ClientEvent.ArticleManifestError)
					.setMessage(errorMessage)
					.send();
		}
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Successful manifest xml download for %s: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
	}

	@Override
	protected void onOperationFailure()
	{
		// Failure only produces a warning log and an ArticleDownloadError event; no download state
		// is reset here.
		String errorMessage = "Failed manifest xml download for " + _dynamicContent.getClass().getSimpleName() + ": " + _dynamicContent.getId();
		DpsLog.w(DpsLogCategory.CONTENT_DOWNLOAD, errorMessage);
		_loggingService.createLogBuilder()
				.setEntityId(_dynamicContent.getId())
				.setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
				.setMessage(errorMessage)
				.send();
	}
}
