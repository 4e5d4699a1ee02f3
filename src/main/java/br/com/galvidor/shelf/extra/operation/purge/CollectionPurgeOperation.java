/*
 * Deletes a collection's temporary and final download folders while keeping its stored download
 * state in step. doWork marks the purge as in progress and deletes both folders, summing the bytes
 * removed. It then records NOTHING on success or DOWNLOAD_INITIATED on failure, and persists that
 * state. The FileUtils field must be injected before doWork runs.
 */
package br.com.galvidor.shelf.extra.operation.purge;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.FilteredCollection;
import br.com.galvidor.shelf.extra.model.Purgeable;
import br.com.galvidor.shelf.extra.utils.FileUtils;

import java.io.File;

import javax.inject.Inject;

/**
 * Purges the files associated with the specified collection.
 *
 */
public class CollectionPurgeOperation extends AbstractPurgeOperation {
    // Internal state
    private long _bytesPurged = 0;
    private final FilteredCollection _collection;

    @Inject FileUtils _fileUtils;

    public CollectionPurgeOperation(final FilteredCollection collection) {
        super(true);

        _collection = collection;
    }

    @Override
    Purgeable getPurgeable() {
        return _collection;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Beginning purge of collection %s", _collection.getId());
        // Checked before any state changes, so an interruption here leaves the collection's stored
        // state untouched.
        checkForInterruption();

        _collection.setDownloaded(_key, FilteredCollection.DownloadPart.PURGE_IN_PROGRESS);
        // Stored before any file is deleted, so the persisted state does not claim a finished
        // download while its files are being removed.
        _collection.persist();

        try {
            File tempRoot = _collection.getTempRoot();
            if (tempRoot != null && tempRoot.exists()) {
                // Assigned rather than added, so the count starts from this folder. For example,
                // 300 bytes here and 1200 under the root below give 1500; with no temp folder the
                // total stays 0 until the root is counted.
                _bytesPurged = _fileUtils.recursiveDelete(tempRoot, null);
            }

            // Anything thrown here that is an Exception lands in the catch, as a failing delete
            // does, and the collection is marked DOWNLOAD_INITIATED.
            checkForInterruption();

            File destRoot = _collection.getRoot();
            if (destRoot != null && destRoot.exists()) {
                _bytesPurged += _fileUtils.recursiveDelete(destRoot, null);
            }

            _collection.setDownloaded(_key, FilteredCollection.DownloadPart.NOTHING);
        } catch (Exception e) {
            // Purging failed; mark the collection as only partially downloaded
            _collection.setDownloaded(_key, FilteredCollection.DownloadPart.DOWNLOAD_INITIATED);
        } finally {
            // Runs on both paths, writing NOTHING or DOWNLOAD_INITIATED. A caught exception is not
            // rethrown, so doWork returns normally and the completion log still follows.
            _collection.persist();
        }

        DpsLog.d(DpsLogCategory.FILE_PURGE, "Completed purge of collection %s", _collection.getId());
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Canceling purge of collection %s", _collection.getId());

        return super.cancel();
    }

    @Override
    long getBytesPurged() {
        return _bytesPurged;
    }

    @Override
    public String getThreadDescription() {
        return _collection.getId();
    }
}
