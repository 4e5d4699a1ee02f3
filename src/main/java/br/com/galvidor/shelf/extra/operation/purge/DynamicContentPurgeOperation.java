/*
 * Removes the temporary and final folders of a DynamicContent item and keeps its persisted
 * download state consistent with what was deleted. doWork checks for interruption, stores
 * PURGE_IN_PROGRESS, deletes the temp root and then the destination root while accumulating bytes,
 * and finally stores NOTHING, or DOWNLOAD_INITIATED if deletion threw. Unlike the other purges,
 * this one passes itself to setDownloaded along with the key. FileUtils must be injected before
 * doWork.
 */
package br.com.galvidor.shelf.extra.operation.purge;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.Purgeable;
import br.com.galvidor.shelf.extra.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

/**
 * Purges the files associated with the specified dynamic content.
 *
 */
public class DynamicContentPurgeOperation extends AbstractPurgeOperation {
    // Internal state
    private long _bytesPurged = 0;
    private final DynamicContent _dynamicContent;

    @Inject FileUtils _fileUtils;

    public DynamicContentPurgeOperation(final DynamicContent dynamicContent) {
        super(true);

        _dynamicContent = dynamicContent;
    }

    @Override
    Purgeable getPurgeable() {
        return _dynamicContent;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of %s: %s", _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId());
        // Done before the state is touched, so an interruption at this point leaves the item's
        // stored state unchanged.
        checkForInterruption();

        // The operation itself is passed along with the key; this is the only purge here that does
        // so.
        _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.PURGE_IN_PROGRESS);
        // Persisted before deletion begins, so the stored state reflects a purge in progress
        // rather than a complete download.
        _dynamicContent.persist();

        try {
            File tempRoot = _dynamicContent.getTempRoot();
            if (tempRoot != null && tempRoot.exists()) {
                // Overwrites the count instead of adding to it. For example, 500 bytes of temp
                // files plus 2000 under the root yield 2500; if the temp folder is absent, only
                // the root's bytes are counted.
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
            }

            // An Exception from this check, like one from recursiveDelete, is caught below and
            // marks the item DOWNLOAD_INITIATED.
            checkForInterruption();

            File destRoot = _dynamicContent.getRoot();
            if (destRoot != null && destRoot.exists()) {
                _bytesPurged += _fileUtils.recursiveDelete(destRoot, null);
            }

            _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.NOTHING);
        } catch (Exception e) {
            // Purging failed; mark the dynamic content as only partially downloaded
            _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.DOWNLOAD_INITIATED);
        } finally {
            // Persists whichever final state was set. Because the catch swallows the exception,
            // the completion log below runs even after a failed purge.
            _dynamicContent.persist();
        }

        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of %s: %s", _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId());
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of %s: %s", _dynamicContent.getClass().getSimpleName(), _dynamicContent.getId());

        return super.cancel();
    }

    @Override
    long getBytesPurged() {
        return _bytesPurged;
    }

    @Override
    public String getThreadDescription() {
        return _dynamicContent.getId();
    }
}
