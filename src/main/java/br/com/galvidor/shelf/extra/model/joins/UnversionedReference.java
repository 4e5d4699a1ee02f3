package br.com.galvidor.shelf.extra.model.joins;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.Entity;
import br.com.galvidor.shelf.extra.model.FilteredCollection;
import br.com.galvidor.shelf.extra.model.Publication;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationOwner;
import br.com.galvidor.shelf.extra.operation.OperationOwnerDelegate;
import br.com.galvidor.shelf.extra.operation.update.EntityUpdateCheckOperation;
import br.com.galvidor.shelf.extra.persistence.ModelObjectCache;
import br.com.galvidor.shelf.extra.persistence.PersistenceManager;
import br.com.galvidor.shelf.extra.persistence.Persistent;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.ModificationKey;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Keeps track of an entity and allows for the specific modification of its members.
 * <p>
 * The {@link UnversionedReference} holds a current and a latest version of an entity,
 * allowing the application to receive updates of an entity without immediately
 * replacing the version it is currently using.
 * 
 * @param <T> The type of entity being held.
 * 
 * @see Entity
 */
@DatabaseTable
public class UnversionedReference<T extends Entity> implements OperationOwner, Persistent {

	/**
	 * Injected statically (see UnversionedReference$$StaticInjection), so it must be set before
	 * getDao() is first called.
	 */
	@Inject
	static PersistenceManager _persistenceManager;
	
	static Dao<UnversionedReference, String> _dao = null;
	/**
	 * Every createOrUpdate of this table goes through this monitor, so database writes from
	 * different instances run one at a time.
	 */
	public static final Object DATABASE_LOCK = new Object();
	/**
	 * Lazily creates one shared Dao for every instance. The check and the assignment are not
	 * synchronized, so two threads racing here may each create a Dao, and the last write wins.
	 */
	public static Dao<UnversionedReference, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(UnversionedReference.class);
		}
		return _dao;
	}
	
	/**
	 * Stays null until postConstruct() runs, so anything that dispatches before then, such as
	 * update or setLatest, would throw.
	 */
	protected SignalFactory.SignalImpl<List<PropertyChange<UnversionedReference<T>>>> _changedSignal;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	OperationFactory _operationFactory;
	@Inject
	SignalFactory _signalFactory;
	
	@DatabaseField(columnName="forceAutoUpdate")
	private boolean _forceAutoUpdate = false;
	private boolean _tryAutoVisibilityUpdate = false;
	private long _visibilityExpireTimestamp = -1l;
	private boolean _hasPostConstructed = false;
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();
	
	/**
	 * Controls whether the lazy-load of {@link #_currentVersion} has occurred.
	 */
	private final AtomicBoolean _hasLoadedCurrent = new AtomicBoolean(false);
	/**
	 * Controls whether the lazy-load of {@link #_latestVersion} has occurred.
	 */
	private final AtomicBoolean _hasLoadedLatest = new AtomicBoolean(false);
	
	/**
	 * True means the stored row matches memory. Setters clear it, and persist() sets it back
	 * before writing, so only one write happens per change.
	 */
	private final AtomicBoolean _persisted = new AtomicBoolean(false);
	/**
	 * Whether this object has been persisted, but later removed from the Database.
	 * <p> When set to true, {@link #persist()} no longer writes this object.
	 */
	protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
	
	/**
	 * Operation bookkeeping is handed to this delegate, and the OperationOwner methods below
	 * simply forward to it.
	 */
	private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
	/**
	 * Locking object for synchronized access when checking for updates, so that concurrent
	 * callers share a single {@link EntityUpdateCheckOperation} instead of creating additional ones.
	 */
	protected final Object _updateCheckLock = new Object();
	
	/** False for search collections, which are never written to the Database. */
	private final boolean _shouldPersist;
	
	/**
	 * The entity id is also the primary key, so each entity has at most one reference row.
	 */
	@DatabaseField(columnName="entityId", id=true)
	protected String _id;
	@DatabaseField(columnName="currentVersion", foreign=true)
	private T _currentVersion;
	@DatabaseField(columnName="latestVersion", foreign=true)
	private T _latestVersion;
	@DatabaseField(columnName="tryAutoUpdate")
	private boolean _tryAutoUpdate;

	/**
	 * For OrmLite on Android.
	 */
	UnversionedReference() {
		// Rows loaded by OrmLite already exist in the database, so they start clean. Their current
		// and latest versions are foreign stubs until getCurrent or getLatest loads them.
		_persisted.set(true);
		// Search collections are never constructed here, because they are never written to the
		// database.
		this._shouldPersist = true;
	}

	public UnversionedReference(String entityId, T currentVersion) {
		_id = entityId;
		
		_currentVersion = currentVersion;
		_latestVersion = currentVersion;
		
		_tryAutoUpdate = false;
		_forceAutoUpdate = false;
		_tryAutoVisibilityUpdate = false;
		
		_shouldPersist = assignShouldPersist();
		
		// Versions passed to the constructor are complete objects, so the database lazy-load must
		// not replace them.
		_hasLoadedCurrent.set(true);
		_hasLoadedLatest.set(true);
	}

	private boolean assignShouldPersist() {
		// Only a Collection flagged as search returns false; every other entity type returns true.
		return !(_currentVersion instanceof Collection) || !((Collection) _currentVersion).isSearch();
	}

	/**
	 * Gets the entity id that this object is keeping track of
	 *
	 * @return the entity id
	 */
	public String getEntityId() {
		_readLock.lock();
		try {
			return _id;
		} finally {
			_readLock.unlock();
		}
	}
	
	/**
	 * Gets the current version of this entity either from the cache or from the Database
	 *
	 * @return the current
	 */
	public T getCurrent() {
		synchronized (_hasLoadedCurrent) {
			// getAndSet means only the first caller loads. If the query fails, the stub is kept
			// and the load is never retried.
			if (!_hasLoadedCurrent.getAndSet(true) && _currentVersion != null) {
				try {
					// Replaces the id-only foreign stub with the full entity. This happens outside
					// the write lock, while holding only the flag's monitor.
					_currentVersion = (T) Entity.queryForId(_currentVersion.getId(), _currentVersion.getType());
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the current version from Database");
				}	
			}
		}
		_readLock.lock();
		try {
			return _currentVersion;
		} finally {
			_readLock.unlock();
		}
	}
	
	/**
	 * Gets the latest version of this entity either from the cache or from the Database
	 *
	 * @return the latest
	 */
	public T getLatest() {
		synchronized (_hasLoadedLatest) {
			if (!_hasLoadedLatest.getAndSet(true) && _latestVersion != null) {
				try {
					_latestVersion = (T) Entity.queryForId(_latestVersion.getId(), _latestVersion.getType());
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the latest version from Database");
				}	
			}
		}
		_readLock.lock();
		try {
			return _latestVersion;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Checks if this {@link UnversionedReference} should try to auto update or not.
	 * <p>Note that this has a different behavior compared to the forced auto update.
	 *
	 * @return true, if tryAutoUpdate is true
	 * @see {@link #shouldForceAutoUpdate()}
	 */
	public boolean shouldTryAutoUpdate() {
		_readLock.lock();
		try {
			return _tryAutoUpdate;
		} finally {
			_readLock.unlock();
		}
	}
	
	/**
	 * Sets the entity to try to automatically update
	 *
	 * @param shouldTryAutoUpdate true, if should try to automatically update
	 */
	public void setTryAutoUpdate(boolean shouldTryAutoUpdate) {
		_writeLock.lock();
		_tryAutoUpdate = shouldTryAutoUpdate;
		_persisted.set(false);
		_writeLock.unlock();
	}
	
	/**
	 * Checks if this {@link UnversionedReference} should force an auto update.
	 * <p>This is stored in the Database.
	 * <p>Note that this has a different behavior compared to {@link #shouldTryAutoUpdate()}
	 *
	 * @return true, if forcing an auto update is desired
	 * @see {@link #shouldTryAutoUpdate()}
	 */
	public boolean shouldForceAutoUpdate() {
		_readLock.lock();
		try {
			return _forceAutoUpdate;
		} finally {
			_readLock.unlock();
		}	
	}

    /**
     * Sets the entity to force an auto update, unless the current entity is side-loaded.
     *
     * @param shouldForceAutoUpdate the new should force auto update
     */
	public void setForceAutoUpdate(boolean shouldForceAutoUpdate) {
        T current = getCurrent();
        if (current == null || !current.isSideloaded()) {
		    _writeLock.lock();
		    _forceAutoUpdate = shouldForceAutoUpdate;
		    _persisted.set(false);
			_writeLock.unlock();
        }
	}

	/**
	 * Checks if this {@link UnversionedReference} should force a check for an auto update visibility. Currently only works with collections.
	 *
	 * @return true, if a visibility update check is desired
	 * @see {@link #shouldTryAutoUpdate()}
	 */
	public boolean shouldTryAutoVisibilityUpdate() {
		_readLock.lock();
		try {
			return _tryAutoVisibilityUpdate;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Set this {@link UnversionedReference} to need a visibility update check. Currently only works with collections.
	 *
	 * @param shouldTryAutoVisibilityUpdate boolean state to indicate whether this reference should try to auto update visibility.
	 */
	public void setTryAutoVisibilityUpdate(boolean shouldTryAutoVisibilityUpdate) {
		_writeLock.lock();
		_tryAutoVisibilityUpdate = shouldTryAutoVisibilityUpdate;
		_persisted.set(false);
		_writeLock.unlock();
	}
	
	/**
	 * Gets the changed signal.
	 *
	 * @return the changed signal
	 */
	public Signal<List<PropertyChange<UnversionedReference<T>>>> getChangedSignal() {
		return _changedSignal;
	}
	
	/**
	 * Can update.
	 *
	 * @return true, if updatable
	 */
	public boolean canUpdate() {
		// Throws if either version is null.
		return !getCurrent().equals(getLatest());
	}
	
	/**
	 * Gets the visibility expire timestamp, which is a timestamp of when the next visibility
	 * check should take place.
	 *
	 * @return the visibility expire timestamp.
	 */
	public long getVisibilityExpireTimestamp() {
		_readLock.lock();
		try {
			return _visibilityExpireTimestamp;
		} finally {
			_readLock.unlock();
		}
	}
	
	/**
	 * Update the entity to the latest one by setting the current to latest.
	 *
	 * @param userAcknowledged true, if the user acknowledges the update by choice or by manual update <br>
	 *                         false, if the update is done automatically <br>
	 *                         <ul>
	 *                         	<li> If the current version is a collection and update is called by the system, it will only update the collection when its pin state is NONE. </li>
	 *                         </ul>
	 */
	public void update(boolean userAcknowledged) {
		// For automatic updates of a Collection, the update only goes ahead when the pin state is
		// NONE. The cast assumes every Collection here is a FilteredCollection.
		if (userAcknowledged || !(_currentVersion instanceof Collection) || ((FilteredCollection) _currentVersion).isPinStateSet(FilteredCollection.PinState.NONE)) {
			_writeLock.lock();
			try {
				// canUpdate() calls getCurrent and getLatest, which take the read lock. A
				// ReentrantReadWriteLock lets the thread holding the write lock take the read
				// lock, so this does not deadlock.
				if (canUpdate()) {
					T oldValue = _currentVersion;
					_currentVersion = _latestVersion;
					_persisted.set(false);
					_changedSignal.dispatch(PropertyChange.createList(this, "currentVersion", oldValue, _currentVersion));
					backgroundPersist();
				}
			} finally {
				_writeLock.unlock();
			}	
		}
	}
	
	/**
	 * Sets the latest for the entity.
	 *
	 * @param latest the new latest
	 */
	public void setLatest(T latest) {
		_writeLock.lock();
		try {
			// The href comparison uses != on references, so an equal entity whose href is a
			// different String instance still counts as a change.
			if (!latest.equals(getLatest()) || latest.getSelfHref() != getLatest().getSelfHref()) {
				T oldValue = getLatest();
				_latestVersion = latest;
				_persisted.set(false);

				// shell check
				if (!getLatest().isShell() && getCurrent().isShell()) {
					_currentVersion = _latestVersion;
					setUpdateCompleted();
					_changedSignal.dispatch(PropertyChange.createList(this, "currentVersion", oldValue, _currentVersion));
				} else if (_tryAutoVisibilityUpdate || _tryAutoUpdate || _forceAutoUpdate) {
					setUpdateCompleted();
					// Calls update while still holding the write lock; this works because the
					// write lock is reentrant.
					update(true);
				} else {
					_changedSignal.dispatch(PropertyChange.createList(this, "latestVersion", oldValue, _latestVersion));
				}
				backgroundPersist();
			}
		} finally {
			_writeLock.unlock();
		}
	}
	
	/**
	 * Set the visibility expire timestamp which indicates that the entity's visibility should be checked at the timestamp.
	 *
	 * @param expireTimestamp the expire timestamp
	 */
	public void setVisibilityExpireTimestamp(long expireTimestamp) {
		_writeLock.lock();
		this._visibilityExpireTimestamp = expireTimestamp;
		_writeLock.unlock();
	}
	
	
	/**
	 * Returns an operation that will update contents of this model object if there is a new version
	 * fetchable from the server.
	 * <p>
	 * An already running update check operation is returned instead of creating a new one.
	 *
	 * @return an operation that checks if the API has a newer version of this object
	 */
	public EntityUpdateCheckOperation checkForUpdate() {
		return checkForUpdate(false, false);
	}

	/**
	 * Checks for update.
	 *
	 * @param isTopLevelCollection whether or not the checked collection is a top level collection
	 * @param forceVisibilityCheck whether or not the collection check should also check visibility
	 * @return the entity update check operation
	 */
	public EntityUpdateCheckOperation checkForUpdate(boolean isTopLevelCollection, boolean forceVisibilityCheck) {
		// Serialises the check and the creation of the operation, so callers running at the same
		// time get the same running operation.
		synchronized (_updateCheckLock) {
			Operation op = getCurrentStateChangingOperation();
			EntityUpdateCheckOperation operation;
			// If a state-changing operation other than an update check is running, a new check is
			// still created and started.
			if (op instanceof EntityUpdateCheckOperation) {
				operation = (EntityUpdateCheckOperation) op;
			} else {
				if (getCurrent() instanceof Publication) {
					//noinspection unchecked
					op = _operationFactory.createPublicationUpdateCheckOperation((UnversionedReference<Publication>) this);
				} else if (getCurrent() instanceof FilteredCollection) {
					//noinspection unchecked
					op = _operationFactory.createCollectionUpdateCheckOperation((UnversionedReference<FilteredCollection>) this, isTopLevelCollection, forceVisibilityCheck);
				} else {
					op = _operationFactory.createEntityUpdateCheckOperation(this);
				}
				try {
					// A newly created operation should not already be started, so a
					// DoubleStartException is only logged.
					op.start(_executor);
				} catch (Operation.DoubleStartException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
				}
				operation = (EntityUpdateCheckOperation) op;
			}
			return operation;
		}
	}

	/**
	 * Tells the operation that visibility refresh is desired.
	 * <p> This operation is a singleton, and will be resumed before returning.
	 * @return An operation that will refresh the visibility state of the contained entity, if this
	 * object can do so.
	 */
	public EntityUpdateCheckOperation checkForVisibility() {
		synchronized (_updateCheckLock) {
			EntityUpdateCheckOperation operation = null;
			// Returns null for anything that is not a FilteredCollection.
			if (getCurrent() instanceof FilteredCollection) {
				Operation op = getOrCreateCollectionVisibilityCheckOperation();
				op.resume();
				operation = (EntityUpdateCheckOperation) op;
			}
			return operation;
		}
	}

	/**
	 * Returns a registered update check operation, or creates a new collection visibility check operation.
	 *
	 * @return the visibility check operation
	 */
	private EntityUpdateCheckOperation getOrCreateCollectionVisibilityCheckOperation() {
		synchronized (_updateCheckLock) {
			Map<String, Operation<?>> operations = getCurrentOperations();
			EntityUpdateCheckOperation operation;
			// Returns the first registered update check of any kind, which is not necessarily a
			// visibility check.
			for (Operation<?> candidate : operations.values()) {
				if (candidate instanceof EntityUpdateCheckOperation) {
					operation = (EntityUpdateCheckOperation) candidate;
					return operation;
				}
			}
			operation = _operationFactory.createCollectionVisibilityCheckOperation((UnversionedReference<FilteredCollection>) this);
			return operation;
		}
	}
	
	/**
	 * Status update indicating the update is complete. This sets the boolean to not auto update or force auto update
	 */
	public void setUpdateCompleted() {
		_writeLock.lock();
		try {
			if (_tryAutoUpdate) {
				_tryAutoUpdate = false;
				_changedSignal.dispatch(PropertyChange.createList(this, "tryAutoUpdate", true, _tryAutoUpdate));
				_persisted.set(false);
			}
			if (_forceAutoUpdate) {
				_forceAutoUpdate = false;
				_changedSignal.dispatch(PropertyChange.createList(this, "forceAutoUpdate", true, _forceAutoUpdate));
				_persisted.set(false);
			}
			if (_tryAutoVisibilityUpdate) {
				// This flag is not persisted, so no change is dispatched and the persisted flag is
				// left as it is.
				_tryAutoVisibilityUpdate = false;
			}
		} finally {
			_writeLock.unlock();
		}
	}

	@Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}
	
	@Override
	public void postConstruct() {
		this._hasPostConstructed = true;
		// The signal must exist before anything dispatches on it.
		_changedSignal = _signalFactory.createSignal();

		// add this object directly to the object cache in case object cache wasn't initialized.
		try {
			// The cast assumes the Dao's object cache is a ModelObjectCache.
			ModelObjectCache cache = (ModelObjectCache) getDao().getObjectCache();
			cache.silentPut(UnversionedReference.class, getEntityId(), this);
		} catch (SQLException ex) {
			DpsLog.e(DpsLogCategory.DATABASE, ex, "Failed to add an UnversionedReference to the ModelObjectCache");
		}
		backgroundPersist();
	}

	@Override
	public void persist() throws SQLException {
		if (_shouldPersist ) {
			_readLock.lock();
			try {
				// Holds only the read lock, so setters wait until the write finishes. Rows marked
				// as unpersisted are skipped but still count as persisted.
				if(!_persisted.getAndSet(true) && !_unpersisted.get()) {
					synchronized (DATABASE_LOCK) {
						try {
							getDao().createOrUpdate(this);
						} catch (SQLException | RuntimeException e) {
							_persisted.set(false);
							throw e;
						}
					}
					DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%s persisted.", getClass().getSimpleName(), _id, Integer.toHexString(hashCode()));
				}
			} finally {
				_readLock.unlock();
			}
		}
	}

	/**
	 * Runs persist() on the executor, so callers holding the write lock do not block on database
	 * I/O.
	 */
	public void backgroundPersist() {
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					persist();
				} catch (SQLException e) {
					// Here this refers to the Runnable, not the reference.
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
				}
			}

		});
	}
	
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
}
