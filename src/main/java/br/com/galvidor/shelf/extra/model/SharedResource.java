/*
 * An ORMLite-persisted entity that records where a shared resource's files live and how far its
 * download has got, kept as bit flags in _downloadFlags. The statically injected
 * PersistenceManager supplies the DAO and SignalFactory supplies the change signal, so static
 * injection must run before any instance exists, including ones ORMLite builds through the no-arg
 * constructor. Field reads take the per-instance read lock and setters take the write lock.
 * Setters that need a ModificationKey reject an invalid key with IllegalArgumentException, and a
 * changed column clears _persisted. The getOrCreate methods reuse the current state-changing
 * operation when it already has the requested type.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.vo.EntityDescriptor;
import br.com.galvidor.shelf.extra.model.vo.ManifestJsonDescriptor;
import br.com.galvidor.shelf.extra.model.vo.SharedResourceDescriptor;
import br.com.galvidor.shelf.extra.operation.FileListDownloadOperation;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.download.SharedResourceDownloadOperation;
import br.com.galvidor.shelf.extra.operation.download.SharedResourceJsonDownloadOperation;
import br.com.galvidor.shelf.extra.operation.download.SharedResourceJsonParseOperation;
import br.com.galvidor.shelf.extra.persistence.ModelObjectCache;
import br.com.galvidor.shelf.extra.persistence.PersistenceManager;
import br.com.galvidor.shelf.extra.persistence.Persistent;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParserException;
import br.com.galvidor.shelf.extra.utils.ModificationKey;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * <p>
 * 		This entity represents a SharedResource in the system and is used mainly to maintain
 * 		the downloading state of the shared resource, both for creating and locating the item.
 * 	</p>
 * <p>
 * 		The SharedResource objects keep the href to their manifest json: http://shared.example/resource/1234.json
 *	</p>
 */
@DatabaseTable
public class SharedResource extends Entity<SharedResource> implements Purgeable, Persistent {
    
    // static injection --- all the fields must be included
    
    @Inject
    static PersistenceManager _persistenceManager;
    
    @Inject
    static SignalFactory _signalFactory;

    // static persistence members
    
    static Dao<SharedResource, String> _dao = null;
    
    /**
     * Every instance returns this same static object from getDatabaseLock, unlike _lock, which is
     * per instance.
     */
    public static final Object DATABASE_LOCK = new Object();
    
    /**
     * Creates the DAO on the first call while _dao is null and reuses it afterwards; needs static
     * injection done first, since it dereferences _persistenceManager.
     */
    public static Dao<SharedResource, String> getDao() throws SQLException {
	if(_dao == null) {
	    _dao = _persistenceManager.createDao(SharedResource.class, "SharedResource");
	}
	return _dao;
    }

    // persistence members  
        
    @DatabaseField(columnName="lastAccessedTime")
    protected long _lastAccessedTime;
    
    /**
     * Stored as a serialized File; holds the resource's own folder under the cache directory
     * chosen in the constructor.
     */
    @DatabaseField(columnName="tempRoot", dataType=DataType.SERIALIZABLE)
    protected File _tempRoot = null;

    /**
     * Stored in the localRoot column; holds the files directory plus the storage id, the same path
     * getSymbolicLinkTo builds.
     */
    @DatabaseField(columnName="localRoot", dataType=DataType.SERIALIZABLE)
    protected File _root = null;

    /**
     * Bit set of DownloadPart masks; starts at 0 (NOTHING) and changes only through setDownloaded.
     */
    @DatabaseField(columnName="downloadFlags")
    protected int _downloadFlags = DownloadPart.NOTHING.mask;
    
    // lock that synchronizes all fields from the entity
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    /**
     * Getters share _readLock and setters take _writeLock; this is separate from DATABASE_LOCK and
     * _stateChangingOperationLock.
     */
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    // operation-synchronization
    
    private final Object _stateChangingOperationLock = new Object();

    // manifestJson loading
    
    private ManifestJsonDescriptor _manifestJson = null;
    
    // runtime members
    private volatile File _symbolicLinkTo = null;
    
    // change notification
    
    private final SignalFactory.SignalImpl<List<PropertyChange<SharedResource>>> _changedSignal = _signalFactory.createSignal(); 
    
    /**
     * Used by Ormlite when loading an object from persistent storage
     */
    SharedResource() { }
    
    /**
     * Builds a new local record from a server descriptor and gives it a fresh random UUID as its
     * storage id, so each new object gets its own folders.
     */
    public SharedResource(SharedResourceDescriptor desc) {
        super(desc);
        
        _localStorageId = UUID.randomUUID().toString();
        
        // Falls back to internal storage when getExternalFilesDir returns null; the cache
        // directory below follows the same rule.
        File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
        if (externalFilesDir == null) {
            DpsLog.w(DpsLogCategory.DATABASE, "getExternalFilesDir returns null");
            externalFilesDir = MainApplication.getAppContext().getFilesDir();
        }
        // Example: with storage id abc, _root becomes filesDir/abc and _tempRoot becomes
        // cacheDir/abc.
        _root = new File(externalFilesDir, _localStorageId);
        
        File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
        if(cacheDir == null) {
            DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
            cacheDir = MainApplication.getAppContext().getCacheDir();
        }
        _tempRoot = new File(cacheDir, _localStorageId);
        
        // The manifest json href comes from the descriptor's selfHref, and the server's
        // lastModified string is copied as is.
        _manifestJsonHref = desc.selfHref;
        _lastModified = desc.lastModified;
    }
    
    /**
     * Registers this instance in the DAO's object cache under its class and id. An SQLException
     * from getInternalDao is logged and not rethrown, so the object is still usable without the
     * cache entry.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();
        try {
            ((ModelObjectCache)this.getInternalDao().getObjectCache()).silentPut(SharedResource.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an SharedResource to the ModelObjectCache");
        }
    }

    @Override
    public String getType() {
        return "SharedResource";
    }
    
    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        // shared resources don't need this to be implemented
        return null;
    }

    
    /**
     * Requires a valid ModificationKey. Values are compared by reference, so an equal but distinct
     * descriptor still counts as a change, while passing the same object does nothing.
     * _manifestJson is not a column, so this setter leaves _persisted alone.
     */
    public void setManifestJson(ModificationKey key, Object caller, ManifestJsonDescriptor manifestJson) {
        
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        List<PropertyChange<SharedResource>> changes = new ArrayList<PropertyChange<SharedResource>>();
        _writeLock.lock();
        try {
            if (manifestJson != _manifestJson) {
                changes.add(new PropertyChange<SharedResource>(this, "manifestJson", _manifestJson, manifestJson, caller));
                _manifestJson = manifestJson;
            }
            
        } finally {
            _writeLock.unlock();
        }

        // Listeners are notified after the write lock is released, so their code never runs while
        // this instance is write-locked; nothing is dispatched when the value was unchanged.
        if (!changes.isEmpty()) {
            _changedSignal.dispatch(changes);
        }
    }
    
    public ManifestJsonDescriptor getManifestJson() {
        _readLock.lock();
        try {
            return _manifestJson;
        } finally {
            _readLock.unlock();
        }
    }
    
    @Override
    protected Dao<SharedResource, String> getInternalDao() throws SQLException {
      return getDao();
    }

    /**
     * The same static object is returned for every instance, so work guarded by this lock is
     * serialized across all SharedResource objects.
     */
    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    // install states
    
    public static enum DownloadPart {
        
        /**
         *  represents a package that is queryable on the server but has not been actually
         *  downloaded
         */
        NOTHING(0), 
        

        /**
         *  downloadOperations have been initiated
         */
        DOWNLOAD_INITIATED(1),
        
        /**
         * downloaded the json for the entity
         */
        JSON(2), 
        
        /**
         * all the download resources have been downloaded --- equivalent to the fact that the
         * package is installed on this device
         */
        JSON_RESOURCES(4),
        
        /**
         * this entity is in a state of being purged (etc).
         */
        PURGE_IN_PROGRESS(8);
        
        /**
         * Masks are distinct powers of two so parts combine in _downloadFlags; NOTHING is 0 and
         * means no bit is set.
         */
        public final int mask;
        
        DownloadPart(int mask) {
            this.mask = mask;
        }
    }
    
    public String getManifestJsonHref() {
        _readLock.lock();
        try {
            return _manifestJsonHref;
        } finally {
            _readLock.unlock();
        }
    }


    @Override
    public File getRoot() {
        _readLock.lock();
        try {
            return _root;
        } finally {
            _readLock.unlock();
        }
    }

    public File getTempRoot() {
        _readLock.lock();
        try {
            return _tempRoot;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * NOTE: at least one part must be given, otherwise an IllegalArgumentException is thrown.
     */
    public boolean isDownloaded(DownloadPart... parts) {
        _readLock.lock();
        try {

            // Checked inside the try, so the read lock is still released when this throws.
            if (parts.length == 0) {
                throw new IllegalArgumentException("Must specify at least one part");
            }
            
            // All given parts must hold. Example: flags 6 (JSON plus JSON_RESOURCES) with parts
            // JSON and JSON_RESOURCES gives true, while DOWNLOAD_INITIATED gives false.
            for (DownloadPart op: parts) {
                
                switch (op) {
                // NOTHING ends the loop at once with its own answer and skips any later parts; for
                // example, isDownloaded(NOTHING, JSON) with flags 0 returns true.
                case NOTHING:
                    // NOTHING only holds while no flag is set
                    return _downloadFlags == DownloadPart.NOTHING.mask;
                    
                case DOWNLOAD_INITIATED: 
                case JSON:
                case JSON_RESOURCES:
                case PURGE_IN_PROGRESS:
                    if ((_downloadFlags & op.mask) == 0) {
                        return false;
                    }
                    break;
                    
                default:
                    throw new IllegalArgumentException("Unhandled download part: " + op);
                }
            }
            
            return true;
            
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * Tests only the JSON_RESOURCES bit and ignores every other flag.
     */
    public boolean isInstalled() {
        _readLock.lock();
        try {
            return ((_downloadFlags & DownloadPart.JSON_RESOURCES.mask) != 0);
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * NOTHING, DOWNLOAD_INITIATED and PURGE_IN_PROGRESS replace all the flags,
     * JSON and JSON_RESOURCES are added to the current ones.
     * */
    public void setDownloaded(ModificationKey key, DownloadPart... parts) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try {
            
            // preUpdate lets the method clear _persisted only when the flags really changed, so
            // repeating the same parts leaves the row alone.
            int preUpdate = _downloadFlags;
            
            // Parts apply in order, and a replacing part wipes earlier ones. setDownloaded(key,
            // JSON, DOWNLOAD_INITIATED) ends with flags 1, while setDownloaded(key,
            // DOWNLOAD_INITIATED, JSON) ends with 3.
            for (DownloadPart op: parts) {
                
                switch (op) {
                case NOTHING:
                case DOWNLOAD_INITIATED:
                case PURGE_IN_PROGRESS:
                    _downloadFlags = op.mask;
                    break;

                case JSON:
                case JSON_RESOURCES:
                    // Example: with flags 8 and part JSON, the flags are first reset to 0 and then
                    // set to 2, so the result is 2, not 10.
                    if ((_downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) > 0) {
                        // a pending purge is dropped before the part is added
                        _downloadFlags = DownloadPart.NOTHING.mask;
                    }
                    _downloadFlags |= op.mask;
                    break;
                    
                default:
                    throw new IllegalArgumentException("Unhandled install part: " + op);
                }
            }

            if (preUpdate != _downloadFlags) {
                // we need to update the table
                _persisted.set(false);
            }

        } finally {
            _writeLock.unlock();
        }
        
    }
        
    /**
     * Builds the path on the first call and keeps it in the volatile field. The field is not a
     * column, so the path is rebuilt after a reload. It is the files directory plus
     * getLocalStorageId, the same form as _root.
     */
    public File getSymbolicLinkTo() {
        
        _readLock.lock();
        try {
            if(_symbolicLinkTo == null) {
                String sharedResourceFolderName = getLocalStorageId();
                File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
                if (externalFilesDir == null) {
                    DpsLog.w(DpsLogCategory.DATABASE, "getExternalFilesDir returns null");
                    externalFilesDir = MainApplication.getAppContext().getFilesDir();
                }
                _symbolicLinkTo = new File(externalFilesDir, sharedResourceFolderName);
            }
            return _symbolicLinkTo;
        }
        finally{
            _readLock.unlock();
        }
        
    }
    
    public String getLastModified() {
        _readLock.lock();
        try {
            return _lastModified;
        } finally {
            _readLock.unlock();
        }
    }
    
    /**
     * lastModified must be non-null, since equals is called on it; _persisted is cleared only when
     * the value differs. No ModificationKey is needed here.
     */
    public void setLastModified(String lastModified) {
        _writeLock.lock();
        try {
            if(!lastModified.equals(_lastModified)) {
                _lastModified = lastModified;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Serialized on _stateChangingOperationLock. Returns the current state-changing operation when
     * it is already a json download; otherwise returns a new one from _operationFactory. This
     * method does not itself store the new operation as current.
     */
    public SharedResourceJsonDownloadOperation getOrCreateSharedResourceJsonDownloadOperation(Collection collection, DynamicContent dynamicContent) throws IOException {
        synchronized (_stateChangingOperationLock) {
            SharedResourceJsonDownloadOperation operation;
                
            Operation op = this.getCurrentStateChangingOperation();
            
            if (op instanceof SharedResourceJsonDownloadOperation) {
                operation = (SharedResourceJsonDownloadOperation) op;
            } else {
                operation = _operationFactory.createSharedResourceJsonDownloadOperation(collection, dynamicContent, this);
            }
            
            return operation;
        }
        
    }
    
    /**
     * Same reuse-or-create rule, for the json parse operation, which needs only this resource.
     */
    public SharedResourceJsonParseOperation getOrCreateSharedResourceJsonParseOperation() {
        synchronized (_stateChangingOperationLock) {
        SharedResourceJsonParseOperation operation;
        
            Operation op = this.getCurrentStateChangingOperation();
            
            if (op instanceof SharedResourceJsonParseOperation) {
                operation = (SharedResourceJsonParseOperation) op;
            } else {
                operation = _operationFactory.createSharedResourceJsonParseOperation(this);
            }
            
            return operation;
        }
        
    }
    
    /**
     * Same reuse-or-create rule, for the resource download. When an existing operation is reused,
     * the given progressListener is not passed to it here.
     */
    public SharedResourceDownloadOperation getOrCreateSharedResourceDownloadOperation(FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws IOException {
        synchronized (_stateChangingOperationLock) {
        SharedResourceDownloadOperation operation;
        
            Operation op = this.getCurrentStateChangingOperation();
            
            if (op instanceof SharedResourceDownloadOperation) {
                operation = (SharedResourceDownloadOperation) op;
            } else {
                operation = _operationFactory.createSharedResourceDownloadOperation(this, progressListener);
            }
            
            return operation;
        }
    }

    @Override
    public String toString() {
        // Produces the form "[SharedResource id -- hashCode]".
        return "[SharedResource " + getId() + " -- " + SharedResource.this.hashCode() + "]";
    }
    
    /**
     * Set once from a random UUID in the descriptor constructor; it names the per-resource folder
     * under both the files and cache directories.
     */
    @DatabaseField(columnName="localStorageId")
    protected String _localStorageId;
    
    
    /**
     * Taken from the descriptor's selfHref and read through getManifestJsonHref.
     */
    @DatabaseField(columnName="manifestJsonHref")
    protected String _manifestJsonHref;

    /**
     * Server-supplied modification string, compared by value in setLastModified.
     */
    @DatabaseField(columnName="lastModified")
    private String _lastModified;

    
    /**
     * Requires a valid ModificationKey; only an actual change of the time updates the field and
     * clears _persisted.
     */
    @Override
    public void setLastAccessedTime(ModificationKey key, long accessedTime) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try {
            if (_lastAccessedTime != accessedTime) {
                _lastAccessedTime = accessedTime;
                // we need to update the table
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }
    
    @Override
    public long getLastAccessedTime() {
       _readLock.lock();
        try {
            return _lastAccessedTime;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public String getLocalStorageId() {
    
       _readLock.lock();
        try {
            return _localStorageId;
        } finally {
            _readLock.unlock();
        }
    }
}
