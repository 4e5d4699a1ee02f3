/*
 * Downloads a shared resource's manifest.json into its temp and final roots, adding entitlement
 * headers when the owning content is protected. doWork builds the headers and the delivery URL
 * into fields, then delegates to the superclass. startDownloads reads those fields to queue the
 * single file, so they must be set before it runs. Success marks the JSON part downloaded and
 * persists it. Progress is neither computed nor reported, and the operation cannot be paused or
 * canceled.
 */
package br.com.galvidor.shelf.extra.operation.download;

import static br.com.galvidor.shelf.extra.debug.log.DpsLogCategory.SHARED_RESOURCE;
import static br.com.galvidor.shelf.extra.model.SharedResource.DownloadPart.JSON;
import static com.google.common.collect.Iterables.concat;
import static com.google.common.collect.Lists.newArrayList;
import static java.nio.charset.StandardCharsets.UTF_8;

import android.util.Base64;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadManager;
import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadTask;
import br.com.galvidor.shelf.extra.entitlement.Entitlement;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.Purgeable;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.model.enums.AccessState;
import br.com.galvidor.shelf.extra.operation.FileListDownloadOperation;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.utils.NameValuePair;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class SharedResourceJsonDownloadOperation extends FileListDownloadOperation {
	@Inject EntitlementService _entitlementService;

	/**
	 * Both fields start null and are only filled in doWork; startDownloads passes them straight to
	 * prepareAndStartDownload.
	 */
	private List<NameValuePair> _headers = null;
	private String _sharedResourceJsonUrl = null;
	private final Collection _collection;
	private final DynamicContent _dynamicContent;
	private final SharedResource _sharedResource;
	private final String _sharedResourceId;

	public SharedResourceJsonDownloadOperation(Collection collection, DynamicContent dynamicContent, SharedResource sharedResource, DpsDownloadManager downloadManager, ThreadUtils threadUtils, BackgroundExecutor executor, SettingsService settingsService) throws IOException {
		// No progress listener is passed, matching the disabled progress below.
		super(true, sharedResource.getTempRoot(), sharedResource.getRoot(), null, downloadManager, threadUtils, executor, settingsService);
		_isCancelable = false;
		_isPausable = false;
		_collection = collection;
		_dynamicContent = dynamicContent;
		_sharedResource = sharedResource;
		_sharedResourceId = sharedResource.getId();
	}

	@Override
	protected Purgeable getPurgeable() {
		return _sharedResource;
	}

	@Override
	public void doWork() throws Throwable {
		_headers = new ArrayList<>();

		// Only protected content gets headers. The entitlement is looked up over the collection's
		// and the content's product IDs combined into one list.
		if (_dynamicContent.getAccessState() == AccessState.PROTECTED) {
			final Entitlement entitlement = _entitlementService.getExistingEntitlement(newArrayList(concat(_collection.getProductIds(), _dynamicContent.getProductIds())));
			// With no entitlement, or one that isEntitlement rejects, the request goes out with no
			// headers.
			if (entitlement != null && entitlement.isEntitlement()) {
				_headers.add(new NameValuePair("x-es-signature", entitlement.getSignature()));
				_headers.add(new NameValuePair("x-es-signing-key-id", entitlement.getSigningKeyId()));
				// The access ticket is Base64-encoded from its UTF-8 bytes with NO_WRAP, so no
				// line breaks end up in the header value.
				_headers.add(new NameValuePair("x-es-ticket", Base64.encodeToString(entitlement.getAccessTicket().getBytes(UTF_8), Base64.NO_WRAP)));
			}
		}

		// The URL is built on every doWork call from the manifest href.
		_sharedResourceJsonUrl = _settingsService.createDeliveryUrl(_sharedResource.getManifestJsonHref());

		super.doWork();
	}

	@Override
	protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads){
		// Returning null and ignoring updateProgress means this operation reports no progress.
		return null;
	}

	@Override
	protected void updateProgress(OperationProgress progress){}

	@Override
	protected boolean shouldDownload(String source) {
		return true;
	}

	@Override
	protected void startDownloads() throws Exception {
		DpsLog.d(SHARED_RESOURCE, "Beginning json download for shared resource: %s", _sharedResourceId);
		// The file is saved as manifest.json with no MD5 to check. That is the same name
		// SharedResourceDownloadOperation reads from a prior version's root.
		prepareAndStartDownload(_sharedResourceJsonUrl, _sharedResource.getTempRoot(), _sharedResource.getRoot(), "manifest.json", null, _headers, true);
	}

	@Override
	protected void onOperationSuccess() {
		// This flag is what the JSON step of SharedResourceDownloadOperationList checks; a failed
		// persist leaves it set only in memory.
		_sharedResource.setDownloaded(_key, JSON);
		try {
			_sharedResource.persist();
		} catch (SQLException e) {
			DpsLog.e(SHARED_RESOURCE, e, "Failed to persist json download flag for shared resource: %s", _sharedResourceId);
		}
		DpsLog.d(SHARED_RESOURCE, "Successful json download for shared resource: %s", _sharedResourceId);
	}

	@Override
	protected void onOperationFailure() {
		DpsLog.w(SHARED_RESOURCE, "Failed json download for shared resource: %s", _sharedResourceId);
	}
}
