/*
 * Downloads the manifest.json of one dynamic content item, adding entitlement headers when the
 * content is protected. doWork() builds the delivery URL from the content href through the
 * settings service. For PROTECTED content it looks up an existing entitlement for the collection
 * and content product ids and adds signature, signing key id and ticket headers. It then calls the
 * base doWork(). startDownloads() reads the URL and headers that doWork() stored, so these are set
 * before the base call. On failure a warning is logged and an ArticleDownloadError event is sent.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class ManifestJsonDownloadOperation extends AbstractDynamicContentDownloadOperation {

	@Inject LoggingService _loggingService;
	@Inject EntitlementService _entitlementService;

	/**
	 * These fields are null until doWork() runs, and startDownloads() reads them.
	 */
	private String _manifestJsonUrl = null;
	private List<NameValuePair> _headers = null;
	protected final DynamicContent _dynamicContent;
	protected final Collection _collection;

	public ManifestJsonDownloadOperation(final DynamicContent dynamicContent, final Collection collection, DpsDownloadManager downloadManager, ThreadUtils threadUtils, SettingsService settingsService) throws IOException {
		super(dynamicContent, null, downloadManager, threadUtils, null, settingsService, false);
		_dynamicContent = dynamicContent;
		_collection = collection;
	}

	@Override
	protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
		return null;
	}

	@Override
	public void doWork() throws Throwable {
		checkForInterruption();
		_manifestJsonUrl = _settingsService.createDeliveryUrl(_dynamicContent.getContentHref());

		// createDeliveryUrl can return null. The operation then stops with an
		// IllegalStateException before any download starts.
		if (_manifestJsonUrl == null) {
			throw new IllegalStateException("Missing manifest json url. Was a content refresh operation performed?");
		}

		// The header list is reset on each run, so unprotected content downloads with an empty
		// header list.
		_headers = new ArrayList<>();

		if (_dynamicContent.getAccessState() == AccessState.PROTECTED) {

			// Collection product ids come first, followed by the content's own. For example,
			// collection [a] and content [b, c] give [a, b, c] for the entitlement lookup.
			List<String> productIds = Lists.newArrayList(Iterables.concat(_collection.getProductIds(), _dynamicContent.getProductIds()));

			Entitlement entitlement = _entitlementService.getExistingEntitlement(productIds);

			// If no entitlement is found, or the one found is not an entitlement, the download
			// proceeds without signature headers.
			if (entitlement != null && entitlement.isEntitlement()) {
				_headers.add(new NameValuePair("x-es-signature", entitlement.getSignature()));
				_headers.add(new NameValuePair("x-es-signing-key-id", entitlement.getSigningKeyId()));
				// The access ticket is turned into UTF-8 bytes and Base64-encoded with NO_WRAP, so
				// the header value contains no line breaks.
				_headers.add(new NameValuePair("x-es-ticket", Base64.encodeToString(entitlement.getAccessTicket().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
			}
		}

		super.doWork();
	}

	@Override
	protected void startDownloads() throws Exception {

		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json download for %s", _dynamicContentId);
		// The file name is manifest.json, with the content's temp root and root as locations and
		// the headers built in doWork().
		prepareAndStartDownload(_manifestJsonUrl, _dynamicContent.getTempRoot(), _dynamicContent.getRoot(), "manifest.json", null, _headers, true);
	}

	@Override
	protected void onOperationSuccess() {
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful manifest json download for %s", _dynamicContentId);
	}

	@Override
	protected void onOperationFailure() {
		String errorMessage = "Failed manifest json download for " + _dynamicContentId;
		DpsLog.w(DpsLogCategory.SHARED_RESOURCE, errorMessage);

		// Besides the local warning, the failure is reported as an ArticleDownloadError event
		// keyed by the content id.
		_loggingService.createLogBuilder()
				.setEntityId(_dynamicContentId)
				.setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
				.setMessage(errorMessage)
				.send();
	}
}
