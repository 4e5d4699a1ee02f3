/*
 * Persists dynamic banners in an ORMLite table and keeps them in step with parsed
 * DynamicBannerDescriptor data. The DAO is created lazily from the statically injected
 * PersistenceManager and is shared by all instances, and DATABASE_LOCK is the lock object handed
 * to the superclass. Constructing from a descriptor copies the folio link into _manifestHref.
 * updateWith runs the superclass update without a signal, adds the folio-link and
 * calculated-property changes, and dispatches one combined list. Shared resources load from their
 * own table on the first request.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.enums.AccessState;
import br.com.galvidor.shelf.extra.model.joins.DynamicBannerSharedResource;
import br.com.galvidor.shelf.extra.model.joins.DynamicContentSharedResource;
import br.com.galvidor.shelf.extra.model.vo.DynamicBannerDescriptor;
import br.com.galvidor.shelf.extra.model.vo.EntityDescriptor;
import br.com.galvidor.shelf.extra.model.vo.LinkDescriptor;
import br.com.galvidor.shelf.extra.persistence.ModelObjectCache;
import br.com.galvidor.shelf.extra.persistence.PersistenceManager;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParserException;
import br.com.galvidor.shelf.extra.utils.ModificationKey;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.inject.Inject;

@DatabaseTable
public class DynamicBanner extends DynamicContent<DynamicBanner> {
	@Inject static PersistenceManager _persistenceManager;
	/**
	 * Stays null until the first getDao call.
	 */
	static Dao<DynamicBanner, String> _dao=null;
	public static final Object DATABASE_LOCK = new Object();
	
	public static Dao<DynamicBanner, String> getDao() throws SQLException {
		// The first call builds the DAO through the static PersistenceManager, passing the simple
		// class name, and later calls return that same DAO.
		if(_dao==null)
			_dao = _persistenceManager.createDao(DynamicBanner.class, DynamicBanner.class.getSimpleName());
		return _dao;
	}
	
	/**
	 * Set for each instance by the inject adapter and used only by jsonToDescriptor.
	 */
	@Inject EntityDeliveryServiceParser _entityParser;
	
	/**
	 * Package-private constructor used by the inject adapter; it sets neither the access state nor
	 * the manifest link.
	 */
	DynamicBanner() {
	}
	public DynamicBanner(DynamicBannerDescriptor fromDescriptor) {
		super(fromDescriptor);
		// Banners are marked FREE regardless of what the superclass constructor set.
		_accessState = AccessState.FREE;

		Map<String, LinkDescriptor> links = fromDescriptor.links;
		// Only a link keyed exactly "folio" sets the manifest reference; otherwise _manifestHref
		// is not touched here.
		if(links!=null && links.containsKey("folio")) {
			_manifestHref = links.get("folio").href;
		}
	}
	
	@Override
	public void postConstruct() {
		super.postConstruct();
		try {
			// Registers this object in the DAO's cache under its id, and the cast assumes that
			// cache is a ModelObjectCache. If the DAO cannot be obtained, the failure is only
			// logged and the object stays uncached.
			ModelObjectCache cache = (ModelObjectCache) this.getInternalDao().getObjectCache();
			cache.silentPut(DynamicBanner.class, this.getId(), this);
		} catch(SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a DynamicContent to the ModelObjectCache");
		}
	}
	
	@Override
	public String getType() {
		return DynamicBanner.class.getSimpleName();
	}
	
	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
		return _entityParser.parseDynamicBanner(json);
	}
	
	@Override
	public List<PropertyChange<DynamicBanner>> updateWith(ModificationKey key, Object thiz, EntityDescriptor fromDescriptor,
			boolean dontFireSignal) {

		// Any other descriptor type, including null, fails the instanceof check and is rejected.
		if(!(fromDescriptor instanceof DynamicBannerDescriptor)) {
			throw new IllegalArgumentException("You must provide a DynamicBannerDescriptor to update a DynamicBanner");
		}
		DynamicBannerDescriptor newDBDescriptor = (DynamicBannerDescriptor) fromDescriptor;
		
		// The write lock covers both the superclass update and this class's own changes, so the
		// two form a single update.
		_writeLock.lock();
		List<PropertyChange<DynamicBanner>> changes;
		try {
			// Passing true stops the superclass from dispatching, so listeners receive one
			// combined list below.
			changes = super.updateWith(key, thiz, fromDescriptor, true);
		} catch (RuntimeException e) {
			_writeLock.unlock();
			throw e;
		}
		try {
			// Taken before the manifest link changes and passed to getCalculatedChanges
			// afterwards.
			Queue<Object> calculatedPropertyValues = this.getCalculatedPropertyValues();

			Map<String, LinkDescriptor> links = newDBDescriptor.links;
			if(links!=null && links.containsKey("folio")) {
				String href = links.get("folio").href;
				// The folio href must be non-null. For example, a stored "a" and an incoming "b"
				// record one manifestHref change from "a" to "b"; an equal href records nothing.
				if(!href.equals(_manifestHref)) {
					changes.add(new PropertyChange<DynamicBanner>(this, "manifestHref", _manifestHref, href, thiz));
					_manifestHref = href;
				}
			}
			
			changes.addAll(this.getCalculatedChanges(calculatedPropertyValues, thiz));
			
			if(!changes.isEmpty()) {
				// Any change marks the banner as not yet persisted.
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
			// Unlocking first means listeners run without holding the write lock. If the try block
			// threw, the changes gathered so far are still dispatched.
			if(!changes.isEmpty() && !dontFireSignal) {
				_changedSignal.dispatch(changes);
			}
		}
		
		return changes;
	}
	
	@Override
	protected Dao<DynamicBanner, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	protected Object getDatabaseLock() {
		// Gives the superclass this class's single shared lock object.
		return DATABASE_LOCK;
	}

    /** 
     * {@inheritDoc}
     */
    @Override
    public String toString() {
    	// The hash code tells apart two in-memory objects that share the same id.
    	return "[DynamicBanner "+this.getId()+" -- "+this.hashCode()+"]";
    }

	/**
	 * This method returns unsorted shared resources, loading them from the
	 * database on first use.
	 */
    @Override
	public List<DynamicContentSharedResource> getSharedResources() {
    	// Synchronizing on the flag makes later callers wait while the first one loads.
    	// getAndSet(true) means the query runs at most once per object, even if it fails with
    	// SQLException.
    	synchronized(_haveLoadedSharedResources) {
    		if(!_haveLoadedSharedResources.getAndSet(true)) {
    			try {
    				synchronized(DynamicBannerSharedResource.DATABASE_LOCK) {
	    				// Appends every row whose dynamicContent column refers to this banner,
	    				// holding that table's lock during the query.
	    				_sharedResources.addAll(
	    					DynamicBannerSharedResource.getDao().queryBuilder().where().eq(
	    						"dynamicContent", this).query());
    				}
    			} catch (SQLException e) {
    				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load DynamicBannerSharedResource from Database");
    			}
    		}
    	}
		
		// The read lock only covers returning the reference, and callers receive the list field
		// itself.
		_readLock.lock();
		try {
			return _sharedResources;
		} finally {
			_readLock.unlock();
		}
    }

}
