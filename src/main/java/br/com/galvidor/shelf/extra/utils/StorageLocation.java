/*
 * Describes one storage volume, built either from a directory on disk or from just a volume id and
 * a size. A directory other than the app's external files directory gets a persistent id stored in
 * a .volumeid file and an empty .nomedia marker; that external files directory itself gets the id
 * "internal". Equality and hashing combine the directory and the id.
 */
package br.com.galvidor.shelf.extra.utils;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

public class StorageLocation {

    @Inject
    StorageUtils _storageUtils;

    @Inject
    FileUtils _fileUtils;

    private String _volumeId = null;

    /**
     * Cached total size: set by the id constructor, otherwise filled on the first getTotalBytes
     * call.
     */
    private Long _totalBytes = null;

    private final File _file;

    private final boolean _isInternal;


    StorageLocation(String volumeId, long totalBytes) {
        // Injection has to come first, because the file constructor uses _fileUtils right away.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _volumeId = volumeId;
        _totalBytes = totalBytes;
        // external but without a valid file
        _isInternal = false;
        _file = null;
    }

    StorageLocation(File file) throws IOException {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (file == null) throw new NullPointerException("file must not be null");

        _file = file;
        // Internal here means exactly the app's external files directory; any other directory
        // counts as external.
        _isInternal = _file.equals(MainApplication.getAppContext().getExternalFilesDir(null));

        _fileUtils.ensureDirExists(_file);

        if (!_isInternal) {
            File uidFile = _fileUtils.createFile(_file, ".volumeid");

            // A new random id is written when the file is missing, its first line is null or
            // reading fails; otherwise the stored id is reused, so the volume keeps the same id
            // each time it is opened.
            boolean writeVolumeId = !uidFile.exists();
            if (!writeVolumeId) {
                try {
                    String volumeId = _fileUtils.readFirstLine(uidFile, Charsets.UTF_8);
                    if (volumeId == null)
                        writeVolumeId = true;
                    else
                        _volumeId = volumeId;
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't read volume id file");
                    writeVolumeId = true;
                }
            }

            if (writeVolumeId) {
                String volumeId = UUID.randomUUID().toString();
                try {
                    _fileUtils.write(volumeId.getBytes(Charsets.UTF_8), uidFile);
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
                    // Write failures are rethrown, so construction fails instead of leaving an
                    // external volume without an id.
                    throw e;
                }
                _volumeId = volumeId;
            }

            uidFile = _fileUtils.createFile(_file, ".nomedia");

            if (!uidFile.exists()) {
                try {
                    _fileUtils.touch(uidFile);
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
                    throw e;
                }
            }
        } else {
            _volumeId = "internal";
        }
    }

    public boolean canWrite() {
        return _fileUtils.canWriteCompat(_file);
    }

    public String getVolumeId() {
        return _volumeId;
    }

    public long getTotalBytes() {
        // Without a file the total is 0, and that value is then cached.
        if (_totalBytes == null) _totalBytes = _file == null ? 0L : _file.getTotalSpace();
        return _totalBytes;
    }

    public long getFreeBytes() {
        return _file == null ? 0L : _file.getUsableSpace();
    }

    public boolean isInternal() {
        return _isInternal;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(_file, _volumeId);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StorageLocation))
            return false;

        StorageLocation other = (StorageLocation) obj;
        return Objects.equal(this._file, other._file) &&
               Objects.equal(this._volumeId, other._volumeId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("file", _file)
            .add("volumedId", _volumeId)
            .toString();
    }
}
