/*
 * Deletes a shared resource's temporary and final folders and tracks the result in its stored
 * download state. doWork stores PURGE_IN_PROGRESS, removes the temp root and then the destination
 * root while summing bytes, and stores NOTHING on success or DOWNLOAD_INITIATED if an Exception is
 * raised. getBytesPurged reports the running total, and FileUtils must be injected before doWork.
 */
package br.com.galvidor.shelf.extra.operation.purge;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Purgeable;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

/**
 * Purges the files associated with the specified shared resource.
 *
 */
public class SharedResourcePurgeOperation extends AbstractPurgeOperation {
    // Internal state
    private long _bytesPurged = 0;
    private final SharedResource _sharedResource;

    @Inject FileUtils _fileUtils;

    public SharedResourcePurgeOperation(final SharedResource sharedResource) {
        super(true);

        _sharedResource = sharedResource;
    }

    @Override
    Purgeable getPurgeable() {
        return _sharedResource;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of shared resource %s", _sharedResource.getId());
        // Runs ahead of any state change, so stopping here leaves the resource's stored state as
        // it was.
        checkForInterruption();

        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.PURGE_IN_PROGRESS);
        // Written before deletion starts, so the persisted state never shows a full download while
        // files are being removed.
        _sharedResource.persist();

        try {
            File tempRoot = _sharedResource.getTempRoot();
            if (tempRoot != null && tempRoot.exists()) {
                // A plain assignment starts the tally. For example, 100 bytes here plus 900 under
                // the root total 1000; a missing temp folder leaves 0 until the root is counted.
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
            }

            // An Exception thrown here goes to the catch below, which marks the resource
            // DOWNLOAD_INITIATED, just as a failed delete does.
            checkForInterruption();

            File destRoot = _sharedResource.getRoot();
            if (destRoot != null && destRoot.exists()) {
                _bytesPurged += _fileUtils.recursiveDelete(destRoot, null);
            }

            _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.NOTHING);
        } catch (Exception e) {
            // Purging failed; mark the shared resource as only partially downloaded
            _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.DOWNLOAD_INITIATED);
        } finally {
            // Saves NOTHING or DOWNLOAD_INITIATED. The caught exception is not rethrown, so the
            // completion log below is written either way.
            _sharedResource.persist();
        }

        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of shared resource %s", _sharedResource.getId());
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of shared resource %s", _sharedResource.getId());

        return super.cancel();
    }

    @Override
    long getBytesPurged() {
        return _bytesPurged;
    }

    @Override
    public String getThreadDescription() {
        return _sharedResource.getId();
    }
}
