/*
 * Fills a dynamic content's shared-resource list from the values of its parsed manifest's
 * shared-resource map. It then marks that download part done and persists the content. It can be
 * canceled, and it skips all work once the part is already marked.
 */
package br.com.galvidor.shelf.extra.operation.download;

import static br.com.galvidor.shelf.extra.debug.log.DpsLogCategory.SHARED_RESOURCE;
import static br.com.galvidor.shelf.extra.model.DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationProgress;

import java.util.ArrayList;

public class SetSharedResourcesOperation extends Operation<OperationProgress> {
	private final DynamicContent _dynamicContent;

	public SetSharedResourcesOperation(DynamicContent dynamicContent) {
		super(true);

		_isCancelable = true;
		_dynamicContent = dynamicContent;
	}

	@Override
	public void doWork() throws Throwable {
		// The downloaded flag makes a rerun after a successful persist do nothing.
		if (!_dynamicContent.isDownloaded(SHARED_RESOURCE_OBJECTS)) {
			DpsLog.d(SHARED_RESOURCE, "Beginning set shared resource operation for content %s", _dynamicContent.getId());

			_dynamicContent.setSharedResources(_key, new ArrayList<>(_dynamicContent.getManifestJson().sharedResourcesMap.values()));

			_dynamicContent.setDownloaded(_key, this, SHARED_RESOURCE_OBJECTS);
			_dynamicContent.persist();
			DpsLog.d(SHARED_RESOURCE, "Completed set shared resource operation for content %s", _dynamicContent.getId());
		}
	}

	@Override
	public String getThreadDescription() {
		// Identifies the worker thread by content id.
		return _dynamicContent.getId();
	}
}
