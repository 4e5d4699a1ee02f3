/*
 * Represents one database row that places a ContentElement inside a Collection at a given chunk
 * and index. The row also stores a scroll position and carries in-memory ready and paywall flags
 * that dispatch change events. Related objects (collection, card template, content element,
 * unversioned reference) are loaded lazily on first access, each under its own monitor plus the
 * target table's static DATABASE_LOCK. A read/write lock guards the mutable fields. Setters clear
 * _persisted so the next persist writes again, and _unpersisted blocks any write once set.
 * Instances need static injection, member injection and postConstruct before the signal and DAO
 * are usable.
 */
package br.com.galvidor.shelf.extra.model.joins;

import br.com.galvidor.shelf.extra.collectionview.controller.NavigationController;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.Banner;
import br.com.galvidor.shelf.extra.model.Card;
import br.com.galvidor.shelf.extra.model.CardTemplate;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.DynamicBanner;
import br.com.galvidor.shelf.extra.model.ScrollPosition;
import br.com.galvidor.shelf.extra.model.enums.EntityType;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationOwner;
import br.com.galvidor.shelf.extra.operation.OperationOwnerDelegate;
import br.com.galvidor.shelf.extra.persistence.PersistenceManager;
import br.com.galvidor.shelf.extra.persistence.Persistent;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.ModificationKey;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class CollectionElement implements OperationOwner, Persistent {

  /**
   * Filled by CollectionElement$$StaticInjection; getDao dereferences it, so static injection must
   * happen before any database access.
   */
  @Inject
  static PersistenceManager _persistenceManager;

  /**
   * Created by the first getDao call and reused afterwards.
   */
  static Dao<CollectionElement, Integer> _dao = null;

  /**
   * Monitor that serialises the createOrUpdate and delete calls made by persist and unpersist on
   * this table.
   */
  public static final Object DATABASE_LOCK = new Object();

  public static Dao<CollectionElement, Integer> getDao() throws SQLException {
    if (_dao == null) {
      _dao = _persistenceManager.createDao(CollectionElement.class, Integer.class);
    }
    return _dao;
  }

  /**
   * Created in postConstruct, so the dispatching setters need postConstruct to have run first.
   */
  protected SignalFactory.SignalImpl<List<PropertyChange<CollectionElement>>> _changedSignal;

  @Inject
  EntityFactory _entityFactory;

  @Inject
  BackgroundExecutor _executor;

  /**
   * The database assigns this id when the row is first created, so a new element holds 0 until it
   * has been stored.
   */
  @DatabaseField(generatedId = true)
  private int _id;

  /**
   * Stored as a serialized value, so ScrollPosition instances must be serializable to persist.
   */
  @DatabaseField(columnName="scrollPosition", dataType=DataType.SERIALIZABLE)
  private ScrollPosition _scrollPosition;

  @Inject
  SignalFactory _signalFactory;

  @DatabaseField(columnName = "sortValue")
  private String _sortValue = null;

  /**
   * Loaded from its own table by getUnversionedReference using _contentElementIdentifier as the
   * key, or supplied by postConstruct for new unversioned elements.
   */
  private UnversionedReference<ContentElement> _unversionedContentElement = null;
  /**
   * Not a column: it is set by the full constructor, or loaded lazily by getContentElement for
   * versioned types, so loaded rows start with null.
   */
  private ContentElement<?> _versionedContentElement = null;
  private boolean _hasPostConstructed = false;

  /**
   * Read methods take the read lock, while setters, unpersist and operation registration take the
   * write lock. The lock is reentrant, which lets getContentElement call isVersioned while already
   * holding the read lock.
   */
  protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
  protected final Lock _readLock = _lock.readLock();
  protected final Lock _writeLock = _lock.writeLock();
  private Card _card = null;
  private final OperationOwnerDelegate _operationOwnerDelegate;
  /**
   * The two load flags record whether the foreign collection and card template have been
   * refreshed. ORMLite fills a foreign field of a loaded row with an object holding only its id,
   * so loaded rows start false and the first getter call queries the full object.
   */
  private final AtomicBoolean _hasLoadedCardTemplate;
  private final AtomicBoolean _hasLoadedCollection;
  private final AtomicBoolean _hasCreatedCard;
  private final AtomicBoolean _haveLoadedCurrentStateChangingOperation;
  /**
   * true means the stored row matches the fields; setters clear it, and persist sets it back
   * before writing.
   */
  private final AtomicBoolean _persisted;
  /**
   * true means the row is deleted or must never be written; persist skips the write whenever it is
   * set.
   */
  protected final  AtomicBoolean _unpersisted;
  private boolean _isReady;
  private boolean _isPaywallShown;
  /**
   * Set only when the content element reports isSideloaded; getContentElement then returns it
   * without locking or querying.
   */
  private ContentElement<?> _sideloadedContentElement = null;

  @DatabaseField(columnName = "collectionId", foreign = true, uniqueCombo=true, indexName="contentQueryIndex")
  private Collection _collection;

  @DatabaseField(columnName = "contentElementId", indexName="contentQueryIndex")
  private String _contentElementIdentifier;

  @DatabaseField(columnName = "contentElementType")
  private EntityType _contentElementType;

  @DatabaseField(columnName = "chunkId", uniqueCombo=true, indexName="contentQueryIndex")
  private int _chunkId;

  @DatabaseField(columnName = "index", uniqueCombo=true, indexName="contentQueryIndex")
  private int _index;

  /**
   * Foreign key; the object is replaced by the fully loaded CardTemplate on the first
   * getCardTemplate call.
   */
  @DatabaseField(columnName = "cardTemplateId", foreign = true)
  private CardTemplate _cardTemplate;

  @Override
  public boolean shouldPostConstruct() {
    return !_hasPostConstructed;
  }

  /**
   * Collections are identified by their entity id, all other elements by their id.
   */
  private String getIdentifier(ContentElement contentElement) {
    // For example, an Article, Banner or DynamicBanner stores its id, and a Collection stores its
    // entity id; any other type stores null.
    return contentElement instanceof Article ? 
        contentElement.getId() : contentElement instanceof Banner ? 
            contentElement.getId() : contentElement instanceof DynamicBanner ? 
                contentElement.getId() : contentElement instanceof Collection ? contentElement.getEntityId() : null;
  }

  /**
   * Used when loading rows. The element starts marked persisted, so a row just read is not written
   * back until something changes.
   */
  CollectionElement() {
    super();

    _operationOwnerDelegate = new OperationOwnerDelegate(null);

    _hasLoadedCardTemplate = new AtomicBoolean(false);
    _hasLoadedCollection = new AtomicBoolean(false);
    _hasCreatedCard = new AtomicBoolean(false);
    _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
    _persisted = new AtomicBoolean(false);
    _unpersisted = new AtomicBoolean(false);
    _isReady = false;
    _isPaywallShown = false;

    _persisted.set(true);
  }

  /**
   * Instantiates a new content join.
   * 
   * @param collection the collection
   * @param contentElement the content element
   * @param sortValue the sort value
   */
  public CollectionElement(Collection collection, ContentElement<?> contentElement, int chunkId, int index, String sortValue, CardTemplate cardTemplate, boolean persisted) {
    super();

    _operationOwnerDelegate = new OperationOwnerDelegate(null);

    _hasLoadedCardTemplate = new AtomicBoolean(false);
    _hasLoadedCollection = new AtomicBoolean(false);
    _hasCreatedCard = new AtomicBoolean(false);
    _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
    _persisted = new AtomicBoolean(false);
    _unpersisted = new AtomicBoolean(false);
    _isReady = false;
    _isPaywallShown = false;
    
    _collection = collection;
    _versionedContentElement = contentElement;
    _contentElementIdentifier = getIdentifier(contentElement);
    _contentElementType = EntityType.parse(contentElement);
    _chunkId = chunkId;
    _index = index;
    _sortValue = sortValue;
    _cardTemplate = cardTemplate;

    // The collection and card template passed in are taken as complete objects, so their getters
    // skip the database refresh.
    _hasLoadedCardTemplate.set(true);
    _hasLoadedCollection.set(true);
    // With persisted true, _persisted is still false, so the first persist writes the row. With
    // false, _unpersisted is set, so persist never writes and unpersist has nothing to delete.
    _unpersisted.set(!persisted);

    // Sideloaded content is served from memory by getContentElement instead of being queried.
    if(contentElement.isSideloaded()) {
      _sideloadedContentElement = contentElement;
    }
  }

  public boolean isVersioned() {
    _readLock.lock();

    try {

      // Filtered collections and views resolve through an UnversionedReference, and a view also
      // logs a warning; every other type is queried directly by identifier and type.
      switch (_contentElementType) {
        case FILTERED_COLLECTION:
          return false;

        case VIEW:
          DpsLog.w(DpsLogCategory.MODEL, "CollectionElement contains an unfiltered collection");
          return false;

        default:
          return true;
      }
    } finally {
      _readLock.unlock();
    }
  }

  /**
   * Gets the collection.
   * 
   * @return the collection
   */
  public Collection getCollection() {
    synchronized (_hasLoadedCollection) {
      // getAndSet makes the refresh run at most once, even when it fails: on SQLException the
      // id-only object stays. If no row matches, queryForId yields null, and null is then
      // returned. Holding the flag's monitor makes a second caller wait until the first refresh
      // finishes.
      if (!_hasLoadedCollection.getAndSet(true) && _collection != null) {
        synchronized (Collection.DATABASE_LOCK) {
          try {
            _collection = Collection.getDao().queryForId(_collection.getId());
          } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Collection from Database");
          }
        }
      }
    }

    _readLock.lock();

    try {
      return _collection;
    } finally {
      _readLock.unlock();
    }
  }

  /**
   * Gets the content element.
   * 
   * @return the content element
   */
  public ContentElement<?> getContentElement() {
    // Sideloaded content bypasses both the lock and the database.
    if (_sideloadedContentElement != null) {
      return _sideloadedContentElement;
    } else {
      _readLock.lock();

      // first, check whether this collection represents a version ContentElement.
      // if it does, just return it; otherwise we get the element from the UnversionedReference

      try {
        if(isVersioned()) {

          // load the versioned entity lazily by its id and type
          if (_versionedContentElement == null) {
            // Queried once and cached, so later calls return the same instance.
            _versionedContentElement = ContentElement.queryById(_contentElementIdentifier, _contentElementType.toString());
          }

          return _versionedContentElement;
        } else {
          // Unversioned elements delegate to whatever element the reference currently holds.
          return getUnversionedReference().getCurrent();
        }
      } catch (SQLException e) {
        // On a query failure the error is logged, the lock is released and null is returned.
        DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem getting a ContentElement");
      } finally {
        _readLock.unlock();
      }

      return null;
    }
  }

  public void setChunkId(int chunkId) {
    _writeLock.lock();

    try {
      _chunkId = chunkId;
      // Clearing _persisted makes the next persist call write the new chunk id; setIndex does the
      // same for the index.
      _persisted.set(false);
    } finally {
      _writeLock.unlock();
    }
  }

  public int getChunkId() {
    _readLock.lock();

    try {
      return _chunkId;
    } finally {
      _readLock.unlock();
    }
  }

  public int getIndex() {
    _readLock.lock();

    try {
      return _index;
    } finally {
      _readLock.unlock();
    }
  }

  public void setIndex(int index) {
    _writeLock.lock();

    try {
      _index = index;
      _persisted.set(false);
    } finally {
      _writeLock.unlock();
    }
  }

  /**
   * 
   * @return true if the contents can be viewed, else false.
   */
  public boolean isViewable() {
    ContentElement<?> contentElement = getContentElement();
    // Banner and DynamicBanner content is not viewable; a null content element counts as viewable,
    // since instanceof is false for null.
    return !(contentElement instanceof Banner) && !(contentElement instanceof DynamicBanner);
  }

  /**
   * Gets the id.
   * 
   * @return the id
   */
  public int getId() {
    _readLock.lock();

    try {
      return _id;
    } finally {
      _readLock.unlock();
    }
  }

  /**
   * Gets the sort value.
   * 
   * @return the sort value
   */
  public String getSortValue() {
    _readLock.lock();

    try {
      return _sortValue;
    } finally {
      _readLock.unlock();
    }
  }

  /**
   * Gets the card template.
   * 
   * @return the card template
   */
  public CardTemplate getCardTemplate() {
    synchronized (_hasLoadedCardTemplate) {
      // Same one-time refresh as getCollection, using CardTemplate's table lock.
      if(!_hasLoadedCardTemplate.getAndSet(true) && _cardTemplate != null) {
        synchronized (CardTemplate.DATABASE_LOCK) {
          try {
            _cardTemplate = CardTemplate.getDao().queryForId(_cardTemplate.getId());
          } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load CardTemplate from Database");
          }
        }
      }
    }

    _readLock.lock();

    try {
      return _cardTemplate;
    } finally {
      _readLock.unlock();
    }
  }

  /**
   * Gets the changed signal.
   * 
   * @return the changed signal
   */
  public Signal<List<PropertyChange<CollectionElement>>> getChangedSignal() {
    // Null until postConstruct has run.
    return _changedSignal;
  }

  public UnversionedReference<ContentElement> getUnversionedReference() {
    // If the query fails or finds no row, the field stays null, so the next call queries again.
    if (_unversionedContentElement == null) {
      try {
        synchronized(UnversionedReference.DATABASE_LOCK) {
          _unversionedContentElement = UnversionedReference.getDao().queryForId(_contentElementIdentifier);
        }
      } catch (SQLException e) {
        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Unversioned Collection reference form the Database");
      }
    }
    return _unversionedContentElement;
  }

  public void backgroundPersist() {
    // persist runs on the executor, and a SQLException is only logged. Because persist clears
    // _persisted on failure, a later persist retries the write.
    _executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          persist();
        } catch (SQLException e) {
          DpsLog.d(DpsLogCategory.DATABASE, "Fail to persist CollectionElement");
        }
      }

    });
  }

  /**
   * Sets the scroll position, supports dispatching.
   * 
   * @param scrollPosition the scroll position
   */
  public void setScrollPosition(ScrollPosition scrollPosition, NavigationController.ScrollDescriptor descriptor, boolean dispatch) {

    _writeLock.lock();

    // The previous value is captured and reported as the old value in the change event.
    ScrollPosition old = _scrollPosition;

    try {
      
      // only need to perform work if we have something to write
      if ((_scrollPosition!=null) || (scrollPosition!=null)) {

        if ((_scrollPosition!=null) && (scrollPosition!=null)) {
          // if there is a change, dispatch only when the interval index window changed
          if (!_scrollPosition.equals(scrollPosition)) {
            // Moving to a different interval index window forces dispatch even when the caller
            // passed false; a change within the same window dispatches only if the caller asked.
            dispatch |= !_scrollPosition.equalsIntervalIndexWindow(scrollPosition);
            _scrollPosition = scrollPosition;

            _persisted.set(false);
          }
        } else {
          _scrollPosition = scrollPosition;

          _persisted.set(false);
        }
      }

    } finally {
      _writeLock.unlock();
    }
    
    // Logged only when the versioned element is in memory, so that its name can be shown.
    if (_versionedContentElement!=null)
      DpsLog.v(DpsLogCategory.MODEL, "setScrollPosition %s on %s", _scrollPosition, _versionedContentElement.getName());

    if (dispatch) {
      // The event is sent after the write lock is released. With dispatch true, an event is sent
      // even when the position did not change.
      _changedSignal.dispatch(PropertyChange.createList(this, "scrollPosition", old, scrollPosition, descriptor));
    }
  }

  /**
   * Gets the scroll position.
   * 
   * @return the scroll position
   */
  public ScrollPosition getScrollPosition() {
    _readLock.lock();

    try {
      return _scrollPosition;
    } finally {
      _readLock.unlock();
    }
  }

  public void setReady(boolean ready) {
    List<PropertyChange<CollectionElement>> changes = null;

    // An event is built only when the value differs, so setting the same value twice dispatches
    // once; setPaywallShown follows the same rule.
    if (ready != _isReady) {
      changes = PropertyChange.createList(this, "isReady", _isReady, ready);
      _isReady = ready;
    }

    if (changes != null && !changes.isEmpty()) {
      _changedSignal.dispatch(changes);
    }
  }

  public boolean isReady() {
    return _isReady;
  }

  public void setPaywallShown(boolean isPaywallShown) {
    List<PropertyChange<CollectionElement>> changes = null;

    if (isPaywallShown != _isPaywallShown) {
      changes = PropertyChange.createList(this, "isPaywallShown", _isPaywallShown, isPaywallShown);
      _isPaywallShown = isPaywallShown;
    }

    if (changes != null && !changes.isEmpty()) {
      _changedSignal.dispatch(changes);
    }
  }

  public boolean isPaywallShown() {
    return _isPaywallShown;
  }
  
  /**
   * Versioned elements are never updatable; unversioned ones defer to their reference.
   */
  public boolean canUpdate() {
    if (isVersioned())
      return false;
    
    return getUnversionedReference().canUpdate();
  }

  @Override
  public void postConstruct() {
    // Set first so that shouldPostConstruct reports false from now on.
    _hasPostConstructed = true;

    // Needs the injected SignalFactory, so member injection must precede postConstruct.
    _changedSignal = _signalFactory.createSignal();

    // A new unversioned element built with its content gets its reference from the factory by
    // entity id. Loaded rows have no versioned element here and load the reference lazily instead.
    if (_versionedContentElement != null && !isVersioned()) {
      _unversionedContentElement = _entityFactory
          .getOrCreateUnversionedReference(_versionedContentElement.getEntityId(), _versionedContentElement);
    }
  }

  private boolean shouldPersist() {
    // Elements of a search collection stay in memory only, so persist and unpersist do nothing for
    // them; elements without a collection are still stored.
    return _collection == null || !_collection.isSearch();
  }

  /*
   * (non-Javadoc)
   *
   * @see br.com.galvidor.shelf.extra.persistence.Persistent#persist()
   */
  @Override
  public void persist() throws SQLException {
    if (shouldPersist()) {
      
      _readLock.lock();

      try {

        // getAndSet claims the write before it happens, so concurrent callers skip it; on failure
        // the flag is reset so a later call retries. The read lock keeps setters from changing
        // fields during the write.
        if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
          synchronized (DATABASE_LOCK) {
            try {
              getDao().createOrUpdate(this);
            } catch (SQLException | RuntimeException e) {
              _persisted.set(false);
              throw e;
            }
          }
        }
      } finally {
        _readLock.unlock();
      }
    }
  }

  public void unpersist() throws SQLException {
    if (shouldPersist()) {
      _writeLock.lock();

      try {
        // Deletes at most once, and the set flag also stops any later persist from recreating the
        // row.
        if (!_unpersisted.getAndSet(true)) {
          synchronized (DATABASE_LOCK) {
            getDao().delete(this);
          }
          //If delete happens before create, _persisted will be FALSE, which is
          // wrong.
          _persisted.set(true);
        }
      } finally {
        _writeLock.unlock();
      }
    }
  }

  /* (non-Javadoc)
   * @see br.com.galvidor.shelf.extra.operation.OperationOwner#getCurrentStateChangingOperation()
   */
  @Override
  public Operation<?> getCurrentStateChangingOperation() {
    // Read without the lock, unlike registerOperation and operationComplete, which change the
    // delegate's state under the write lock.
    return _operationOwnerDelegate.getCurrentStateChangingOperation();
  }

  /* (non-Javadoc)
   * @see br.com.galvidor.shelf.extra.operation.OperationOwner#registerOperation(br.com.galvidor.shelf.extra.operation.Operation)
   */
  @Override
  public void registerOperation(Operation<?> operation) {
    _writeLock.lock();

    try {
      _operationOwnerDelegate.registerOperation(operation);
    } finally {
      _writeLock.unlock();
    }
  }

  /* (non-Javadoc)
   * @see br.com.galvidor.shelf.extra.operation.OperationOwner#operationComplete(br.com.galvidor.shelf.extra.operation.Operation)
   */
  @Override
  public void operationComplete(Operation<?> operation) {
    _writeLock.lock();

    try {
      _operationOwnerDelegate.operationComplete(operation);
    } finally {
      _writeLock.unlock();
    }
  }

  @Override
  public boolean validateKey(ModificationKey key) {
    return _operationOwnerDelegate.validateKey(key);
  }

  public boolean isTopLevelCollection() {
    // True only when the element belongs to no collection and holds no sideloaded content.
    return _collection == null && _sideloadedContentElement == null;
  }
}
