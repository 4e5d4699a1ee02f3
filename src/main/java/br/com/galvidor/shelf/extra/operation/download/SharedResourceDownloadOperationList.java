/*
 * Breaks a shared resource download into three steps handed to OperationList: fetching
 * manifest.json, parsing it, and downloading the files it lists. Each step checks its own state on
 * the shared resource to decide whether it is still needed. When submitted, each step gets or
 * creates the matching operation from the resource and resumes it before returning it.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.operation.FileListDownloadOperation;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationList;
import br.com.galvidor.shelf.extra.operation.OperationProgress;

public class SharedResourceDownloadOperationList extends OperationList {
	private final Collection _collection;
	private final DynamicContent _dynamicContent;
	private final SharedResource _sharedResource;
	private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

	public SharedResourceDownloadOperationList(Collection collection, DynamicContent dynamicContent, SharedResource sharedResource, FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
		_collection = collection;
		_dynamicContent = dynamicContent;
		_sharedResource = sharedResource;
		_progressListener = progressListener;
	}

	@Override
	protected OperationListItem[] getItems() {
		final OperationListItem jsonDownload = new OperationListItem() {
			@Override
			public boolean needsToPerformOperation() {
				// This step is needed until the JSON part is marked downloaded, which
				// SharedResourceJsonDownloadOperation does on success.
				return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				final Operation op = _sharedResource.getOrCreateSharedResourceJsonDownloadOperation(_collection, _dynamicContent);
				op.resume();
				return op;
			}
		};

		final OperationListItem jsonParse = new OperationListItem() {
			@Override
			public boolean needsToPerformOperation() {
				// This step is needed while no parsed manifest is held, independent of the
				// download flag.
				return _sharedResource.getManifestJson() == null;
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				final Operation op = _sharedResource.getOrCreateSharedResourceJsonParseOperation();
				op.resume();
				return op;
			}
		};

		final OperationListItem primaryDownload = new OperationListItem() {
			@Override
			public boolean needsToPerformOperation() {
				// This step is needed until the file download marks JSON_RESOURCES on success.
				// That operation reads the parsed manifest, so it depends on the two steps before
				// it.
				return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON_RESOURCES);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				final Operation op = _sharedResource.getOrCreateSharedResourceDownloadOperation(_progressListener);
				op.resume();
				return op;
			}
		};

		// The array order follows those data dependencies: download, then parse, then files.
		return new OperationListItem[]{jsonDownload, jsonParse, primaryDownload};
	}
}
