package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.ViewerExceptionCode;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.joins.LayoutCardTemplate;
import br.com.galvidor.shelf.extra.model.vo.ArticleDescriptor;
import br.com.galvidor.shelf.extra.model.vo.BannerDescriptor;
import br.com.galvidor.shelf.extra.model.vo.CollectionDescriptor;
import br.com.galvidor.shelf.extra.model.vo.ContentDescriptor;
import br.com.galvidor.shelf.extra.model.vo.DynamicBannerDescriptor;
import br.com.galvidor.shelf.extra.model.vo.ElementsDescriptor;
import br.com.galvidor.shelf.extra.model.vo.LinkDescriptor;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationOwnerDelegate;
import br.com.galvidor.shelf.extra.operation.VersionedEntityMimeTypes;
import br.com.galvidor.shelf.extra.operation.exceptions.DistributionException;
import br.com.galvidor.shelf.extra.persistence.PersistenceManager;
import br.com.galvidor.shelf.extra.persistence.Persistent;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;
import br.com.galvidor.shelf.extra.utils.DatabaseUtils;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParserException;
import br.com.galvidor.shelf.extra.utils.ExceptionUtils;
import br.com.galvidor.shelf.extra.utils.HttpUtils;
import br.com.galvidor.shelf.extra.utils.ModificationKey;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * <p>
 * Encapsulates a page of {@link CollectionElement}s for consumption and storage in a {@link Collection}.
 * </p>
 * <p>
 * More elements are loaded into a chunk with {@link #loadMore(ModificationKey, LoadMoreOption)};
 * the elements around a given element can be fetched with {@link #loadAt(String)}.
 * </p>
 * <p>
 * <b>Threading</b>:
 * <br />
 * This class is threadsafe, if operations on PagedChunks are performed using a synchronous lock e.g. synchronize blocks.
 * Additionally Getters and Setters are protected using a ReentrantReadWriteLock.
 * </p>
 */
@DatabaseTable
public class PagedChunk implements Persistent, ISignalingPagedChunk, Iterable<CollectionElement>
{
    /**
     * Cached DAO shared by every PagedChunk; it is created from the static persistence manager on
     * the first call and reused afterwards.
     */
    static Dao<PagedChunk, String> _dao = null;

    /**
     * Class-wide lock held around every DAO write or delete of a PagedChunk row.
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Needs _persistenceManager to be statically injected before the first call.
     */
    public static Dao<PagedChunk, String> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(PagedChunk.class);
        }

        return _dao;
    }

    @Inject
    static EntityDeliveryServiceParser _entityParser;
    @Inject
    static ExceptionUtils _exceptionUtils;
    @Inject
    static HttpUtils _httpUtils;
    @Inject
    static PersistenceManager _persistenceManager;
    @Inject
    static SettingsService _settingsService;
    @Inject
    static SignalFactory _signalFactory;
    @Inject
    EntityFactory _entityFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    DatabaseUtils _databaseUtils;

    // Primary key
    @DatabaseField(columnName = "id", generatedId = true)
    protected int _id;

    /**
     * Hrefs of the neighbouring pages. A null value means there is no page in that direction.
     */
    @DatabaseField(columnName = "prevPage")
    private String _prevPage;

    @DatabaseField(columnName = "nextPage")
    private String _nextPage;

    /**
     * Overall element count reported by the server, or Integer.MAX_VALUE when the server gave
     * none.
     */
    @DatabaseField(columnName = "totalSize")
    private int _totalSize;

    @DatabaseField(columnName = "pageSize")
    private int _pageSize;

    /**
     * Lock object to be used when accessing/mutating the state of this chunk or getting the modification key
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

    /**
     * Read lock for this section
     */
    protected final Lock _readLock = _lock.readLock();

    /**
     * Write lock for this section
     */
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * Lock for performing actions on the _elements list
     */
    protected final Object _elementsLock = new Object();

    /**
     * Flag indicating if we have already been through DI
     */
    private boolean _hasPostConstructed = false;

    /**
     * Indicates current persistence state
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);

    /**
     * Flag used to indicate whether or not this PagedChunk has been unpersisted from the local database
     *
     * There is also no way to unset this property, as it is an indication that the PagedChunk object
     * is no longer valid.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * Flag indicating whether the current state-changing operation has already been loaded
     */
    private final AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);

    /**
     * Indicates whether this PagedChunk represents the entirety of the Collection data or not
     */
    private boolean _isComplete = false;

    //================================================================================================================//
    // Inner Elements                                                                                                 //
    //================================================================================================================//
    private final LinkedList<CollectionElement> _elements = new LinkedList<>();
    /**
     * False only for chunks loaded by the ORM; the first getElements call then queries the
     * database.
     */
    private final AtomicBoolean _hasLoadedElements = new AtomicBoolean(false);

    /**
     * Initialised from the static _signalFactory, so static injection must run before any
     * PagedChunk is constructed, including ones built by the ORM.
     */
    private final SignalFactory.SignalImpl<ChunkElementsAddedData> _elementsAddedSignal = _signalFactory.createSignal();

    /**
     * Subset of _elements whose isViewable() is true. It is built on the first read and rebuilt
     * only by updateViewableElementsList.
     */
    private final LinkedList<CollectionElement> _viewableElements = new LinkedList<>();
    private AtomicBoolean _hasLoadedViewableElements = new AtomicBoolean(false);

    //================================================================================================================//
    // Operations                                                                                                     //
    //================================================================================================================//
    /**
     * The {@link OperationOwnerDelegate} for managing the current state-changing operation
     */
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    //================================================================================================================//
    // Lists                                                                                                          //
    //================================================================================================================//
    /**
     * The containing array of pages
     */
    private IChunkList _chunks;

    /**
     * The containing collection
     */
    @DatabaseField(columnName = "collectionId", foreign = true)
    private Collection _collection;

    /**
     * Default constructor for ORM support -- do not use this constructor directly
     */
    public PagedChunk()
    {
        // The ORM fills this object from an existing row, so it starts as clean and the next
        // persist writes nothing until a setter dirties it.
        _persisted.set(true); // loaded from the database, must be persisted
    }

    /**
     * Constructor for PagedChunk used by CollectionChunks when creating a new chunk.
     *
     * @param chunks the CollectionChunks containing this PagedChunk
     * @param persisted indication of whether this PagedChunk is persistent or not
     */
    public PagedChunk(CollectionChunks chunks, boolean persisted)
    {
        // A new chunk has no state-changing operation to load
        _haveLoadedCurrentStateChangingOperation.set(true);

        // Assumes chunks is non-null; chunks and collection are fixed here, so postConstruct will
        // not replace them.
        _chunks = chunks;
        _collection = chunks.getCollection();

        // A non-persistent chunk is flagged as unpersisted, which permanently blocks persist()
        // from writing it.
        _unpersisted.set(!persisted);

        // A new chunk has nothing in the database, so its elements count as already loaded
        _hasLoadedElements.set(true);
    }

    /**
     * Method to be used only for initializing the state of a PagedChunk AFTER construction but BEFORE persisting.
     *
     * This method consumes the input elements descriptor, and initializes the various local properties
     * This method should ONLY be called from a non UI thread as it calls persist on CollectionElement objects
     *
     * @param elementsDesc The descriptor to consume and parse
     */
    public void init(ElementsDescriptor elementsDesc)
    {
        // Parsing happens before the sizes are set, and consumeDescriptor persists the chunk, so
        // the row is written before _totalSize and _pageSize are filled in.
        PagedChunkUpdater chunkUpdater = consumeDescriptor(elementsDesc, LoadMoreOption.INIT);
        handleUpdate(chunkUpdater);

        if (elementsDesc.totalNumberOfItems != null)
        {
            _totalSize = elementsDesc.totalNumberOfItems;
        }
        else
        {
            // An unknown total is treated as unbounded rather than as zero.
            _totalSize = Integer.MAX_VALUE;
        }
        // Counts every descriptor in the page, including ones that consumeDescriptor dropped, so
        // this can exceed the number of elements actually stored.
        _pageSize = elementsDesc.elements.size();

        // Leaves the chunk dirty so the next persist() writes the final sizes.
        _persisted.set(false);
    }

    /**
     * Method to be used only for initializing the state of a PagedChunk AFTER construction but BEFORE persisting.
     *
     * This methods initializes the elements of this PagedChunk with the given list, whose size becomes
     * both the total size and the page size.
     */
    public void init(List<CollectionElement> elements)
    {
        synchronized (_elementsLock)
        {
            // Marked loaded first so the replaced list is never overwritten by a later lazy
            // database query.
            _hasLoadedElements.set(true);

            _elements.clear();
            _elements.addAll(elements);
        }

        // Both sizes equal the given list's size, so a one-shot list forms a single complete page.
        _totalSize = _elements.size();
        _pageSize = _totalSize;

        _persisted.set(false);
    }

    @Override
    public int getId()
    {
        _readLock.lock();
        try
        {
            return _id;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    @Override
    public String getPrevPage()
    {
        _readLock.lock();
        try
        {
            return _prevPage;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public void setPrevPage(String prevPage)
    {
        _writeLock.lock();
        try
        {
            this._prevPage = prevPage;
            // Any link change marks the chunk dirty for the next persist().
            _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    @Override
    public String getNextPage()
    {
        _readLock.lock();
        try
        {
            return _nextPage;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public void setNextPage(String nextPage)
    {
        _writeLock.lock();
        try
        {
            this._nextPage = nextPage;
            _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    @Override
    public void postConstruct()
    {
        _hasPostConstructed = true;

        // Chunks loaded from the database have no list reference, so it is recovered from the
        // owning collection.
        if (_chunks == null && _collection != null)
        {
            _chunks = _collection.getChunks();
        }
    }

    @Override
    public boolean shouldPostConstruct()
    {
        return !_hasPostConstructed;
    }

    @Override
    public void persist() throws SQLException
    {
        // Do not persist any Collection search results!
        if (_collection != null && !_collection.isSearch())
        {
            _readLock.lock();
            try
            {
                // Writes only when the chunk is dirty and has not been removed. getAndSet marks it
                // clean before the write happens.
                if (!_persisted.getAndSet(true) && !_unpersisted.get())
                {
                    synchronized (DATABASE_LOCK)
                    {
                        try {
                            getDao().createOrUpdate(this);
                        } catch (SQLException | RuntimeException e) {
                            _persisted.set(false);
                            throw e;
                        }
                    }
                }
            }
            finally
            {
                _readLock.unlock();
            }
        }
    }

    public void unpersist() throws SQLException
    {
        // Do not persist any Collection search results!
        if (_collection != null && !_collection.isSearch())
        {
            _writeLock.lock();
            try
            {
                // The delete runs at most once. The unpersisted flag is never cleared, so later
                // persist calls never recreate the row.
                if (!_unpersisted.getAndSet(true))
                {
                    synchronized (DATABASE_LOCK)
                    {
                        getDao().delete(this);
                    }

                    // Marked clean so the removed chunk is never treated as pending a write.
                    _persisted.set(true);
                }
            }
            finally
            {
                _writeLock.unlock();
            }
        }
    }

    /**
     * Returns, or builds and returns, this PagedChunk's elements list.
     *
     * This section will lazy load the _elements from the database if they have not yet been loaded into memory.
     *
     * NOTE: This method should only be called from modal threads when loading Collections or listening to signals
     */
    @Override
    public LinkedList<CollectionElement> getElements()
    {
        synchronized (_elementsLock)
        {
            // The flag is set before the query, so a failed query is not retried and the list
            // stays as it was, possibly empty.
            if (!_hasLoadedElements.getAndSet(true))
            {
                // Lock order is _elementsLock, then CollectionElement.DATABASE_LOCK. Taking them
                // in the other order elsewhere could deadlock.
                synchronized (CollectionElement.DATABASE_LOCK)
                {
                    try
                    {
                        // Elements come back sorted by index, which keeps the list order
                        // consistent with the index arithmetic in consumeDescriptor.
                        List<CollectionElement> elements = CollectionElement
                            .getDao()
                            .queryBuilder()
                            .orderBy("index", true)
                            .where()
                            .eq("collectionId", _collection)
                            .and()
                            .eq("chunkId", _id)
                            .query();

                        _elements.clear();
                        _elements.addAll(elements);
                    }
                    catch (SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load CollectionElements for Collection: " + _collection);
                    }
                }
            }
        }

        // Returns the live internal list, not a copy. Callers mutate chunk state through it.
        return _elements;
    }

    /**
     * Returns a defensive copy of the underlying CollectionElements for this Collection
     *
     * NOTE: This method is threadsafe and can be called at any time, since a copy of the list is returned for modification
     */
    @Override
    public List<CollectionElement> getElementsClone()
    {
        synchronized (_elementsLock)
        {
            LinkedList<CollectionElement> elements = getElements();
            return new ArrayList<>(elements);
        }
    }

    /**
     * This method returns only those elements that are current viewable/active.
     */
    @Override
    public LinkedList<CollectionElement> getViewableElements()
    {
        synchronized (_elementsLock)
        {
            // Built only once. Later changes to _elements show up here only after
            // updateViewableElementsList runs.
            if (!_hasLoadedViewableElements.getAndSet(true))
            {
                updateViewableElementsList();
            }
        }

        return _viewableElements;
    }

    /**
     * Rebuilds the viewable elements list from the current elements.
     */
    void updateViewableElementsList()
    {
        synchronized (_elementsLock)
        {
            _viewableElements.clear();

            for (CollectionElement ce : getElements())
            {
                if (ce.isViewable())
                {
                    _viewableElements.add(ce);
                }
            }
        }
    }

    /**
     * Returns the current size of the inner _elements array
     *
     * NOTE: This method should only be called from modal threads when loading Collections or listening to signals
     */
    @Override
    public int currentSize()
    {
        return getElements().size();
    }

    /**
     * Returns the size of the viewable elements list.
     */
    @Override
    public int currentViewableSize()
    {
        return getViewableElements().size();
    }

    /**
     * Returns the overall expected _elements this Collection
     */
    @Override
    public int totalSize()
    {
        return _totalSize;
    }

    /**
     * Returns the number of _elements included on a single "page" of the Collection
     */
    @Override
    public int pageSize()
    {
        return _pageSize;
    }

    /**
     * Indicates whether the _elements for this Collection are currently empty.
     *
     * NOTE: This method should only be called from modal threads when loading Collections or listening to signals
     */
    @Override
    public boolean isEmpty()
    {
        return getElements().isEmpty();
    }

    /**
     * Returns the CollectionElement at the specified position in the Collection.
     */
    @Override
    public CollectionElement getViewableElement(int index)
    {
        return getViewableElements().get(index);
    }

    @Override
    public Signal<ChunkElementsAddedData> getElementsAddedSignal()
    {
        return _elementsAddedSignal;
    }

    /**
     * Returns an iterator for the elements stored in this section
     */
    @Override
    public Iterator<CollectionElement> iterator()
    {
        return getElements().iterator();
    }

    /**
     * Indicates whether this PagedChunk represents the entire Collection
     *
     * @return true if there is neither a previous nor a next page, false otherwise
     */
    @Override
    public boolean isComplete()
    {
        if (!_isComplete)
        {
            // Once true it stays true, even if page links are set again later.
            _isComplete = getPrevPage() == null && getNextPage() == null;
        }

        return _isComplete;
    }

    //================================================================================================================//
    //  Methods for Loading Collection elements into PagedChunks upon user action                                     //
    //================================================================================================================//

    @Override
    public void loadMore(ModificationKey key, LoadMoreOption loadOption) throws DistributionException
    {
        // Only the holder of the current state-changing operation's key may load more pages.
        if (!validateKey(key))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        String href = null;

        // Any option other than NEXT follows the previous-page link, including INIT.
        if (loadOption == LoadMoreOption.NEXT)
        {
            href = getNextPage();
        }
        else
        {
            href = getPrevPage();
        }

        // An exhausted direction returns without a request or a signal.
        if (href == null)
        {
            // no page in that direction, do nothing
            return;
        }

        DpsLog.d(DpsLogCategory.CHUNKS, "Attempting to load more chunks in direction %s for collection \"%s\"", loadOption, _collection == null ? null : _collection.getName());

        Request request = null;
        try
        {
            Request.Builder builder = _httpUtils.createRequestBuilder().url(_settingsService.createDeliveryUrl(href));
            request = OkHttp2Instrumentation.build(builder);

            // if it's a search collection, we want to add a different
            // MIME type to it
            String mimeType;
            // Search collections request a different elements MIME type from view collections.
            if (_collection.isSearch())
            {
                mimeType = VersionedEntityMimeTypes.SEARCH_ELEMENTS;
            }
            else
            {
                mimeType = VersionedEntityMimeTypes.VIEW_ELEMENTS;
            }

            request = _httpUtils.addMimeType(request, mimeType);

            OkHttpClient httpClient = _httpUtils.getHttpClient();
            Response response = OkHttp2Instrumentation.newCall(httpClient, request).execute();
            ResponseBody body = response.body();

            try
            {
                // Non-2xx responses are reported as BAD_RESPONSE with the HTTP status code. The
                // body is still closed by the finally block.
                if (!response.isSuccessful())
                {
                    throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "There was a problem requesting a page from a paged collection", null, request.url(), response.code());
                }

                ElementsDescriptor elementsDescriptor = _entityParser.parseElements(body.byteStream());
                PagedChunkUpdater chunkUpdater = consumeDescriptor(elementsDescriptor, loadOption);
                handleUpdate(chunkUpdater);
            }
            finally
            {
                if (body != null)
                {
                    try
                    {
                        body.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
            }
        }
        catch (IOException e)
        {
            throw _exceptionUtils.convertIOException(e);
        }
        catch (EntityDeliveryServiceParserException e)
        {
            // request is always assigned by this point, because the parser runs only after the
            // request was built.
            throw new DistributionException(
                    ViewerExceptionCode.PARSE_ERROR,
                    "EntityDeliveryServiceParserException when parsing a page from a paged collection",
                    e,
                    request.url(),
                    -1);
        }
    }

    /**
     * Consumes the input descriptor, adding it to the current PagedChunk's collection of CollectionElements.
     * The added elements are recorded in the returned updater.
     *
     * @param elementsDesc the ElementsDescriptor containing the elements to add
     * @param loadOption the direction it was loaded from, or INIT when initializing a PagedChunk
     */
    private PagedChunkUpdater consumeDescriptor(ElementsDescriptor elementsDesc, LoadMoreOption loadOption)
    {
        DpsLog.d(DpsLogCategory.CHUNKS, "Consuming elements descriptor containing %d elements and using option %s", elementsDesc.elements.size(), loadOption);

        PagedChunkUpdater chunkUpdater = new PagedChunkUpdater(this, loadOption);
        LinkedList<CollectionElement> collectionElementsAdded = new LinkedList<>();
        List<ContentElement> pagedElementsAdded = new ArrayList<>();
        Map<ContentElement, ContentDescriptor> elementsAddedMap = new HashMap<>();

        for (ContentDescriptor descriptor : elementsDesc.elements)
        {
            ContentElement<?> elementToAdd = null;

            if (descriptor instanceof ArticleDescriptor)
            {
                ArticleDescriptor articleDescriptor = (ArticleDescriptor) descriptor;
                elementToAdd = _entityFactory.getOrCreateArticle(articleDescriptor);
            }
            else if (descriptor instanceof CollectionDescriptor)
            {
                CollectionDescriptor collectionDescriptor = (CollectionDescriptor) descriptor;
                elementToAdd = _entityFactory.getOrCreateFilteredCollection(collectionDescriptor);
            }
            else if (descriptor instanceof BannerDescriptor)
            {
                BannerDescriptor bannerDescriptor = (BannerDescriptor) descriptor;
                elementToAdd = _entityFactory.getOrCreateBanner(bannerDescriptor);
            }
            else if (descriptor instanceof DynamicBannerDescriptor)
            {
                DynamicBannerDescriptor bannerDescriptor = (DynamicBannerDescriptor) descriptor;
                elementToAdd = _entityFactory.getOrCreateDynamicBanner(bannerDescriptor);
            }

            // Descriptors of unknown types, or without a cardTemplate link, are dropped and get no
            // CollectionElement.
            if (elementToAdd != null && descriptor.links.get("cardTemplate") != null)
            {
                pagedElementsAdded.add(elementToAdd);
                elementsAddedMap.put(elementToAdd, descriptor);
            }
        }

        // When nothing is usable, the links are left unchanged, nothing is persisted, and
        // elementsAdded stays null.
        if (pagedElementsAdded.isEmpty())
        {
            DpsLog.d(DpsLogCategory.CHUNKS, "No valid elements were found in the descriptor. Not adding anything.");
        }
        else
        {
            CollectionElement firstElement = null;
            CollectionElement lastElement = null;
            LinkedList<CollectionElement> elements = getElements();

            // The old first and last elements are recorded before insertion so the newly added
            // range can be located afterwards.
            if (elements != null && !elements.isEmpty())
            {
                firstElement = elements.getFirst();
                lastElement = elements.getLast();
            }

            int startIndex = 0;

            // update the indexes of existing elements and get current elements list size.
            if (LoadMoreOption.PREV == loadOption)
            {
                // index of existing elements get incremented offset by computed newly inserted elements size.
                int offset = pagedElementsAdded.size();
                for (CollectionElement element : getElements())
                {
                    int index = element.getIndex();
                    element.setIndex(index + offset);
                }

                _databaseUtils.persistCollectionElementsInBatch(getElements());
            }
            else
            {
                // Append the new elements to the end of the Collection
                startIndex = getElements().size();
            }

            // Card templates are keyed by name and matched against the link's entityName. An
            // unmatched name yields a null template.
            Map<String, CardTemplate> cardMap = new HashMap<>();
            for (LayoutCardTemplate layoutTemplate : _collection.getLayout().getCardTemplates())
            {
                CardTemplate template = layoutTemplate.getCardTemplate();
                cardMap.put(template.getName(), template);
            }

            // create new CollectionElements for the appended ContentElements

            for (ContentElement element : pagedElementsAdded)
            {
                ContentDescriptor descriptor = elementsAddedMap.get(element);

                LinkDescriptor cardLink = descriptor.links.get("cardTemplate");
                Map<String, Object> linkCardTemplateData = cardLink.otherData;
                String cardEntityName = (String) linkCardTemplateData.get("entityName");

                CardTemplate cardTemplate = cardMap.get(cardEntityName);

                CollectionElement collectionElement = _entityFactory.createCollectionElement(
                        _collection,
                        element,
                        _id,
                        startIndex,
                        descriptor.sortValue,
                        cardTemplate
                );

                // Inserting at startIndex keeps list position equal to each element's index.
                getElements().add(startIndex, collectionElement);
                startIndex++;
                collectionElementsAdded.add(collectionElement);
            }

            _databaseUtils.persistContentElementsInBatch(pagedElementsAdded);
            _databaseUtils.persistCollectionElementsInBatch(collectionElementsAdded);

            // INIT takes both links from the descriptor. NEXT and PREV update only their own
            // direction.
            if (LoadMoreOption.NEXT == loadOption || LoadMoreOption.INIT == loadOption)
            {
                LinkDescriptor next = null;

                if (elementsDesc.links != null && elementsDesc.links.containsKey("next"))
                {
                    next = elementsDesc.links.get("next");
                }

                // A missing link clears that direction, which ends paging there.
                setNextPage(next != null ? next.href : null);
            }

            if (LoadMoreOption.PREV == loadOption || LoadMoreOption.INIT == loadOption)
            {
                LinkDescriptor prev = null;

                if (elementsDesc.links != null && elementsDesc.links.containsKey("prev"))
                {
                    prev = elementsDesc.links.get("prev");
                }

                setPrevPage(prev != null ? prev.href : null);
            }

            // handle potential chunk merging after we have updated the page links and chunk list and whatnot
            _chunks.mergeChunkIfOverlapped(chunkUpdater);

            try
            {
                // now persist the changes to PagedChunk to persistent storage
                persist();
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, "persist chunk failed");
            }

            // For PREV, the first old element now sits at index n, where n is the number added, so
            // subList(0, n) is exactly the new elements. For append, the new elements follow the
            // old last element's index. With no prior elements, the whole list is new.
            List<CollectionElement> collectionElements;
            if (LoadMoreOption.PREV == loadOption)
            {
                if (firstElement == null)
                {
                    collectionElements = elements;
                }
                else
                {
                    // subList returns a view backed by the live list, not a copy.
                    collectionElements = elements.subList(0, firstElement.getIndex());
                }
            }
            else
            {
                if (lastElement == null)
                {
                    collectionElements = elements;
                }
                else
                {
                    collectionElements = elements.subList(lastElement.getIndex() + 1, elements.size());
                }
            }

            if (collectionElements.size() > 0)
            {
                updateViewableElementsList();
                // Handed to handleUpdate, which dispatches it except for INIT.
                chunkUpdater.elementsAdded = collectionElements;
            }
        }

        return chunkUpdater;
    }

    //================================================================================================================//
    // Loading Ad Hoc pages for collections                                                                           //
    //================================================================================================================//

    /**
     * Loads the elements descriptor for the specified element path
     *
     * @param elementPath the path of the elements to load, resolved against the delivery URL
     */
    public static ElementsDescriptor loadAt(String elementPath) throws Throwable
    {
        // Unlike loadMore, this adds no elements MIME type and needs no modification key.
        Request request = null;

        try
        {
            DpsLog.d(DpsLogCategory.CHUNKS, "Loading via FindElement around element \"%s\"", elementPath);

            Request.Builder builder = _httpUtils.createRequestBuilder().url(_settingsService.createDeliveryUrl(elementPath));
            request = OkHttp2Instrumentation.build(builder);

            // Make request for element
            OkHttpClient httpClient = _httpUtils.getHttpClient();
            Response response = OkHttp2Instrumentation.newCall(httpClient, request).execute();
            ResponseBody body = response.body();

            try
            {
                // Return the elements descriptor if successful, otherwise throw appropriate exception
                if (response.isSuccessful())
                {
                    ElementsDescriptor elementsDescriptor = _entityParser.parseElements(body.byteStream());
                    return elementsDescriptor;
                }
                else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) //Not found
                {
                    throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Http request failed", new IOException(), request != null ? request.url() : null, response.code());
                }
                else
                {
                    throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Http request failed", new IOException(), request != null ? request.url() : null, response.code());
                }
            }
            finally
            {
                if (body != null)
                {
                    try
                    {
                        body.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
            }
        }
        catch (IOException e)
        {
            throw _exceptionUtils.convertIOException(e);
        }
        catch (EntityDeliveryServiceParserException e)
        {
            throw new DistributionException(
                    ViewerExceptionCode.PARSE_ERROR,
                    "EntityDeliveryServiceParserException when parsing a page from a paged collection",
                    e,
                    request.url(),
                    -1);
        }
    }

    //================================================================================================================//
    // State Changing Operation Management                                                                            //
    //================================================================================================================//

    /**
     * Gets the current {@link Operation} object that is changing the state of this Chunk, if any.
     *
     * For more information on not changing the state of a Collection while an operation is in progress, see the {@link Operation} javadoc.
     *
     * @return an Operation object if any is currently changing the state of this Chunk, null otherwise
     */
    @Override
    public Operation<?> getCurrentStateChangingOperation()
    {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    /**
     * Registers the input {@link Operation} as a state-changing operation on this Chunk
     *
     * @param operation the Operation to add
     */
    @Override
    public void registerOperation(Operation<?> operation)
    {
        _writeLock.lock();
        try
        {
            _operationOwnerDelegate.registerOperation(operation);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * Marks the input {@link Operation} as a completed operation,
     * and clears the current state-changing operation if it matches
     *
     * @param operation the completed Operation to remove
     */
    @Override
    public void operationComplete(Operation<?> operation)
    {
        _writeLock.lock();
        try
        {
            _operationOwnerDelegate.operationComplete(operation);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * Validates that the {@link Operation} represented by the input {@link ModificationKey}
     * is the current state-changing operation
     *
     * @param key the ModificationKey to validate
     * @return true if the key is valid, false otherwise
     */
    @Override
    public boolean validateKey(ModificationKey key)
    {
        // Read without taking _lock.
        return _operationOwnerDelegate.validateKey(key);
    }

    //================================================================================================================//
    //  General: Modal thread                                                                                         //
    //================================================================================================================//

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("[")
                .append(getClass().getSimpleName())
                .append(":")
                .append(hashCode())
                .append(", collection=").append(_collection == null ? null : _collection.getName())
                .append(", id=")
                .append(_id)
                .append(", size:")
                .append(_elements.size())
                .append("]");

        return builder.toString();
    }

    //================================================================================================================//
    // Chunks Shortcuts                                                                                               //
    //================================================================================================================//
    private void handleUpdate(PagedChunkUpdater updater)
    {
        // The chunk list is updated before listeners are signalled.
        _chunks.handleUpdate(updater);

        // INIT never dispatches. PREV reports the elements as added at the FRONT, and every other
        // option reports BACK.
        if (LoadMoreOption.INIT != updater.loadOption && updater.elementsAdded != null)
        {
            ChunkElementsAddedData addedData = new ChunkElementsAddedData(this, updater.elementsAdded,
                    updater.loadOption == LoadMoreOption.PREV ? ChunkElementsAddedData.LocationAdded.FRONT : ChunkElementsAddedData.LocationAdded.BACK);

            _elementsAddedSignal.dispatch(addedData);
        }
    }
}
