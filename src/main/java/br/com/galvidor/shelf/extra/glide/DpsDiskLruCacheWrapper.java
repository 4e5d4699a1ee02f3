/*
 * Serves as Glide's disk cache: one shared instance maps each Glide Key to a file in a
 * DiskLruCache that is opened lazily. Keys go through DpsSafeKeyGenerator before each get, put and
 * delete, so the same Key always reaches the same entry. Each I/O failure is logged and treated as
 * a cache miss or no-op, never thrown to Glide. clear deletes the cache and drops the instance, so
 * the next use opens a fresh, empty one.
 */
package br.com.galvidor.shelf.extra.glide;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

import com.bumptech.glide.disklrucache.DiskLruCache;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.cache.DiskCache;

import java.io.File;
import java.io.IOException;

/**
 * Glide's disk cache, one per process, over Glide's DiskLruCache. Files are named by
 * DpsSafeKeyGenerator, so pinning can look up the file Glide stored for a DpsOriginalKey through
 * get() and get(Key).
 */
public class DpsDiskLruCacheWrapper implements DiskCache {

    /**
     * Passed to DiskLruCache.open as the cache's version.
     */
    private static final int APP_VERSION = 1;
    /**
     * One file per entry, which is why every access uses index 0.
     */
    private static final int VALUE_COUNT = 1;

    private static DpsDiskLruCacheWrapper _wrapper = null;

    private final DpsSafeKeyGenerator _safeKeyGenerator = new DpsSafeKeyGenerator();
    private final File _directory;
    private final int _maxSize;
    /**
     * Null before first use and after clear; only getDiskCache opens it.
     */
    private DiskLruCache _diskLruCache;

    /**
     * Creates the cache on first call; later calls return the same cache whatever they pass.
     */
    public static synchronized DiskCache get(File directory, int maxSize) {
        if (_wrapper == null) {
            _wrapper = new DpsDiskLruCacheWrapper(directory, maxSize);
        }
        return _wrapper;
    }

    /**
     * @return the cache, or null until Glide has built it
     */
    public static synchronized DpsDiskLruCacheWrapper get() {
        return _wrapper;
    }

    protected DpsDiskLruCacheWrapper(File directory, int maxSize) {
        _directory = directory;
        _maxSize = maxSize;
    }

    /**
     * Synchronized so concurrent first calls open the directory only once.
     */
    private synchronized DiskLruCache getDiskCache() throws IOException {
        if (_diskLruCache == null) {
            _diskLruCache = DiskLruCache.open(_directory, APP_VERSION, VALUE_COUNT, _maxSize);
        }
        return _diskLruCache;
    }

    @Override
    public File get(Key key) {
        String safeKey = _safeKeyGenerator.getSafeKey(key);
        File result = null;
        try {
            // Null when the key is not cached, giving a null result.
            DiskLruCache.Value value = getDiskCache().get(safeKey);
            if (value != null) {
                result = value.getFile(0);
            }
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.BROWSE_VIEW, e, "DpsDiskLruCacheWrapper: unable to get from disk cache");
        }
        return result;
    }

    @Override
    public void put(Key key, Writer writer) {
        String safeKey = _safeKeyGenerator.getSafeKey(key);
        try {
            // edit returns null while another editor holds the key.
            DiskLruCache.Editor editor = getDiskCache().edit(safeKey);
            // Null while another thread writes the same key; that write wins.
            if (editor != null) {
                try {
                    File file = editor.getFile(0);
                    // Committed only when the writer reports success; a false result leaves the
                    // entry unwritten.
                    if (writer.write(file)) {
                        editor.commit();
                    }
                } finally {
                    // Aborts when the writer failed or threw, so the entry is never left locked.
                    editor.abortUnlessCommitted();
                }
            }
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.BROWSE_VIEW, e, "DpsDiskLruCacheWrapper: unable to put to disk cache");
        }
    }

    @Override
    public void delete(Key key) {
        String safeKey = _safeKeyGenerator.getSafeKey(key);
        try {
            getDiskCache().remove(safeKey);
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.BROWSE_VIEW, e, "DpsDiskLruCacheWrapper: unable to delete from disk cache");
        }
    }

    @Override
    public synchronized void clear() {
        try {
            // Deletes the cache's files; the instance can't be used afterwards.
            getDiskCache().delete();
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.BROWSE_VIEW, e, "DpsDiskLruCacheWrapper: unable to clear disk cache");
        } finally {
            // Runs even when delete failed, so the next access opens the directory again.
            _diskLruCache = null;
        }
    }
}
