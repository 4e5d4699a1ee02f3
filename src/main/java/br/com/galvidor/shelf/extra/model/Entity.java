/*
 * Base model for a stored content entity: it holds descriptor metadata mapped to an ORMLite row
 * and tracks the operations running against it. An instance comes either from the database through
 * the no-argument constructor or from an EntityDescriptor, and postConstruct must run next to
 * create the change signal and the publication reference. updateWith requires a valid modification
 * key and diffs a new descriptor against the fields under the write lock. It returns and signals
 * the changes and marks the entity for writing, while the getters take the read lock. persist and
 * backgroundPersist write the row through a subclass's DAO and lock, and refresh starts or reuses
 * an EntityRefreshOperation found through the operation delegate.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.model.vo.EntityDescriptor;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationOwner;
import br.com.galvidor.shelf.extra.operation.OperationOwnerDelegate;
import br.com.galvidor.shelf.extra.operation.refresh.EntityRefreshOperation;
import br.com.galvidor.shelf.extra.persistence.Persistent;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParserException;
import br.com.galvidor.shelf.extra.utils.ModificationKey;
import br.com.galvidor.shelf.extra.utils.PrimitiveUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * T is the concrete subclass type; it types the change signal and the DAO used by persist.
 */
public class Entity<T extends Entity> implements OperationOwner, Persistent {

    /**
     * Created in postConstruct and null before it, so getChangedSignal and any updateWith that
     * dispatches depend on postConstruct having run.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

    @Inject
    EntityFactory _entityFactory;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    OperationFactory _operationFactory;

    //
    //  Entity fields
    //

    // Stored as "<type>::::<selfHref>"
    @DatabaseField(columnName = "id",
            id = true)
    protected String _id = "";
    /**
     * _type and _selfHref are not columns; splitId derives them from _id on demand.
     */
    protected String _type;
    protected String _selfHref;
    @DatabaseField(columnName = "entityId",
            indexName = "entityQueryIndex")
    private String _entityId;

    @DatabaseField(columnName = "publicationId",
            foreign = true)
    private UnversionedReference<Publication> _publication;
    /**
     * Held only in memory; postConstruct and updateWith build _publication from it.
     */
    private String _publicationId;

    @DatabaseField(columnName = "latestVersion")
    protected String _latestVersionHref;

    @DatabaseField(columnName = "name")
    private String _name;
    @DatabaseField(columnName = "version")
    private String _version;
    @DatabaseField(columnName = "published",
            indexName = "entityQueryIndex")
    private Date _published;
    @DatabaseField(columnName = "created")
    private Date _created;
    @DatabaseField(columnName = "modified",
            indexName = "entityQueryIndex")
    private Date _modified;

    @DatabaseField(columnName = "isShell")
    private boolean _isShell = false;
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    protected boolean _hasPostConstructed = false;
    /**
     * _persisted true means the row needs no write; persist also skips the write while
     * _unpersisted is set.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
    /**
     * While this flag is false, the first getPublication call reloads _publication from the
     * database.
     */
    private AtomicBoolean _haveLoadedPublication = new AtomicBoolean(false);
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
    /**
     * Serializes refresh so concurrent callers cannot both pass the running-operation check and
     * each start one.
     */
    protected final Object _refreshLock = new Object();

    private final boolean _isSideloaded;

    /**
     * Creates an entity that is already persisted, e.g. one loaded from the database
     */
    public Entity() {
        // A loaded entity already matches its row, so only a later change from updateWith makes
        // persist write.
        _persisted.set(true);
        _isSideloaded = false;
    }


    /**
     * Creates an entity from a descriptor
     *
     * @param itemDescriptor
     */

    public Entity(EntityDescriptor itemDescriptor) {
        // Both flags start true, so getPublication returns the reference built in postConstruct
        // instead of querying the database.
        _haveLoadedCurrentStateChangingOperation.set(true);
        _haveLoadedPublication.set(true);

        // Set entity fields
        _id = getType() + "::::" + itemDescriptor.selfHref;
        _entityId = itemDescriptor.entityId;
        _publicationId = itemDescriptor.publicationId;
        // When both links exist browsePageLatestVersion wins; with neither, or with no links map,
        // _latestVersionHref stays null.
        if (itemDescriptor.links != null) {
            if (itemDescriptor.links.containsKey("browsePageLatestVersion")) {
                _latestVersionHref = itemDescriptor.links.get("browsePageLatestVersion").href;
            } else if (itemDescriptor.links.containsKey("latestVersion")) {
                _latestVersionHref = itemDescriptor.links.get("latestVersion").href;
            }
        }
        _name = itemDescriptor.name;
        _version = itemDescriptor.version;
        _published = itemDescriptor.published;
        _created = itemDescriptor.created;
        _isShell = PrimitiveUtils.safeAssign(itemDescriptor.isShell);
        // A missing published date falls back to epoch zero, so the indexed published column is
        // filled for descriptor-built entities.
        if (_published == null) {
            _published = new Date(0);
        }
        // Forcing a shell's modified date to epoch zero means any real modified date in a later
        // updateWith differs from it and is recorded as a change.
        if (_isShell) {
            _modified = new Date(0);
        } else {
            _modified = itemDescriptor.modified;
        }

        // _unpersisted is only set here, so a sideloaded entity is never written by persist for
        // its whole lifetime.
        _isSideloaded = itemDescriptor.isSideloaded;
        _unpersisted.set(itemDescriptor.isSideloaded);
    }


    /**
     * Looks among content elements first and, when none matches, picks the DAO for Publication,
     * Layout, CardTemplate or SharedResource by type name; any other type yields null.
     */
    public static Entity<?> queryForId(String id, String type) throws SQLException {
        Entity<?> element = ContentElement.queryById(id, type);
        Entity entity;

        if (element != null) {
            entity = element;

        } else {
            switch (type) {
                case "Publication":
                    entity = Publication.getDao().queryForId(id);
                    break;
                case "Layout":
                    entity = Layout.getDao().queryForId(id);

                    break;
                case "CardTemplate":
                    entity = CardTemplate.getDao().queryForId(id);
                    break;
                case "SharedResource":
                    entity = SharedResource.getDao().queryForId(id);
                    break;
                default:
                    entity = null;
            }
        }

        return entity;
    }

    /**
     * Starts a refresh if one isn't already underway
     */
    public EntityRefreshOperation refresh() {
        // Only an existing EntityRefreshOperation is reused; any other current state-changing
        // operation does not prevent a new refresh from being created and started.
        synchronized (_refreshLock) {
            Operation op = getCurrentStateChangingOperation();
            if (op instanceof EntityRefreshOperation) {
                return (EntityRefreshOperation) op;
            } else {
                op = _operationFactory.createEntityRefreshOperation(this);
                try {
                    op.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    // A freshly created operation is not expected to be started already, so the
                    // error is only logged and the operation is still returned.
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
                return (EntityRefreshOperation) op;
            }
        }
    }

    /**
     * This one is for children to override
     *
     * @param in
     * @return
     * @throws br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParserException
     */
    public EntityDescriptor jsonToDescriptor(InputStream in) throws EntityDeliveryServiceParserException {
        // The base type parses nothing and returns null.
        return null;
    }

    /**
     * Each non-null descriptor field that differs from the current value is copied in and recorded
     * as a PropertyChange with the old value, the new value and object; null descriptor fields
     * leave values untouched. For example, name "B" against a current "A" with every other
     * descriptor field null and no links yields one change, name A to B. Any change clears
     * _persisted so the next persist writes the row.
     */
    public List<PropertyChange<T>> updateWith(ModificationKey key, Object object, EntityDescriptor itemDescriptor, boolean canSuppressChangeSignal) {
        // The key check runs before the lock is taken, so a rejected caller changes nothing and
        // triggers no signal.
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        _writeLock.lock();
        List<PropertyChange<T>> changeList = new ArrayList<>();
        try {
            if (itemDescriptor.entityId != null && (_entityId == null || !(_entityId.equals(itemDescriptor.entityId)))) {
                changeList.add(new PropertyChange(this, "entityId", _entityId, itemDescriptor.entityId, object));
                _entityId = itemDescriptor.entityId;
            }
            if (itemDescriptor.publicationId != null && (_publicationId == null || !(_publicationId.equals(itemDescriptor.publicationId)))) {
                changeList.add(new PropertyChange(this, "publicationId", _publicationId, itemDescriptor.publicationId, object));
                _publicationId = itemDescriptor.publicationId;
                // As in postConstruct, SharedResource uses the raw publication id and other types
                // use "urn:" plus the id.
                _publication = _entityFactory.getOrCreateUnversionedReference(this instanceof SharedResource ? _publicationId : "urn:" + _publicationId, null);
            }
            // As in the constructor, "browsePageLatestVersion" takes priority over "latestVersion".
            String latestVersionKey = (itemDescriptor.links != null && itemDescriptor.links.get("browsePageLatestVersion") != null) ? "browsePageLatestVersion" : "latestVersion";
            if (itemDescriptor.links != null && itemDescriptor.links.get(latestVersionKey) != null) {
                String newUri = itemDescriptor.links.get(latestVersionKey).href;
                if (!(newUri.equals(_latestVersionHref))) {
                    changeList.add(new PropertyChange(this, "latestVersion", _latestVersionHref, newUri, object));
                    _latestVersionHref = newUri;
                }
            }
            if ((itemDescriptor.name != null) && (!itemDescriptor.name.equals(_name))) {
                changeList.add(new PropertyChange(this, "name", _name, itemDescriptor.name, object));
                _name = itemDescriptor.name;
            }
            if ((itemDescriptor.version != null) && (!itemDescriptor.version.equals(_version))) {
                changeList.add(new PropertyChange(this, "version", _version, itemDescriptor.version, object));
                _version = itemDescriptor.version;
            }
            if ((itemDescriptor.published != null) && (!itemDescriptor.published.equals(_published))) {
                changeList.add(new PropertyChange(this, "published", _published, itemDescriptor.published, object));
                _published = itemDescriptor.published;
            }
            if ((itemDescriptor.created != null) && (!itemDescriptor.created.equals(_created))) {
                changeList.add(new PropertyChange(this, "created", _created, itemDescriptor.created, object));
                _created = itemDescriptor.created;
            }
            if ((itemDescriptor.modified != null) && (!itemDescriptor.modified.equals(_modified))) {
                changeList.add(new PropertyChange(this, "modified", _modified, itemDescriptor.modified, object));
                _modified = itemDescriptor.modified;
            }
            // The descriptor's isShell is compared as an object against the boxed primitive field.
            if ((itemDescriptor.isShell != null) && (!itemDescriptor.isShell.equals(_isShell))) {
                changeList.add(new PropertyChange(this, "isShell", _isShell, itemDescriptor.isShell, object));
                _isShell = itemDescriptor.isShell;
            }

            // We should have some functionality here that updates all of the contents or merges in
            // any new contents from the itemDescriptor.
            if (!changeList.isEmpty()) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();

            // Dispatch happens after the write lock is released, so listeners run without it;
            // because this sits in finally, changes applied before an exception are still
            // signalled.
            if ((!changeList.isEmpty()) && (!canSuppressChangeSignal)) {
                _changedSignal.dispatch(changeList);
            }
        }

        return changeList;
    }


    /**
     * Each id getter calls splitId first so _type and _selfHref are filled before they are read.
     */
    public String getId() {
        splitId();

        return _id;
    }

    public String getType() {
        splitId();

        return _type;
    }

    public String getSelfHref() {
        splitId();

        return _selfHref;
    }

    /**
     * Splits _id only while _selfHref is null and the separator is present: "Layout::::/a/b" gives
     * _type "Layout" and _selfHref "/a/b". An id without the separator leaves both null.
     */
    protected void splitId() {
        synchronized (_id) {
            if ((_selfHref == null) && _id.contains("::::")) {
                String[] idParts;
                idParts = _id.split("::::");
                _type = idParts[0];
                _selfHref = idParts[1];
            }
        }
    }

    public String getEntityId() {
        _readLock.lock();
        try {
            return _entityId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getLatestVersionHref() {
        _readLock.lock();
        try {
            return _latestVersionHref;
        } finally {
            _readLock.unlock();
        }
    }

    public String getName() {
        _readLock.lock();
        try {
            return _name;
        } finally {
            _readLock.unlock();
        }
    }

    public String getVersion() {
        _readLock.lock();
        try {
            return _version;
        } finally {
            _readLock.unlock();
        }
    }

    public Date getPublished() {
        _readLock.lock();
        try {
            return _published;
        } finally {
            _readLock.unlock();
        }
    }

    public Date getCreated() {
        _readLock.lock();
        try {
            return _created;
        } finally {
            _readLock.unlock();
        }
    }

    public Date getModified() {
        _readLock.lock();
        try {
            return _modified;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The primitive field is boxed on return, so this never yields null.
     */
    public Boolean isShell() {
        _readLock.lock();
        try {
            return _isShell;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isSideloaded() {
        _readLock.lock();
        try {
            return _isSideloaded;
        } finally {
            _readLock.unlock();
        }
    }

    public UnversionedReference<Publication> getPublication() {
        synchronized (_haveLoadedPublication) {
            // getAndSet marks the load as done before querying, so a failed query is only logged,
            // not retried, and _publication keeps its earlier value.
            if (!_haveLoadedPublication.getAndSet(true)) {
                try {
                    synchronized (UnversionedReference.DATABASE_LOCK) {
                        _publication = UnversionedReference.getDao().queryForId(_publication.getEntityId());
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load Unversioned Publication reference from Database");
                }
            }
        }

        _readLock.lock();
        try {
            return _publication;
        } finally {
            _readLock.unlock();
        }
    }

    public Signal<List<PropertyChange<T>>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * _hasPostConstructed is set first, so shouldPostConstruct reports false from here on.
     */
    @Override
    public void postConstruct() {
        _hasPostConstructed = true;

        _changedSignal = _signalFactory.createSignal();

        // A loaded row already has _publication, so only descriptor-built entities build it here.
        // A Publication keys the reference by its own entity id and passes itself; SharedResource
        // uses the raw publication id and other types prefix it with "urn:". With no publication
        // id, _publication stays null.
        if (_publication == null) {
            if (this instanceof Publication) {
                _publication = _entityFactory.getOrCreateUnversionedReference(getEntityId(), (Publication) this);
            } else if (_publicationId != null) {
                if (this instanceof SharedResource) {
                    _publication = _entityFactory.getOrCreateUnversionedReference(_publicationId, null);
                } else {
                    _publication = _entityFactory.getOrCreateUnversionedReference("urn:" + _publicationId, null);
                }
            }
        }
    }


    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    /**
     * The read lock blocks updateWith from changing fields mid-write. The getAndSet marks the
     * entity persisted before writing, so concurrent callers do not write twice; a failed write
     * clears the mark again, so a later persist retries it.
     */
    @Override
    public void persist() throws SQLException {
        _readLock.lock();
        try {
            // For a sideloaded entity the getAndSet still sets _persisted, but the _unpersisted
            // check skips the write.
            if (!(_persisted.getAndSet(true)) && !_unpersisted.get()) {
                // getDatabaseLock and getInternalDao return null in this base type, so a subclass
                // that is persisted must override both.
                synchronized (getDatabaseLock()) {
                    try {
                        getInternalDao().createOrUpdate((T) this);
                    } catch (SQLException | RuntimeException e) {
                        _persisted.set(false);
                        throw e;
                    }
                }
                DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%s persisted.", this.getClass().getSimpleName(), this._id, Integer.toHexString(this.hashCode()));
            }
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Queues persist on the injected executor and returns at once; SQLExceptions are logged, while
     * runtime exceptions are left to the executor.
     */
    public void backgroundPersist() {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", Entity.this);
                }
            }
        });
    }

    /**
     * Subclasses return their ORMLite DAO; persist calls it while holding getDatabaseLock.
     */
    protected Dao<T, String> getInternalDao() throws SQLException {
        return null;
    }

    protected Object getDatabaseLock() {
        return null;
    }

    /**
     * Operation tracking and key validation are forwarded to the delegate, which refresh and
     * updateWith rely on.
     */
    public Map<String, Operation<?>> getCurrentOperations() {
        return _operationOwnerDelegate.getCurrentOperations();
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }

    @Override
    public String toString() {
        String ret = this.getClass().getName() + ":" + getId();
        if(this.isShell()) {
            ret += " [shell]";
        }
        return ret;
    }

    /**
     * isSimilar defaults to isSame, which compares the id against this entity's type, the
     * separator and the descriptor's selfHref, so only selfHref can differ between descriptors.
     */
    public boolean isSimilar(EntityDescriptor desc) {
        return isSame(desc);
    }

    public boolean isSame(EntityDescriptor desc) {
        return getId().equals(getType() + "::::" + desc.selfHref);
    }

}
