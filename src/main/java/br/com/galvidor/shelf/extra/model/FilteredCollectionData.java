/*
 * Holds the persisted per-collection state as an ORMLite table row: id, pin state, last access
 * time, download flags, storage roots, local storage id, and the visibility map and hash. Setters
 * and the lazy getters clear a _persisted flag. persist writes the row with createOrUpdate only
 * when that flag was clear, serialized on DATABASE_LOCK, and writes nothing for search
 * collections. postConstruct is meant to run once after injection: it creates the change signal,
 * registers the instance in the DAO's object cache and queues a background persist. The
 * storage-root and local-storage-id getters fill missing values on their first call and mark the
 * row dirty.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.vo.CollectionDescriptor;
import br.com.galvidor.shelf.extra.persistence.ModelObjectCache;
import br.com.galvidor.shelf.extra.persistence.PersistenceManager;
import br.com.galvidor.shelf.extra.persistence.Persistent;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.PrimitiveUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * This class contains the PersistedProperty data for FilteredCollection. It was broken out to allow
 * Filtered Collections to be a model object where we can inject IRequiresPersistence methods and
 * allow model object caching.
 */
@DatabaseTable
public class FilteredCollectionData implements Persistent {

    /**
     * Static injection; getDao needs it set before the first call.
     */
    @Inject
    static PersistenceManager _persistenceManager;
    /**
     * Created on the first getDao call and reused afterwards.
     */
    static Dao<FilteredCollectionData, String> _dao = null;
    /**
     * Public monitor held around every database write from persist.
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Runs the write queued by backgroundPersist.
     */
    @Inject
    BackgroundExecutor _executor;

    @Inject
    SignalFactory _signalFactory;

    public static Dao<FilteredCollectionData, String> getDao() throws SQLException {
        if(_dao == null) {
            _dao = _persistenceManager.createDao(FilteredCollectionData.class);
        }
        return _dao;
    }

    /**
     * Created in postConstruct and null before it runs.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<FilteredCollectionData>>> _changedSignal;

    /**
     * Primary key built by FilteredCollection.generateId from the descriptor.
     */
    @DatabaseField(columnName = "collectionId", id = true)
    private String _collectionId;
    @DatabaseField(columnName = "lastAccessedTime")
    protected long _lastAccessedTime = 0;
    @DatabaseField(columnName = "pinState")
    protected int _pinState = FilteredCollection.PinState.NONE.mask;
    /**
     * File fields are stored as serialized objects, as is the visibility map below.
     */
    @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
    protected File _tempRoot = null;
    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File _root = null;
    @DatabaseField(columnName = "downloadFlags")
    protected int _downloadFlags = FilteredCollection.DownloadPart.NOTHING.mask;
    @DatabaseField(columnName = "visibilityMap", dataType = DataType.SERIALIZABLE)
    private HashMap<String, Boolean> _visibilityMap;
    @DatabaseField(columnName = "visibilityHash")
    private String _visibilityHash;
    @DatabaseField(columnName = "localStorageId")
    protected String _localStorageId;
    /**
     * Fixed at construction and false for rows loaded from the database; when true, persist never
     * writes.
     */
    private final boolean _isSearch;

    private boolean _hasPostConstructed = false;

    /**
     * The lazy getters and persist take only the read lock, so they can run at the same time as
     * each other.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * True when the stored row matches the fields; each change clears it so the next persist
     * writes.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    /**
     * While true, persist writes nothing regardless of _persisted.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    /**
     * First-call flags: each lazy getter runs its fill-in check at most once per instance.
     */
    private final AtomicBoolean _haveLoadedTempRoot = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedRoot = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedLocalStorageId = new AtomicBoolean(false);

    /**
     * Package-private no-arg constructor used by ORMLite when loading rows; the column fields are
     * filled in after it runs.
     */
    FilteredCollectionData()
    {
        // fetched from the database, so is persisted.
        _persisted.set(true);

        _isSearch = false;
    }

    /**
     * A new object keeps _persisted false, so its first persist writes the row.
     */
    public FilteredCollectionData(CollectionDescriptor collectionDescriptor)
    {
        this._collectionId = FilteredCollection.generateId(collectionDescriptor);
        // Without a visibility response, the map and hash stay null.
        if(collectionDescriptor.contentVisibilityResponse != null) {
            this._visibilityHash = collectionDescriptor.contentVisibilityResponse.hash;
            this._visibilityMap = collectionDescriptor.contentVisibilityResponse.contentVisibilityMap;
        }

        _localStorageId = UUID.randomUUID().toString();

        // the id is already set, so getLocalStorageId() must not generate another one
        _haveLoadedLocalStorageId.set(true);

        _isSearch = PrimitiveUtils.safeAssign(collectionDescriptor.isSearch);
    }

    public String getCollectionId()
    {
        return _collectionId;
    }

    public String getVisibilityHash()
    {
        return _visibilityHash;
    }

    public HashMap<String, Boolean> getVisibilityMap()
    {
        return _visibilityMap;
    }

    public int getPinState()
    {
        return _pinState;
    }

    public long getLastAccessedTime()
    {
        return _lastAccessedTime;
    }

    /**
     * On the first call, if no temp root is stored, this builds <cache dir>/<local storage id>,
     * using internal cache when external cache is unavailable, and marks the row dirty. Later
     * calls just return the field, including any value set through setTempRoot.
     */
    public File getTempRoot()
    {
        _readLock.lock();
        try {
            // Synchronizing on the flag object stops two threads from both computing and assigning
            // a root.
            synchronized(_haveLoadedTempRoot) {
                if(!_haveLoadedTempRoot.getAndSet(true)) {
                    if(_tempRoot == null) {
                        File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
                        if(cacheDir == null) {
                            DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
                            cacheDir = MainApplication.getAppContext().getCacheDir();
                        }
                        // May generate the local storage id as well; the read lock is reentrant,
                        // so the nested call does not block.
                        this._tempRoot = new File(cacheDir, this.getLocalStorageId());
                        _persisted.set(false);
                    }
                }
                return _tempRoot;
            }
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * @return the LocalStorageId, generated on first access if none was loaded.
     */
    public String getLocalStorageId()
    {
        _readLock.lock();
        try {
            synchronized(_haveLoadedLocalStorageId) {
                // Only loaded rows can reach this branch with a null id, because the descriptor
                // constructor sets both the id and the flag.
                if(!_haveLoadedLocalStorageId.getAndSet(true)) {
                    if(_localStorageId == null) {
                        this._localStorageId = UUID.randomUUID().toString();
                        _persisted.set(false);
                    }
                }
                return _localStorageId;
            }
        } finally {
            _readLock.unlock();
        }
    }

    public File getRoot()
    {
        _readLock.lock();
        try {
            synchronized(_haveLoadedRoot) {
                if(!_haveLoadedRoot.getAndSet(true)) {
                    if(_root == null) {
                        // Falls back to internal files when external storage is unavailable, which
                        // Android reports as null.
                        File externalMediaDir = MainApplication.getAppContext().getExternalFilesDir(null);
                        if(externalMediaDir == null) {
                            DpsLog.w(DpsLogCategory.DATABASE, "getExternalFilesDir returns null");
                            externalMediaDir = MainApplication.getAppContext().getFilesDir();
                        }
                        // For example, with a generated id abc, the root becomes <external files
                        // dir>/abc.
                        this._root = new File(externalMediaDir, this.getLocalStorageId());
                        _persisted.set(false);
                    }
                }
                return _root;
            }
        } finally {
            _readLock.unlock();
        }
    }

    public int getDownloadFlags()
    {
        return _downloadFlags;
    }

    /**
     * Each setter only clears _persisted; nothing is written until persist or backgroundPersist
     * runs.
     */
    public void setPinState(int pinState) {
        this._pinState = pinState;
        _persisted.set(false);
    }
    public void setLastAccessedTime(long lastAccessedTime) {
        this._lastAccessedTime = lastAccessedTime;
        _persisted.set(false);
    }

    public void setTempRoot(File tempRoot) {
        this._tempRoot = tempRoot;
        _persisted.set(false);
    }

    public void setLocalStorageId(String localStorageId) {
        this._localStorageId = localStorageId;
        _persisted.set(false);
    }

    public void setRoot(File root) {
        this._root = root;
        _persisted.set(false);
    }
    public void setDownloadFlags(int downloadFlags) {
        this._downloadFlags = downloadFlags;
        _persisted.set(false);
    }

    /**
     * True until postConstruct has run once on this instance.
     */
    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    @Override
    public void postConstruct() {

        // Set first so a repeated check during setup does not run this again.
        _hasPostConstructed = true;

        _changedSignal = _signalFactory.createSignal();

        // Registers this instance under its collection id; the cast requires the DAO's cache to be
        // a ModelObjectCache.
        try {
            ((ModelObjectCache)getDao().getObjectCache()).silentPut(FilteredCollectionData.class, this._collectionId, this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an FilteredCollectionData to the ModelObjectCache");
        }

        // New objects get written by this call. Loaded rows start out persisted, so the queued
        // call writes only if a setter or lazy getter has already changed something.
        backgroundPersist();
    }

    @Override
    public void persist() throws SQLException {

        // search collections are never stored
        if (_isSearch) {
            return;
        }

        _readLock.lock();
        try {
            // getAndSet marks the object clean before the write; if createOrUpdate throws the flag
            // is cleared again so a later persist retries the write.
            if (!_unpersisted.get() && !_persisted.getAndSet(true)) {
                // Serializes the write with every other holder of DATABASE_LOCK.
                synchronized (DATABASE_LOCK) {
                    try {
                        getDao().createOrUpdate(this);
                    } catch (SQLException | RuntimeException e) {
                        _persisted.set(false);
                        throw e;
                    }
                }
                // Logged only after createOrUpdate has returned without an exception.
                DpsLog.d(
                        DpsLogCategory.DATABASE,
                        "%s %s@%s persisted.",
                        getClass().getSimpleName(),
                        _collectionId,
                        Integer.toHexString(hashCode()));
            }
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Runs persist on the injected executor. SQL failures are logged; a RuntimeException rethrown
     * by persist is not caught here and reaches the executor.
     */
    public void backgroundPersist() {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
                }
            }
        });
    }
}
