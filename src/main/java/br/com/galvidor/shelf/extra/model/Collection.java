/*
 * Keeps one collection of content as an ORMLite row and holds the paged element chunks and the
 * card matrix that lays those elements out for browsing. An instance is built either empty, for
 * database loading, or from a CollectionDescriptor. Dependency injection must then run, followed
 * by postConstruct, which creates the chunks, resolves the layout and hooks signal handlers.
 * updateWith merges later descriptors under the write lock and turns each differing field into a
 * PropertyChange that is dispatched on _changedSignal. Elements added to the leading chunk flow
 * through loadCardsIntoMatrix into the matrix via LayoutAlgorithm, and layout change or invalidate
 * signals drop the matrix so it is rebuilt lazily. Load, load-more and refresh requests reuse a
 * running operation of the same type, or else start a new one.
 */
package br.com.galvidor.shelf.extra.model;

import android.content.Context;

import br.com.galvidor.shelf.extra.browseview.LayoutAlgorithm;
import br.com.galvidor.shelf.extra.collectionview.controller.LoadAtTarget;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.entitlement.Entitlement;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.joins.LayoutCardTemplate;
import br.com.galvidor.shelf.extra.model.vo.CollectionDescriptor;
import br.com.galvidor.shelf.extra.model.vo.ElementsDescriptor;
import br.com.galvidor.shelf.extra.model.vo.EntityDescriptor;
import br.com.galvidor.shelf.extra.model.vo.LayoutDescriptor;
import br.com.galvidor.shelf.extra.model.vo.LinkDescriptor;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.collection.CollectionLoadElementsOperation;
import br.com.galvidor.shelf.extra.operation.collection.CollectionLoadMoreElementsOperation;
import br.com.galvidor.shelf.extra.operation.refresh.CollectionRefreshOperation;
import br.com.galvidor.shelf.extra.operation.refresh.EntityRefreshOperation;
import br.com.galvidor.shelf.extra.persistence.ModelObjectCache;
import br.com.galvidor.shelf.extra.persistence.PersistenceManager;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParserException;
import br.com.galvidor.shelf.extra.utils.FileUtils;
import br.com.galvidor.shelf.extra.utils.ModificationKey;
import br.com.galvidor.shelf.extra.utils.PrimitiveUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Databound entity that represents a Collection.
 */
@DatabaseTable
public class Collection extends ContentElement<Collection> {
    /**
     * The injected instance fields are null until the members injector runs, so constructors
     * cannot use them; postConstruct and later methods can.
     */
    @Inject
    EntityDeliveryServiceParser _entityParser;

    @Inject
    EntityFactory _entityFactory;

    @Inject
	FileUtils _fileUtils;

    @Inject
	DeviceUtils _deviceUtils;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    EntitlementService _entitlementService;

	/**
	 * The static field is filled by static injection, and getDao needs it on its first call.
	 */
	@Inject static PersistenceManager _persistenceManager;

    /**
     * The DAO is created lazily and shared by every Collection instance; null means it has not
     * been created yet.
     */
    static Dao<Collection,String> _dao = null;

    /**
     * Null means the descriptor never supplied a value; isPinnable treats null as false.
     */
    @DatabaseField(columnName = "allowDownload")
    private Boolean _allowDownload = null;

    /**
     * This is a single class-wide lock object, and getDatabaseLock returns it for this entity
     * type.
     */
    public final static Object DATABASE_LOCK = new Object();

    /**
     * The descriptor constructor sets true whenever the descriptor leaves horizontalNavigation
     * unset.
     */
    @DatabaseField(columnName = "horizontalNavigation")
    private Boolean _isHorizontalNavigationEnabled = null;

	/**
	 * The matrix is stored in serialized form. Null means it must be rebuilt, and the layout
	 * signal handlers set it back to null.
	 */
	@DatabaseField(columnName = "cardMatrix", dataType=DataType.SERIALIZABLE)
    private CardMatrix _matrix = null;

    /**
     * The chunk list is not a database column; postConstruct or getChunks creates it.
     */
    private CollectionChunks _chunks;
	/**
	 * Because the field is foreign, a row loaded from the database holds only the layout id, and
	 * getLayout later reloads the full Layout once.
	 */
	@DatabaseField(columnName = "layoutId", foreign=true)
    private Layout _layout;
	@DatabaseField(columnName = "readingPosition")
    private ReadingPosition _readingPosition = null;
	@DatabaseField(columnName = "findElementHref")
    private String _findElementHref = null;
	@DatabaseField(columnName = "backgroundHref", dataType=DataType.SERIALIZABLE)
    private DynamicSizedImageHref _backgroundHref = null;

	/**
	 * The count is only changed by incrementViewCount, under the write lock.
	 */
	@DatabaseField(columnName = "openCount")
	private int _openCount = 0;

	@DatabaseField(columnName = "restrictedContentMetadataMap", dataType=DataType.SERIALIZABLE)
	protected HashMap<String, String> _restrictedContentMetadataMap = null;

	/**
	 * Null is read as false by isIssue.
	 */
	@DatabaseField(columnName = "isIssue")
	protected Boolean _isIssue =  null;

	/**
	 * Filtered views are keyed by visibility hash, and "NO_HASH" is the key when no hash exists.
	 */
	private Map<String,FilteredCollection> _filteredCollection = new HashMap<String,FilteredCollection>();

	/**
	 * The flag stays false for rows loaded through the no-argument constructor, which makes
	 * getLayout fetch the full Layout row. Once it has been set to true, no reload happens.
	 */
	private AtomicBoolean _hasLoadedLayout = new AtomicBoolean(false);

    /**
     * This lock guards matrix creation and moving the elements-added handler between chunks.
     */
    private Object _matrixLock = new Object();

    /**
     * Each handler is created and registered at most once, and null means it is not yet
     * registered.
     */
    private Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = null;
    private Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = null;

    /**
     * These three descriptor parts are held only between the descriptor constructor and
     * postConstruct, which turns them into a layout and a paged chunk.
     */
    private LinkDescriptor _layoutLink = null;
    private ElementsDescriptor _elementsDescriptor = null;
    private LayoutDescriptor _layoutDescriptor = null;

    /**
     * Search collections are never written to the database, because persist skips them.
     */
    private boolean _isSearch;
    private String _searchKeyword;

    ////////////////////////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTION
	////////////////////////////////////////////////////////////////////////////////////////////////

	public Collection() {
		// This constructor is used when a row is read from the database. The persisted columns are
		// filled afterwards, and the search state defaults to off.
		super();
        _isSearch = false;
        _searchKeyword = null;
	}

	public Collection(CollectionDescriptor desc) {
		super(desc);

        _isSearch = PrimitiveUtils.safeAssign(desc.isSearch);
        _searchKeyword = desc.searchKeyword;

        _allowDownload = desc.allowDownload;
        // OpenTo.parse falls back to BROWSE_PAGE for null or unknown strings.
        _openTo = OpenTo.parse(desc.openTo);

        // An unknown or missing reading position becomes RETAIN.
        _readingPosition = ReadingPosition.parse(desc.readingPosition);

		// A missing flag enables horizontal navigation, and only an explicit false disables it.
		_isHorizontalNavigationEnabled = desc.horizontalNavigation == null || desc.horizontalNavigation;

        // The layout here comes from the descriptor, so getLayout must not reload it from the
        // database.
        _hasLoadedLayout.set(true);
        _layoutDescriptor = desc.layout;

        if(desc.elements != null) {
            _elementsDescriptor = desc.elements;
        }

		if(desc.links != null) {
			Map<String, LinkDescriptor> links = desc.links;

			if(links.containsKey("findElement")) {
				_findElementHref = links.get("findElement").href;
			}

			if(links.containsKey("background")) {
				_backgroundHref = new DynamicSizedImageHref(links.get("background"));
			}

            if(links.containsKey("layout")) {
                _layoutLink = links.get("layout");
            }

            // The browsePage link is only a fallback, used when the superclass constructor left no
            // latest version href.
            if(_latestVersionHref == null && desc.links.containsKey("browsePage")) {
                _latestVersionHref = desc.links.get("browsePage").href;
            }
		}

		_restrictedContentMetadataMap = desc.restrictedCollectionMap;
	}

	/**
	 * Takes the second "::::"-separated segment of the id and prefixes it with the Collection
	 * type. For example "Filtered::::abc::::h1" becomes "Collection::::abc". A null id yields
	 * null, and an id with no separator throws ArrayIndexOutOfBoundsException.
	 */
	public static String getCollectionIdFromFilteredCollectionId(String filteredCollectionId) {
		String collectionId = null;
		if(filteredCollectionId != null) {
			String[] splitOnSeparator = filteredCollectionId.split("::::");
			String collectionHref = splitOnSeparator[1];
			collectionId = "Collection" + "::::" + collectionHref;
		}
		return collectionId;
	}

    ////////////////////////////////////////////////////////////////////////////////////////////////
	// INITIALIZE
	////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void postConstruct() {
        // The superclass setup runs first, then this instance is registered in the DAO's object
        // cache under its id. A SQLException at that step is only logged.
        super.postConstruct();

        try {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(Collection.class, this.getId(), this);
        } catch(SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Collection to the ModelObjectCache");
        }

        // Chunks are created here because _entityFactory is only usable after injection.
        _chunks = _entityFactory.createCollectionChunks(this);
        // Only a collection without a stored layout resolves one. A non-shell layout descriptor is
        // used first, otherwise the layout link is parsed into a descriptor. attachLayoutHandlers
        // also marks the layout as loaded, even when it stays null.
        if(_layout == null) {
            if(_layoutDescriptor != null && !_layoutDescriptor.isShell) {
                _layout = _entityFactory.getOrCreateLayout(_layoutDescriptor);
            } else if(_layoutLink != null) {
                _layout = _entityFactory.getOrCreateLayout(_entityParser.linkToLayoutDescriptor(_layoutLink));
            }
            attachLayoutHandlers(null, _layout);
        }

        // A paged chunk is only created when the descriptor actually carried elements.
        if(_elementsDescriptor != null && _elementsDescriptor.elements != null) {
            _chunks.createPagedChunk(_elementsDescriptor);
        }

        // This registration runs last, so that the chunks and the leading chunk it depends on
        // already exist.
        createElementAddedSignal();
    }

    /**
     * Shell collections get no handlers. The elements-added handler needs a leading chunk, and the
     * merge handler needs a chunk list. The null checks let initializeMatrix and the merge path
     * call this again without registering a handler twice.
     */
    protected void createElementAddedSignal() {
        if(isShell()) {
            return;
        }

        if(_elementsAddedHandler == null && getLeadingChunk() != null) {
            _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>() {
                @Override
                public void onDispatch(ChunkElementsAddedData data) {
                    loadCardsIntoMatrix(data);
                }
            };
            getLeadingChunk().getElementsAddedSignal().add(_elementsAddedHandler);
        }
        if(_chunkMergedHandler == null && getChunks() != null) {
            _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {
                @Override
                public void onDispatch(PropertyChange<IChunkList> change) {
                    updateElementsAddedSignalToNewChunk(change);
                }
            };
            getChunks().getChunkMergedSignal().add(_chunkMergedHandler);
        }
    }

    @Override
    public String getType() {
        return "Collection";
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
	// GETTERS / SETTERS
	////////////////////////////////////////////////////////////////////////////////////////////////

	public static enum OpenTo {
		CONTENT_VIEW("contentView"),
		BROWSE_PAGE("browsePage");

		public final String parseValue;

		OpenTo(String parseValue) {
			this.parseValue = parseValue;
		}

		static public OpenTo parse(String parseValue)
		{
			// A null or unknown string matches no constant, logs a warning and falls back to
			// BROWSE_PAGE.
			for (OpenTo openTo : OpenTo.values()) if (openTo.parseValue.equals(parseValue)) return openTo;
			DpsLog.w(DpsLogCategory.PARSING, "Found invalid OpenTo value on Collection: %s", parseValue);
			return BROWSE_PAGE;
		}

		@Override public String toString() { return parseValue; }
	}
    @DatabaseField(columnName = "openTo")
	private OpenTo _openTo;

    public static enum ReadingPosition {
        RESET("reset"),
        RETAIN("retain");

        public final String parseValue;

        ReadingPosition(String parseValue) {
            this.parseValue = parseValue;
        }

        /**
         * Unknown values are logged only at debug level and map to RETAIN.
         */
        static public ReadingPosition parse(String parseValue) {
            for(ReadingPosition rp: ReadingPosition.values()) {
                if(rp.parseValue.equals(parseValue)) {
                    return rp;
                }
            }
            DpsLog.d(DpsLogCategory.PARSING, "Found invalid ReadingPosition value on Collection: %s", parseValue);
            return RETAIN;
        }

        @Override public String toString() { return parseValue; }
    }

    /**
     * These two methods expose the Collection DAO and the class-wide DATABASE_LOCK through
     * instance methods.
     */
    protected Dao<Collection,String> getInternalDao() throws SQLException {
        return getDao();
    }
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    public int incrementViewCount() {

        // The write lock keeps two concurrent opens from losing an increment.
        _writeLock.lock();
        try {
            _openCount++;
        } finally {
            _writeLock.unlock();
        }

        return _openCount;
    }

	public static Dao<Collection,String> getDao() throws SQLException
	{
		// The first call needs the static _persistenceManager to be injected. Later calls return
		// the cached DAO.
		if ( _dao == null ) {
			_dao = _persistenceManager.createDao(Collection.class, "Collection");
		}
		return _dao;
	}

	public boolean hasFilteredCollection(String hash) {
        _readLock.lock();
        try {
            // A null hash is looked up as "NO_HASH", the same key getOrCreateFilteredCollection
            // uses when data has no hash.
            return _filteredCollection.containsKey(hash != null ? hash : "NO_HASH");
        } finally {
            _readLock.unlock();
        }
	}

	/**
	 * Loads the filtered data by id while holding its DATABASE_LOCK. If the query fails or finds
	 * no row, null data is passed on and the view is cached under "NO_HASH". A null id returns
	 * null without any lookup.
	 */
	public FilteredCollection getOrCreateFilteredCollection(String filteredCollectionId)
	{
        _readLock.lock();
        try {
            if (filteredCollectionId != null)
            {
                FilteredCollectionData filteredCollectionData = null;
                synchronized (FilteredCollectionData.DATABASE_LOCK)
                {
                    try {
                        Dao<FilteredCollectionData, String> filteredCollectionDataDao = FilteredCollectionData.getDao();
                        filteredCollectionData = filteredCollectionDataDao.queryForId(filteredCollectionId);
                    }
                    catch (SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load FilteredCollectionData from database");
                    }
                }
                return getOrCreateFilteredCollection(filteredCollectionData);
            } else {
                return null;
            }
        } finally {
            _readLock.unlock();
        }
	}

	public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor cd)
	{
        _readLock.lock();
        try {
            if (cd != null) {
                // The entity factory turns the descriptor into FilteredCollectionData before the
                // shared cache lookup.
                FilteredCollectionData filteredCollectionData = _entityFactory.getOrCreateFilteredCollectionData(cd);
                return getOrCreateFilteredCollection(filteredCollectionData);
            } else {
                return null;
            }
        } finally {
            _readLock.unlock();
        }
	}

	public FilteredCollection getOrCreateFilteredCollection(FilteredCollectionData filteredCollectionData)
	{
        _readLock.lock();
        try {
            // Synchronizing on the map makes lookup and insert one step, so two callers with the
            // same hash get the same FilteredCollection. For example, data with hash "v1" is
            // created once, and later calls with "v1" return that same instance.
            synchronized(_filteredCollection) {
                String key = ((filteredCollectionData != null) && (filteredCollectionData.getVisibilityHash() != null)) ? filteredCollectionData.getVisibilityHash() : "NO_HASH";
                // Filtered collections are cached by visibility hash.
                FilteredCollection filteredCollection = _filteredCollection.get(key);
                if (filteredCollection == null)
                {
                    filteredCollection = _entityFactory.createFilteredCollection(this, filteredCollectionData);
                    _filteredCollection.put(key, filteredCollection);
                }

                return filteredCollection;
            }
        } finally {
            _readLock.unlock();
        }
	}

	public HashMap<String, String> getRestrictedContentMetadataMap() {
		return _restrictedContentMetadataMap;
	}

    public boolean isIssue()
    {
        _readLock.lock();
        try {
            return (_isIssue == null) ? false : _isIssue.booleanValue();
        } finally {
            _readLock.unlock();
        }
    }

    public OpenTo getOpenTo()
    {
        _readLock.lock();
        try {
            return _openTo;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isPinnable()
    {
        _readLock.lock();
        try {
            // Only an explicit true allows pinning; null or false both give false.
            return (_allowDownload != null && _allowDownload) ? true : false;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isHorizontalNavigationEnabled()
    {
        _readLock.lock();
        try {
            return _isHorizontalNavigationEnabled;
        } finally {
            _readLock.unlock();
        }
    }

    public ISignalingPagedChunk getLeadingChunk() {
        // Returns null when there is no chunk list or the chunk list has no leading chunk.
        return getChunks() != null ? getChunks().getLeadingChunk() : null;
    }

    /**
     * Builds the matrix at most once, under _matrixLock, and only when both a leading chunk and a
     * layout exist. The matrix width is the layout's cellsPerRow. The chunk's existing elements
     * are fed in as a BACK addition; because the new matrix is empty, the count check in
     * loadCardsIntoMatrix lets them through. The handler registration runs even when no matrix
     * could be built.
     */
    public void initializeMatrix() {
        synchronized(_matrixLock) {
            if (_matrix == null) {
                ISignalingPagedChunk leadingChunk = getLeadingChunk();
                if(leadingChunk != null && getLayout() != null) {
                    _matrix = new CardMatrix(getLayout().getCellsPerRow());
                    LinkedList<CollectionElement> elements = leadingChunk.getElements();
                    if (elements != null) {
                        ChunkElementsAddedData addedData = new ChunkElementsAddedData(leadingChunk, elements, ChunkElementsAddedData.LocationAdded.BACK);
                        loadCardsIntoMatrix(addedData);
                    }
                    // Listeners get a cardMatrix change going from null to the new matrix.
                    _changedSignal.dispatch(PropertyChange.createList(this, "cardMatrix", null, _matrix));
                }
                // Also create the elements added signal.
                this.createElementAddedSignal();
            }
            return;
        }
    }

	@SuppressWarnings("unchecked")
	@Override
	public List<PropertyChange<Collection>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressSignal) {
		// Any other descriptor type throws IllegalArgumentException before any lock is taken.
		if(!(desc instanceof CollectionDescriptor)) {
			throw new IllegalArgumentException("You must provide an CollectionDescriptor to update a Collection");
		}
		CollectionDescriptor collectionDescriptor = (CollectionDescriptor)desc;

		OpenTo newOpenTo;
		Boolean newAllowDownload;
		Layout newLayout;

		List<PropertyChange<Collection>> changes;
		_writeLock.lock();
		try {
			// The superclass update runs under the write lock.
			changes = super.updateWith(key, caller, desc, suppressSignal);
			if(collectionDescriptor.openTo != null) {
				// Each block below records a PropertyChange with the old value before it
				// overwrites the field, so listeners see both values.
				newOpenTo = OpenTo.parse((collectionDescriptor.openTo));
				if(newOpenTo != null && !newOpenTo.equals(_openTo)) {
					changes.add(new PropertyChange<Collection>(this, "openTo", _openTo, newOpenTo, caller));
					_openTo = newOpenTo;
				}
			}

			if(collectionDescriptor.allowDownload != null && _allowDownload != collectionDescriptor.allowDownload) {
				newAllowDownload = collectionDescriptor.allowDownload;
				changes.add(new PropertyChange<Collection>(this, "allowDownload", _allowDownload, newAllowDownload, caller));
				_allowDownload = newAllowDownload;
			}

			if(collectionDescriptor.horizontalNavigation != null) {
				boolean newIsHorizontalNavEnabled = collectionDescriptor.horizontalNavigation.booleanValue();
				if( newIsHorizontalNavEnabled != _isHorizontalNavigationEnabled.booleanValue()) {
					changes.add(new PropertyChange<Collection>(this, "horizontalNavigation", _isHorizontalNavigationEnabled, newIsHorizontalNavEnabled, caller));
					_isHorizontalNavigationEnabled = newIsHorizontalNavEnabled;
				}
			}

			if(collectionDescriptor.readingPosition != null) {
				ReadingPosition newReadingPosition = ReadingPosition.parse(collectionDescriptor.readingPosition);
				if(newReadingPosition != null && !newReadingPosition.equals(_readingPosition)) {
					changes.add(new PropertyChange<Collection>(this, "readingPosition", _readingPosition, newReadingPosition, caller));
					_readingPosition = newReadingPosition;
				}
			}

			if(collectionDescriptor.layout != null) {
				// A layout descriptor is compared with equals. A layout link, handled further
				// down, is compared by reference and is applied after this block, so it wins when
				// both are present.
				newLayout = _entityFactory.getOrCreateLayout(collectionDescriptor.layout);
				if(newLayout != null && !newLayout.equals(_layout)) {
					changes.add(new PropertyChange<Collection>(this, "layoutId", _layout, newLayout, caller));
					// Handlers move to the new layout before the field changes, so the old layout
					// can no longer reset this matrix.
					attachLayoutHandlers(_layout, newLayout);
					_layout = newLayout;
				}
			}

            if(collectionDescriptor.elements != null) {
                // New elements add a paged chunk but record no PropertyChange, so on their own
                // they leave the persisted flag alone.
                _chunks.createPagedChunk(collectionDescriptor.elements);
            }

			if(collectionDescriptor.links != null) {
				Map<String, LinkDescriptor> links = collectionDescriptor.links;
	            if(links.containsKey("findElement")) {
					String newHref = links.get("findElement").href;
					if(!newHref.equals(_findElementHref)) {
						changes.add(new PropertyChange<Collection>(this, "findElementHref", _findElementHref, newHref, caller));
						_findElementHref = newHref;
					}
	            }

				if(links.containsKey("background")) {
					DynamicSizedImageHref newBackgroundHref = new DynamicSizedImageHref(links.get("background"));
					if(!newBackgroundHref.equals(_backgroundHref)) {
						changes.add(new PropertyChange<Collection>(this, "backgroundHref", _backgroundHref, newBackgroundHref, caller));
						_backgroundHref = newBackgroundHref;
					}
				}

                if(links.containsKey("layout")) {
                    LayoutDescriptor layoutDescriptor = _entityParser.linkToLayoutDescriptor(links.get("layout"));
                    newLayout = _entityFactory.getOrCreateLayout(layoutDescriptor);
                    if(newLayout != _layout) {
                        changes.add(new PropertyChange<Collection>(this, "layoutId", _layout, newLayout, caller));
                        attachLayoutHandlers(_layout, newLayout);
                        _layout = newLayout;
                    }
                }
			}

            // Any recorded change marks the row as unpersisted, and builds the matrix if it does
            // not exist yet.
            if(!changes.isEmpty()) {
                _persisted.set(false);

                if(_matrix == null) {
                    initializeMatrix();
                }
            }

            // The list is dispatched even when it is empty, unless the caller suppresses signals.
            if(!suppressSignal) {
                _changedSignal.dispatch(changes);
            }

		} finally {
			_writeLock.unlock();
		}
        return changes;
	}

	public Layout getLayout() {
		// getAndSet lets only the first caller reload the stub layout from the database and
		// subscribe the handlers. A SQLException is logged and leaves the stub in place. The
		// reload happens outside the read lock.
		if(!_hasLoadedLayout.getAndSet(true) && _layout != null) {
			try {
                synchronized(Layout.DATABASE_LOCK) {
				    _layout = Layout.getDao().queryForId(_layout.getId());
                }
				_layout.getChangedSignal().add(_layoutChangeHandler);
                _layout.getInvalidateSignal().add(_layoutInvalidateHandler);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
			}
		}

		_readLock.lock();
		try {
			return _layout;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Marks the layout as loaded, then moves both handlers from the old layout to the new one, so
	 * only the current layout can reset the matrix.
	 */
	private void attachLayoutHandlers(Layout oldLayout, Layout newLayout) {
		_hasLoadedLayout.set(true);
		if(oldLayout != null) {
			oldLayout.getChangedSignal().remove(_layoutChangeHandler);
			oldLayout.getInvalidateSignal().remove(_layoutInvalidateHandler);
		}
		if(newLayout != null) {
			newLayout.getChangedSignal().add(_layoutChangeHandler);
			newLayout.getInvalidateSignal().add(_layoutInvalidateHandler);
		}
	}

	public ReadingPosition getReadingPosition() {
		_readLock.lock();
		try {
			return _readingPosition;
		} finally {
			_readLock.unlock();
		}
	}

    public CardMatrix getMatrix() {
        _readLock.lock();
        try {
            // Builds the matrix on first use. It can still return null when there is no leading
            // chunk or no layout.
            if (_matrix == null) {
                initializeMatrix();
            }
            return _matrix;
        } finally {
            _readLock.unlock();
        }
    }

	public String getFindElementHref() {
		_readLock.lock();
		try {
			return _findElementHref;
		} finally {
			_readLock.unlock();
		}
	}

	public DynamicSizedImageHref getDynamicBackgroundHref() {
		_readLock.lock();
		try {
			return _backgroundHref;
		} finally {
			_readLock.unlock();
		}
	}

	public String getBackgroundHref() {
		_readLock.lock();
		try {
            if (_backgroundHref == null) {
                return null;
            }
			// Only the default href of the dynamic-size image is returned; null when there is no
			// background.
			return _backgroundHref.getDefaultHref();
		} finally {
			_readLock.unlock();
		}
	}

    public boolean isDistilled(Context context) {
        // Shells, a missing matrix, or a missing or shell layout all count as not distilled.
        if (isShell() || _matrix == null || getLayout() == null || getLayout().isShell()) {
            return false;
        }

        // Every card template of the layout must report distilled for the current matrix and
        // screen size. A layout with no templates therefore gives true.
        for (LayoutCardTemplate layoutTemplate : getLayout().getCardTemplates()) {
            CardTemplate cardTemplate = layoutTemplate.getCardTemplate();
            if (!cardTemplate.hasDistilled(_matrix, _deviceUtils.getUsableScreenDimensions(context))) {
                return false;
            }
        }

        return true;
    }

    public boolean isSearch() {
        return _isSearch;
    }

    public String getSearchKeyword() {
        return _searchKeyword;
    }

	////////////////////////////////////////////////////////////////////////////////////////////////
	// LOAD CARDS INTO MATRIX
	////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * When the merged chunk becomes the leading chunk, moves the elements added handler
     * from the old chunk to the new one and reloads the matrix from it.
     */
    private void updateElementsAddedSignalToNewChunk(PropertyChange<IChunkList> change) {
        // Locks on the matrix lock, since the handler may not exist yet.
        synchronized(_matrixLock) {
            // The old and new values of the merge signal are cast to paged chunks.
            ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) change.getOldValue();
            ISignalingPagedChunk newChunk = (ISignalingPagedChunk) change.getNewValue();
            ISignalingPagedChunk leadingChunk = getLeadingChunk();
            DpsLog.d(DpsLogCategory.CHUNKS, "loadCardsIntoMatrix - oldChunk:%s, newChunk:%s, leadingChunk:%s", oldChunk, newChunk, leadingChunk);
            // Only a merge that produced the current leading chunk matters. The handler is moved,
            // or created if it was never registered, then the matrix is cleared and reloaded from
            // the whole new chunk as a FRONT addition.
            if (newChunk == leadingChunk) {
                if (_elementsAddedHandler == null) {
                    createElementAddedSignal();
                } else {
                    newChunk.getElementsAddedSignal().add(_elementsAddedHandler);
                    oldChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
                }

                // Force an update on the matrix with all elements of the new chunk.
                ChunkElementsAddedData addedData = new ChunkElementsAddedData(newChunk, newChunk.getElements(), ChunkElementsAddedData.LocationAdded.FRONT);
                loadCardsIntoMatrix(addedData);
            }
        }
    }

    /**
     * Tries to create the matrix first. The field is copied into a local because the layout
     * handlers can set _matrix to null at any time. If no matrix can be built, nothing happens.
     */
    private void loadCardsIntoMatrix(ChunkElementsAddedData addedData) {
        if (_matrix == null) {
            initializeMatrix();
        }

        CardMatrix matrix = _matrix;
        if (matrix == null) {
            return;
        }

        // Locking on the matrix instance serializes loads into it. Elements from chunks that are
        // not leading are ignored.
        synchronized(matrix) {
            // Only the leading chunk updates the matrix.
            if (addedData.chunk == getLeadingChunk()) {
                List<CollectionElement> chunkElements = addedData.chunk.getElements();
                // Nothing is done unless the chunk holds more elements than the matrix holds
                // cards. For example, a chunk of 20 elements against a matrix of 20 cards is
                // skipped.
                if(chunkElements.size() <= matrix.getCount()) {
                    DpsLog.w(DpsLogCategory.CHUNKS, "loadCardsIntoMatrix - Doing nothing. Chunk element count must be greater than the matrix card count. \"%s\"", getName());

                } else {
                    List<CollectionElement> itemsToAdd;

                    // A FRONT addition rebuilds the matrix from the chunk's full element list. A
                    // BACK addition appends only the newly added elements.
                    if (addedData.locationAdded.equals(ChunkElementsAddedData.LocationAdded.FRONT)) {
                        matrix.clear();
                        itemsToAdd = addedData.chunk.getElements();
                    } else {
                        itemsToAdd = addedData.elementsAdded;
                    }

                    List<Card> cards = new ArrayList<Card>();

                    for(CollectionElement element : itemsToAdd) {
                        boolean shouldShow = true;
                        ContentElement<?> content = element.getContentElement();
                        Collection parent = element.getCollection();
                        Layout layout = parent != null ? parent.getLayout() : null;
                        CardTemplate template = element.getCardTemplate();

                        // Articles skip the template check and are shown in search results, or
                        // when they are not hidden from the browse page. Other content is shown
                        // only when its template exists in its parent collection's layout.
                        if(content instanceof Article) {
                            shouldShow = isSearch() || !((Article)content).hideFromBrowsePage();
                        }
                        else if (template == null || layout == null || !layout.hasTemplate(template)) {
                            shouldShow = false;
                            DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Hiding item from BrowseView because of content problems: %s", content);
                        }

                        if (shouldShow) {
                            cards.add(new Card(element));
                        }
                    }

                    DpsLog.d(DpsLogCategory.CHUNKS, "Added %d elements to the cards list for \"%s\".", cards.size(), getName());

                    // The matrix is marked unpersisted and saved in the background only when at
                    // least one card was laid out.
                    if(cards.size() > 0) {
                        LayoutAlgorithm.apply(matrix, cards, null);
                        _persisted.set(false);
                        backgroundPersist();
                    }
                }
            }
        }
    }

	////////////////////////////////////////////////////////////////////////////////////////////////
	// MERGING AND OPERATIONS
	////////////////////////////////////////////////////////////////////////////////////////////////

    public void setSideloadedCollectionElements(List<CollectionElement> items) {
		// Replaces the chunk list with a new one that holds just the given items.
		_chunks = _entityFactory.createCollectionChunks(this);
        _chunks.createPagedChunk(items);
    }

	public CollectionLoadMoreElementsOperation loadMoreElements(ISignalingPagedChunk signalingPagedChunk, ISignalingPagedChunk.LoadMoreOption loadMoreOption) {
		// A load-more already in progress is returned instead of starting a second one. Any other
		// kind of running operation does not stop a new one from starting.
		Operation currentOperation = getCurrentStateChangingOperation();
		if ( currentOperation instanceof CollectionLoadMoreElementsOperation ) {
			DpsLog.d(DpsLogCategory.CHUNKS, "getCurrentStateChangingOperation already is CollectionLoadMoreElementsOperation");
			return (CollectionLoadMoreElementsOperation) currentOperation;
		} else {
			// The factory may return null, in which case nothing starts and null is returned.
			currentOperation = _operationFactory.createCollectionLoadMoreElementsOperation(signalingPagedChunk, loadMoreOption);
			if (currentOperation != null ) {
				try {
					currentOperation.start(_executor);
				} catch (Operation.DoubleStartException e) {
					DpsLog.e(DpsLogCategory.CHUNKS, e, "Unexpected DoubleStartException");
				}
			}
			return (CollectionLoadMoreElementsOperation) currentOperation;
		}
	}

	/**
	 * Works like loadMoreElements. The given collection, not necessarily this one, is passed to
	 * the new operation.
	 */
	public CollectionLoadElementsOperation loadAtAsync(Collection collection, LoadAtTarget loadAtTarget) {
		Operation currentOperation = getCurrentStateChangingOperation();
		if ( currentOperation instanceof CollectionLoadElementsOperation ) {
			DpsLog.d(DpsLogCategory.MODEL, "getCurrentStateChangingOperation already is CollectionLoadElementsOperation");
			return (CollectionLoadElementsOperation) currentOperation;
		} else {
			currentOperation = _operationFactory.createCollectionLoadElementsOperation(collection, loadAtTarget);
			if (currentOperation != null ) {
				try {
					currentOperation.start(_executor);
				} catch (Operation.DoubleStartException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
				}
			}
			return (CollectionLoadElementsOperation) currentOperation;
		}
	}

    public void loadAtSync(LoadAtTarget loadAtTarget) throws Throwable {
    	// Loads on the calling thread and lets any failure from the chunk list propagate.
    	getChunks().loadAt(loadAtTarget);
    }

    public IChunkList getChunks() {
        _readLock.lock();
        try {
            // The chunk list is created lazily, so callers never see null from this method.
            if (_chunks == null) {
                _chunks = _entityFactory.createCollectionChunks(this);
            }
            return _chunks;
        } finally {
            _readLock.unlock();
        }
    }

	// Refresh the Collection
	@Override
	public EntityRefreshOperation refresh() {
		// _refreshLock keeps the check-then-start step atomic, so concurrent calls return the same
		// running refresh. Search collections start a search refresh, other collections a
		// collection refresh.
		synchronized (_refreshLock) {
			Operation currentOperation = getCurrentStateChangingOperation();
			if(currentOperation instanceof CollectionRefreshOperation) {
				return (CollectionRefreshOperation)currentOperation;

			} else {
                if (isSearch()) {
                    currentOperation = _operationFactory.createSearchRefreshOperation(this);
                } else {
                    currentOperation = _operationFactory.createCollectionRefreshOperation(this);
                }

                try {
                    currentOperation.start(_executor);
                } catch (Operation.DoubleStartException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }

                return (EntityRefreshOperation)currentOperation;
			}
		}
	}

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        return _entityParser.parseCollection(json);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // Signal Handling
    /////////////////////////////////////////////////////////////////////////////////////
    private Signal.Handler<List<PropertyChange<Layout>>> _layoutChangeHandler = new Signal.Handler<List<PropertyChange<Layout>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Layout>> changesList) {
            for(PropertyChange<Layout> layoutChange: changesList) {
                if( "cellsPerRow".equals(layoutChange.getPropertyName())) {
                    _matrix = null;
                }
            }
        }
    };
    private Signal.Handler<Void> _layoutInvalidateHandler = new Signal.Handler<Void>() {
        @Override public void onDispatch(Void entity) {
            // Any invalidation of the layout drops the matrix so the next access rebuilds it.
            _matrix = null;
        }
    };

	@Override public void persist() throws SQLException {
        // Search collections exist only in memory and are never written to the database.
        if(!_isSearch) {
            super.persist();
        }
    }
	public Entitlement getEntitlement()
    {
		// Looks up an existing entitlement for this collection's product ids. It is returned only
		// when isEntitlement is true; otherwise the result is null.
		Entitlement entitlement = _entitlementService.getExistingEntitlement(this.getProductIds(), true);
		if ( entitlement != null && entitlement.isEntitlement() ) {
			return entitlement;
		}
		else {
			return null;
		}
	}
}
