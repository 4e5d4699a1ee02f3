/*
 * Wraps an unfiltered Collection and presents only the elements that a visibility map from
 * FilteredCollectionData allows. Metadata, entitlement, purchase, refresh and loading calls are
 * forwarded to the wrapped collection. Local storage id, roots, last-accessed time, download flags
 * and pin state are kept here under the inherited read/write locks. These values are loaded from
 * FilteredCollectionData in the constructor and written back by persist(). Setters need a valid
 * ModificationKey and clear _persisted only when a value really changes, and persist() saves the
 * wrapped collection before this object's data. The pin operations are reused when one of the same
 * type is already current, and _operationLock guards that lookup.
 */
package br.com.galvidor.shelf.extra.model;

import android.content.Context;

import br.com.galvidor.shelf.extra.collectionview.controller.LoadAtTarget;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.model.vo.CollectionDescriptor;
import br.com.galvidor.shelf.extra.model.vo.EntityDescriptor;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.PurchaseOperation;
import br.com.galvidor.shelf.extra.operation.RefreshEntitlementsOperation;
import br.com.galvidor.shelf.extra.operation.RefreshOffersOperation;
import br.com.galvidor.shelf.extra.operation.collection.CollectionLoadElementsOperation;
import br.com.galvidor.shelf.extra.operation.collection.CollectionLoadMoreElementsOperation;
import br.com.galvidor.shelf.extra.operation.pinning.ClearPinFlagsOperation;
import br.com.galvidor.shelf.extra.operation.pinning.PinCollectionPagedChunksOperation;
import br.com.galvidor.shelf.extra.operation.pinning.SetPinInProgressOperation;
import br.com.galvidor.shelf.extra.operation.pinning.SetPinnedOperation;
import br.com.galvidor.shelf.extra.operation.pinning.SetPinnedWithErrorOperation;
import br.com.galvidor.shelf.extra.operation.pinning.UnpinCollectionOperation;
import br.com.galvidor.shelf.extra.operation.refresh.EntityRefreshOperation;
import br.com.galvidor.shelf.extra.persistence.ModelObjectCache;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;
import br.com.galvidor.shelf.extra.utils.DatabaseUtils;
import br.com.galvidor.shelf.extra.utils.DpsActivity;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParserException;
import br.com.galvidor.shelf.extra.utils.ModificationKey;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class FilteredCollection extends Collection implements Purgeable {

	/**
	 * The wrapped collection; every proxied getter dereferences it, so it must be set by the
	 * constructor before any of them runs.
	 */
	private Collection _unfilteredCollection = null;
	
	// download flag values
	public enum DownloadPart {
		/** We're totally down */
		NOTHING(0),
		/** We've kicked off the download operation */
		DOWNLOAD_INITIATED(0x01),
		/** We have downloaded enough to render page 0 */
		BROWSE_PAGE(0x02),
		/** We have started a purge */
		PURGE_IN_PROGRESS(0x04);

		/**
		 * Single bit stored in _downloadFlags; NOTHING is the all-clear value 0.
		 */
		public final int mask;

		private DownloadPart(int mask) {
			this.mask = mask;
		}
		
		
	}
	
	// Pin States
	//this is the state value that  pinState __could be__ set to.
	public enum PinState {
		/** We have no state */
		NONE(0x00),
		/** We have started a pin */
		PIN_IN_PROGRESS(0x01),
		/** We have a fully decorated and pinned object */
		PINNED(0x02),
		/** We have a object but some processor (such as tagging or edd) flagged it as bad */
		PINNED_WITH_ERROR(0x04),
		/** We have started a pin silently (no progress displayed) */
		PIN_IN_PROGRESS_SILENT(0x08);

		/**
		 * Value stored whole in _pinState; isPinStateSet tests for equality, so only one of these
		 * states is held at a time.
		 */
		public final int mask;

		private PinState(int mask) {
			this.mask = mask;
		}	
	}
	
	/** The set to which we are persisted. */
	protected String _localStorageId;	
	
	/** The last accessed time. */
	protected long _lastAccessedTime;
	
	/** The download flags. */
	protected int _downloadFlags;
	
	/** The root directory for managed content. */
	protected File _root;
	
	/** 
	 *  The root directory for unmanaged temporary content.
	 */
	protected File _tempRoot;
	
	/** current pin state */
	protected int _pinState;
	
	
	@Inject
	DatabaseUtils _databaseUtils;
		
	/**
	 * Guards the look-up-then-create sequence shared by all the getOrCreate*Operation methods.
	 */
	private final Object _operationLock = new Object();
	
	
	private final FilteredCollectionData _filteredCollectionData;
	
	/**
	 * Built lazily by getChunks and rebuilt by setSideloadedCollectionElements from the wrapped
	 * collection's chunks.
	 */
	private FilteredCollectionChunks _filteredChunks;
	
	
	 /** Get a FilteredCollection id without creating one.
	 *    
	 * @param collectionDescriptor
	 * @return
	 */
    public static String generateId(CollectionDescriptor collectionDescriptor) {
    	// For example, selfHref "/c/1" with no contentVisibilityResponse gives
    	// "FilteredCollection::::/c/1::::NO_HASH", the same id format that isSame rebuilds for
    	// comparison.
    	return FilteredCollection.class.getSimpleName() + "::::" + collectionDescriptor.selfHref + 
    	"::::" + (collectionDescriptor.contentVisibilityResponse == null ? "NO_HASH" : collectionDescriptor.contentVisibilityResponse.hash);		
    }	
	
	public FilteredCollection(Collection collection, FilteredCollectionData filteredCollectionData) {
        super();
        _unfilteredCollection = collection;
		_filteredCollectionData = filteredCollectionData;
		// Sets _id and the six persisted fields from the data object, so getId and the getters are
		// valid straight after construction.
		loadDataFromPersistedFields();
	}   
	
    public Collection getEdsCollection() {
    	return _unfilteredCollection; 
    }
    
    public FilteredCollectionData getFilteredCollectionData() { 
    	return _filteredCollectionData; 
    }
    

	
	
	/**
     * Determines if the Filtered Collection should be visible.  
     * 
     * @return visible - if no visibility map, or no entry for this item.  otherwise return boolean corresponding to this item. 
     */
    public boolean isVisible(){
    	HashMap<String, Boolean> visibilityMap = _filteredCollectionData.getVisibilityMap();
    	// A missing map gives true, and a map without this entity id also gives true. A map
    	// holding the id gives its stored value, so an entry of false hides the collection.
    	return (visibilityMap == null || !visibilityMap.containsKey(getEntityId())  || visibilityMap.get(getEntityId())); 
    	
    }

	// overridden
	public String getLocalStorageId() {
		// Each plain getter below reads its field under the shared read lock so that it never sees
		// a half-finished write.
		_readLock.lock();
		try {
			return _localStorageId;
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
	
	public File getRoot() {
		_readLock.lock();
		try {
			return _root;
		} finally {
			_readLock.unlock();
		}
	}
	
	public void setLastAccessedTime(ModificationKey modificationKey, long lastAccessedTime) {
		// The key is checked before the lock is taken, so a rejected call never blocks other
		// threads.
		if (!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		_writeLock.lock();
		try {
			// Only a real change clears _persisted, which lets persist() skip the write when
			// nothing moved.
			if (_lastAccessedTime != lastAccessedTime) {
				_lastAccessedTime = lastAccessedTime;
	
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
	}

	public long getLastAccessedTime() {
		_readLock.lock();
		try {
			return _lastAccessedTime;
		} finally {
			_readLock.unlock();
		}
	}
	
	// end overridden
	// new methods
	
	public boolean isDownloaded(DownloadPart ...downloadPart) {
		_readLock.lock();
		try {
			// An empty argument list is rejected instead of being treated as true.
			if (downloadPart.length == 0) {
				throw new IllegalArgumentException("Must specify at least one part");
			} else {
				// Every listed part must hold. NOTHING requires the flags to be all zero, and each
				// other part requires its bit to be set. With flags 0x03, the query
				// (DOWNLOAD_INITIATED, BROWSE_PAGE) gives true and the query (PURGE_IN_PROGRESS)
				// gives false.
				for (DownloadPart installPart: downloadPart) {
					switch (installPart) {
					case NOTHING: {
						if (_downloadFlags != 0) {
							return false;
						}
						break;
					}
					
					case DOWNLOAD_INITIATED:
					case BROWSE_PAGE: 
					case PURGE_IN_PROGRESS:{
						if((_downloadFlags & installPart.mask) == installPart.mask) {
							break;
						}
						return false;
					}
					
					default:
						throw new IllegalArgumentException("Unhandled download part: " + installPart);
					}
				}
			}

			return true;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Sets whether the item is downloaded or not, and at what level.
	 * 
	 * @param modificationKey
	 *            the modification key
	 * @param downloadPart
	 *            the level to which to set downloaded
	 */
	public void setDownloaded(ModificationKey modificationKey, DownloadPart ...downloadPart) {
		if (!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		
		_writeLock.lock();
		try {
			// Snapshot used after the loop to decide whether anything changed.
			int oldDownloadFlags = _downloadFlags;
			
			for (DownloadPart installPart: downloadPart) {
				switch (installPart) {
					//clear out whatever is current
					case NOTHING: 
					
					case DOWNLOAD_INITIATED:
					case BROWSE_PAGE:
					case PURGE_IN_PROGRESS:
						// Each part replaces the whole flag word rather than OR-ing into it, so
						// with several parts the last one decides. For example,
						// (DOWNLOAD_INITIATED, BROWSE_PAGE) leaves 0x02, NOTHING leaves 0, and an
						// empty list leaves the flags unchanged.
						_downloadFlags = installPart.mask; 
						break;
						
					default:
						throw new IllegalArgumentException("Unhandled install part: " + installPart);
				}
			
			}

			if (oldDownloadFlags != _downloadFlags) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
	}
	
	/**
	 * Exact comparison: with _pinState 0x02, only PINNED matches, and NONE matches only when the
	 * value is 0.
	 */
	public boolean isPinStateSet(PinState pinState) {
		_readLock.lock();
		try {
			//if it's equal it's set...
			return this._pinState == pinState.mask;		
		} finally {
			_readLock.unlock();
		}		
	}


	/**
	 * Sets the pin state, this is independent of other setting of download...etc
	 * 
	 * @param modificationKey the modification key
	 * @param caller the caller - can be null
	 * @param pinState the pin state to set
	 */
	public void setPinState(ModificationKey modificationKey, Object caller, PinState pinState) {
		if (!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		
		// The change list is filled under the write lock but dispatched after the unlock, so
		// listeners run without holding this object's lock.
		List<PropertyChange<Collection>> changes = new ArrayList<PropertyChange<Collection>>();

		_writeLock.lock();
		try {
			
			int oldPinState = _pinState;
			this._pinState = pinState.mask;
						
			// keep a record of the success of this operation based upon whether or not it changed that value
			if (oldPinState != _pinState) {
				// Records the old and new values boxed, and passes caller through to the listeners
				// as given.
				changes.add(new PropertyChange<Collection>(this, "pinState", Integer.valueOf(oldPinState), Integer.valueOf(_pinState), caller));
	
				_persisted.set(false);
			}
			
		} finally {
			_writeLock.unlock();
		}
		
		if (!changes.isEmpty() ) {
			// Listeners are told only when the state actually changed; setting the same state
			// twice sends one signal.
			_changedSignal.dispatch(changes);
		}		
	}

	public SetPinInProgressOperation getOrCreateSetPinInProgressOperation(boolean isSilent) {
		// Scans the current operations and returns the first SetPinInProgressOperation it finds.
		// Only when none exists does it ask the factory for a new one, so isSilent affects only a
		// newly created operation.
		synchronized (_operationLock) {
		
			// if we already have one, just give that one...
			for (Operation<?> operations : getCurrentOperations().values()) {
				if (operations instanceof SetPinInProgressOperation) {
					return (SetPinInProgressOperation)operations;
				}
			}		
			
			return (_operationFactory.createSetCollectionPinInProgressOperation(this, isSilent));
		}
	}	

	/**
	 * Same reuse rule as above, applied to SetPinnedOperation.
	 */
	public SetPinnedOperation getOrCreateSetPinnedOperation() {
		synchronized (_operationLock) {

			// if we already have one, just give that one...
			for (Operation<?> operations : getCurrentOperations().values()) {
				if (operations instanceof SetPinnedOperation) {
					return (SetPinnedOperation)operations;
				}
			}		

			return (_operationFactory.createSetCollectionPinnedOperation(this));			
		}
	}

	/**
	 * Same reuse rule, applied to SetPinnedWithErrorOperation.
	 */
	public SetPinnedWithErrorOperation getOrCreateSetPinnedWithErrorOperation() {
		synchronized (_operationLock) {

			// if we already have one, just give that one...
			for (Operation<?> operations : getCurrentOperations().values()) {
				if (operations instanceof SetPinnedWithErrorOperation) {
					return (SetPinnedWithErrorOperation)operations;
				}
			}		

			return (_operationFactory.createSetCollectionPinnedWithErrorOperation(this));			
		}
	}

	/**
	 * Same reuse rule, applied to ClearPinFlagsOperation.
	 */
	public ClearPinFlagsOperation getOrCreateClearPinFlagsOperation() {
		synchronized (_operationLock) {

			// if we already have one, just give that one...
			for (Operation<?> operations : getCurrentOperations().values()) {
				if (operations instanceof ClearPinFlagsOperation) {
					return (ClearPinFlagsOperation)operations;
				}
			}		

			return (_operationFactory.createClearPinFlagsOperation(this));			
		}
	}

	
	
	/**
	 * Same reuse rule, applied to the operation that pins paged chunks.
	 */
	public PinCollectionPagedChunksOperation getOrCreatePinPagedChunksOperation() {
		synchronized (_operationLock) {

			// if we already have one, just give that one...
			for (Operation<?> operations : getCurrentOperations().values()) {
				if (operations instanceof PinCollectionPagedChunksOperation) {
					return (PinCollectionPagedChunksOperation)operations;
				}
			}		

			return (_operationFactory.createPinCollectionPagedChunksOperation(this));			
		}
	}
	/**
	 * Same reuse rule, applied to the unpin operation.
	 */
	public UnpinCollectionOperation getOrCreateUnpinOperation() {
		synchronized (_operationLock) {

			// if we already have one, just give that one...
			for (Operation<?> operations : getCurrentOperations().values()) {
				if (operations instanceof UnpinCollectionOperation) {
					return (UnpinCollectionOperation) operations;
				}
			}		

			return (_operationFactory.createUnpinCollectionOperation(this));			
		}
	}



	// end new methods
	
	// proxied methods
	public String getId() { return _id; }
	/**
	 * Matches getSimpleName() of this class, which is the prefix generateId uses, so isSame can
	 * rebuild the id with it.
	 */
	public String getType() { return "FilteredCollection"; }
	/**
	 * From here on, the identity and metadata getters read the wrapped collection rather than this
	 * object.
	 */
	public String getSelfHref() { return _unfilteredCollection.getSelfHref(); }
	public String getEntityId(){ return _unfilteredCollection.getEntityId(); }
	public String getLatestVersionHref() {return _unfilteredCollection.getLatestVersionHref(); }
	public String getName() { return _unfilteredCollection.getName(); }
	public String getVersion() {return _unfilteredCollection.getVersion(); }
	
	public Date getPublished() { return _unfilteredCollection.getPublished(); }
	public Date getCreated() { return _unfilteredCollection.getCreated(); }
	public Date getModified() { return _unfilteredCollection.getModified(); }	
	public Boolean isShell() { return _unfilteredCollection.isShell(); }
	public boolean isSideloaded() { return _unfilteredCollection.isSideloaded(); }
	public UnversionedReference<Publication> getPublication() { return _unfilteredCollection.getPublication(); }
	

	/**
	 * For a search collection, neither the wrapped collection nor this data is saved.
	 */
	public void persist() throws SQLException {
		// the underlying collection is always persisted as well
		if(! _unfilteredCollection.isSearch()){
			// The wrapped collection is saved first; if it throws, this object's data and
			// _persisted are left untouched.
			_unfilteredCollection.persist(); 
			// compareAndSet lets only one caller write, and it skips the write when no setter has
			// cleared the flag since the last save.
			if (_persisted.compareAndSet(false, true)) {
				try {
					saveDataToPersistedFields();
					_filteredCollectionData.persist();
				} catch (SQLException | RuntimeException e) {
					// Resetting the flag on failure makes the next persist() call try the write
					// again.
					_persisted.set(false);
					throw e;
				}
			}
		}		
	}

	public boolean isSimilar(EntityDescriptor entityDescriptor) {
		// Equivalent to isSame: a filtered collection has no looser match.
		return isSame(entityDescriptor);
	}
	
	public boolean isSame(EntityDescriptor entityDescriptor) {
		CollectionDescriptor isSameDescriptor = (CollectionDescriptor) entityDescriptor;
		// Rebuilds the generateId format from the descriptor, choosing the hash when
		// isFilterable() is true, and compares it with this id. The cast requires a
		// CollectionDescriptor argument.
		return getId().equals(getType() + "::::" +  isSameDescriptor.selfHref +  "::::" + (isSameDescriptor.isFilterable() ? isSameDescriptor.contentVisibilityResponse.hash : "NO_HASH"));		
	}
	
	public String getTitle() { return _unfilteredCollection.getTitle(); }
	public String getShortTitle() { return _unfilteredCollection.getShortTitle(); }
	public String getAbstract() { return _unfilteredCollection.getAbstract(); }
	public String getShortAbstract() { return _unfilteredCollection.getShortAbstract(); }
	public String getCategory() { return _unfilteredCollection.getCategory(); }
	public String getDepartment() { return _unfilteredCollection.getDepartment(); }
	public String getAuthor() { return _unfilteredCollection.getAuthor(); }
	public String getAuthorUrl() { return _unfilteredCollection.getAuthorUrl(); }
	public boolean isAd() { return _unfilteredCollection.isAd(); }
	public DynamicSizedImageHref getDynamicThumbnailHref() { return _unfilteredCollection.getDynamicThumbnailHref(); }
	public String getSocialSharingUrl() { return _unfilteredCollection.getSocialSharingUrl(); }
	public List<String> getProductIds() { return _unfilteredCollection.getProductIds(); }
	public boolean isEntitled() { return _unfilteredCollection.isEntitled(); }
	public boolean isEntitled(boolean acceptExpiredEntitlements) { return _unfilteredCollection.isEntitled(acceptExpiredEntitlements); }
	public boolean hasEntitlement () { return _unfilteredCollection.hasEntitlement();	}
	public RefreshEntitlementsOperation refreshEntitlements() { return _unfilteredCollection.refreshEntitlements(); }
	public RefreshOffersOperation refreshOffers() { return _unfilteredCollection.refreshOffers(); }
	public PurchaseOperation purchase(String productId, DpsActivity dpsActivity) { return _unfilteredCollection.purchase(productId, dpsActivity); }
	public boolean isSearch() { return _unfilteredCollection.isSearch(); }	
	public String getSearchKeyword() { return _unfilteredCollection.getSearchKeyword(); }	
	public EntityRefreshOperation refresh() { return _unfilteredCollection.refresh(); }
	
	public List<PropertyChange<Collection>> updateWith(ModificationKey modificationKey, Object caller, EntityDescriptor entityDescriptor, boolean suppressChangeSignal) {
		// The update is applied to the wrapped collection with the signal setting passed through.
		// Its change list is then dispatched again on this object's own signal unless suppressed,
		// and the list is returned either way.
		List<PropertyChange<Collection>> changed = _unfilteredCollection.updateWith(modificationKey, caller, entityDescriptor, suppressChangeSignal);
		if (!changed.isEmpty() && !suppressChangeSignal) {
			_changedSignal.dispatch(changed);
		}
		
		return changed;
	}	

	public EntityDescriptor jsonToDescriptor(InputStream inputStream) throws EntityDeliveryServiceParserException {
		return _unfilteredCollection.jsonToDescriptor(inputStream);
	}
	

		
	
	
	// end proxied methods
	
	@Override
	public void postConstruct() {
		// Creates this object's change signal and registers it in the model cache under its id. A
		// failure there is logged rather than thrown, so construction still completes.
		_hasPostConstructed = true;
		_changedSignal = _signalFactory.createSignal();
		try {
			((ModelObjectCache)getDao().getObjectCache()).silentPut(FilteredCollection.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Collection to the ModelObjectCache");
		}
		
        // Called after the change signal exists.
        createElementAddedSignal();	
	}
	

	@Override
	public CollectionLoadMoreElementsOperation loadMoreElements(ISignalingPagedChunk pagedChunk, ISignalingPagedChunk.LoadMoreOption option) { 
		return _unfilteredCollection.loadMoreElements(pagedChunk, option); 		
	}
	
	
	@Override
	public CollectionLoadElementsOperation loadAtAsync(Collection collection, LoadAtTarget loadAtTarget) { 
		// Passes this rather than the collection argument, so the wrapped collection loads into
		// the filtered view; the argument is ignored.
		return _unfilteredCollection.loadAtAsync(this, loadAtTarget);
	}

	@Override
	public void loadAtSync(LoadAtTarget loadAtTarget) throws Throwable {
		// Loads through the filtered chunk list from getChunks, so the target is located among
		// visible elements.
		getChunks().loadAt(loadAtTarget);
	}
	
	@Override
	// override
	public void setSideloadedCollectionElements(List<CollectionElement> collectionElements) {
		_unfilteredCollection.setSideloadedCollectionElements(collectionElements);
		// Rebuilt after the wrapped collection takes the sideloaded elements, so the filter wraps
		// its new chunks.
		_filteredChunks = _entityFactory.createFilteredCollectionChunks(((CollectionChunks)_unfilteredCollection.getChunks()), _filteredCollectionData.getVisibilityMap(), _signalFactory);
	}
	
	public IChunkList getChunks() {
		_readLock.lock();
		try {
			// Built from the wrapped collection's chunks, which must be a CollectionChunks for the
			// cast to succeed, together with the current visibility map.
			if (_filteredChunks == null) {
				_filteredChunks = _entityFactory.createFilteredCollectionChunks(((CollectionChunks) _unfilteredCollection.getChunks()), _filteredCollectionData.getVisibilityMap(), _signalFactory);
			}
			return _filteredChunks;
		}
		finally {
			_readLock.unlock();
		}
	}	
	
	public OpenTo getOpenTo() { return _unfilteredCollection.getOpenTo(); } 
	public boolean isPinnable() { return _unfilteredCollection.isPinnable(); }	
	public boolean isHorizontalNavigationEnabled(){ return _unfilteredCollection.isHorizontalNavigationEnabled(); }
	public ReadingPosition getReadingPosition() { return _unfilteredCollection.getReadingPosition(); }
	public String getFindElementHref() { return _unfilteredCollection.getFindElementHref(); }
	public DynamicSizedImageHref getDynamicBackgroundHref() {  return _unfilteredCollection.getDynamicBackgroundHref(); }
	public String getBackgroundHref() { return _unfilteredCollection.getBackgroundHref();}
	public Layout getLayout() { return _unfilteredCollection.getLayout(); }
	public boolean isDistilled(Context context) { return _unfilteredCollection.isDistilled(context); }
	public HashMap<String,String> getRestrictedContentMetadataMap() { return _unfilteredCollection.getRestrictedContentMetadataMap();	}	
	public int incrementViewCount() { return _unfilteredCollection.incrementViewCount();	}	
	
	////  collection overrides
	@Override
	public boolean hasFilteredCollection(String id) { return _unfilteredCollection.hasFilteredCollection(id); }	
	
	/**
	 * Cant create FilteredCollection from a FilteredCollection
	 */
	@Override
	public FilteredCollection getOrCreateFilteredCollection(String id) {
		// Nested filtering is refused: the call logs an error and returns null, so callers must
		// handle null.
		DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
		return null;
	}
	
	/**
	 * Cant create FilteredCollection from a FilteredCollection
	 */
	@Override
	public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor desc){
		// Same refusal as the id overload.
		DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
		return null;
	}

	/**
	 * Cant create FilteredCollection from a FilteredCollection
	 */
	@Override
	public FilteredCollection getOrCreateFilteredCollection(FilteredCollectionData desc){
		// Same refusal as the id overload.
		DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
		return null;
	}
	
	
		
	/**
	 * Saves data from the FilteredCollection to the persisted fields in the FilteredCollectionData
	 */
	private void saveDataToPersistedFields() {
		// Copies the six local fields into the data object; persist() calls this just before
		// saving that object.
		_filteredCollectionData.setLocalStorageId(_localStorageId);
		_filteredCollectionData.setLastAccessedTime(_lastAccessedTime);
		_filteredCollectionData.setPinState(_pinState);
		_filteredCollectionData.setRoot(_root);
		_filteredCollectionData.setTempRoot(_tempRoot);
		_filteredCollectionData.setDownloadFlags(_downloadFlags);
	}
	
	/**
	 * Set data from the persisted fields in FilteredCollectionData
	 * to the FilteredCollection, including its _id.
	 */	
	private void loadDataFromPersistedFields() {
        // Mirrors saveDataToPersistedFields and also sets _id from the stored collection id.
        _id = _filteredCollectionData.getCollectionId();
        _localStorageId = _filteredCollectionData.getLocalStorageId();
        _lastAccessedTime = _filteredCollectionData.getLastAccessedTime();
        _pinState = _filteredCollectionData.getPinState();
        _root = _filteredCollectionData.getRoot();
        _tempRoot = _filteredCollectionData.getTempRoot();
        _downloadFlags = _filteredCollectionData.getDownloadFlags();
	}
	
}
