package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.ViewerExceptionCode;
import br.com.galvidor.shelf.extra.collectionview.controller.LoadAt;
import br.com.galvidor.shelf.extra.collectionview.controller.LoadAtTarget;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.enums.EntityType;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.vo.ArticleDescriptor;
import br.com.galvidor.shelf.extra.model.vo.CollectionDescriptor;
import br.com.galvidor.shelf.extra.model.vo.ElementsDescriptor;
import br.com.galvidor.shelf.extra.model.vo.EntityDescriptor;
import br.com.galvidor.shelf.extra.operation.exceptions.DistributionException;
import br.com.galvidor.shelf.extra.operation.helpers.CollectionDependencyHelper;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;
import br.com.galvidor.shelf.extra.utils.DatabaseUtils;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParserException;
import br.com.galvidor.shelf.extra.utils.ExceptionUtils;
import br.com.galvidor.shelf.extra.utils.HttpUtils;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Keeps one collection's paged chunks ordered by the sort value of each chunk's first element,
 * loads them lazily from the database, and merges neighbouring chunks whose sort ranges overlap.
 * Only the collection id survives serialization; chunks are reloaded afterwards.
 */
public class CollectionChunks implements IChunkList, Serializable
{

	@Inject
	EntityFactory _entityFactory;
	@Inject
	DatabaseUtils _databaseUtils;
	@Inject
	ExceptionUtils _exceptionUtils;
	@Inject
	CollectionDependencyHelper _helper;

	private String _collectionId = null;

	private Collection _collection = null;
	private LinkedList<ISignalingPagedChunk> _chunks = new LinkedList<ISignalingPagedChunk>();

	// guards the one-time loading of chunks from the database
	private AtomicBoolean _hasLoadedChunks = new AtomicBoolean(false);

	private Object _chunksLock = new Object();

	private SignalFactory.SignalImpl<PropertyChange<IChunkList>> _chunkMergedSignal;
	private SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkAddedSignal;
	private SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkRemovedSignal;

	private static final long serialVersionUID = 1L;

	@Inject
	static SignalFactory _signalFactory;
	/**
	 * Parser used to convert responses into EntityDescriptor objects.
	 */
	@Inject
	static EntityDeliveryServiceParser _entityParser;
	/**
	 * Utility for creating request urls and loading page data via a loadAt operation.
	 */
	@Inject
	static HttpUtils _httpUtils;
	/**
	 * Needed for createDeliveryUrl and the segment name.
	 */
	@Inject
	static SettingsService _settingsService;

	public CollectionChunks(Collection collection)
	{
		_chunkMergedSignal = _signalFactory.createSignal();
		_chunkAddedSignal = _signalFactory.createSignal();
		_chunkRemovedSignal = _signalFactory.createSignal();
		_collection = collection;
		_collectionId = collection.getId();
	}

	public PagedChunk createPagedChunk(ElementsDescriptor elementsDescriptor)
	{
		PagedChunk chunk = _entityFactory.createSignalingChunk(this, elementsDescriptor);
		addChunkSorted(chunk);
		return chunk;
	}

	public PagedChunk createPagedChunk(List<CollectionElement> collectionElementsAdded)
	{
		PagedChunk chunk = _entityFactory.createSignalingChunk(this, collectionElementsAdded);
		addChunkSorted(chunk);
		return chunk;
	}

	private LinkedList<ISignalingPagedChunk> getChunksInternal()
	{
		// Lock order here is _hasLoadedChunks, then Collection.DATABASE_LOCK, then
		// PagedChunk.DATABASE_LOCK. Callers holding _chunksLock enter this too, so code that takes
		// these locks in another order risks deadlock.
		synchronized (_hasLoadedChunks)
		{
			// The flag is set before the query runs, so the load happens at most once even if it
			// fails; a SQLException leaves the list empty for the life of this object.
			if (!_hasLoadedChunks.getAndSet(true))
			{
				synchronized (Collection.DATABASE_LOCK)
				{
					synchronized (PagedChunk.DATABASE_LOCK)
					{
						try
						{
							List<PagedChunk> list = PagedChunk.getDao().queryBuilder().orderBy("id", true).where()
									.eq("collectionId", getCollection()).query();
							if (list != null)
							{
								for (PagedChunk chunk : list)
								{
									// addChunkSorted calls back into getChunksInternal; the flag
									// is already true here, so that call returns _chunks directly
									// instead of recursing into another load.
									addChunkSorted(chunk);
								}
							}
						}
						catch (SQLException e)
						{
							DpsLog.e(DpsLogCategory.DATABASE, e,
									"Unable to load CollectionChunk for Collection: " + _collectionId);
						}

					}
				}
			}
		}

		return _chunks;
	}

	/**
	 * This implementation also ensures that we have loaded chunks from the database.
	 */
	@Override
	public List<ISignalingPagedChunk> getChunks()
	{
		synchronized (_chunksLock)
		{
			LinkedList<ISignalingPagedChunk> chunks = getChunksInternal();

			// Returns a copy so callers can iterate while merges change the internal list.
			return new ArrayList<ISignalingPagedChunk>(chunks);
		}
	}

	@Override
	public ISignalingPagedChunk getLeadingChunk()
	{
		// implementation synchronized on this._chunksLock

		synchronized (_chunksLock)
		{
			LinkedList<ISignalingPagedChunk> chunks = getChunksInternal();

			for (ISignalingPagedChunk chunk : chunks)
			{
				// The leading chunk is the one without a previous page; null when none qualifies,
				// including when the list is empty.
				if (chunk.getPrevPage() == null)
				{
					return chunk;
				}
			}

			return null;
		}
	}

	public Collection getCollection()
	{
		// Set by the constructor but null after deserialization, so it is then read back by id; it
		// stays null if that read fails.
		if (_collection == null)
		{
			synchronized (Collection.DATABASE_LOCK)
			{
				try
				{
					_collection = Collection.getDao().queryForId(_collectionId);
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load Collection: " + _collectionId);
				}
			}
		}

		return _collection;
	}

	@Override
	public ISignalingPagedChunk loadAt(LoadAtTarget loadAtTarget) throws Throwable
	{
		ISignalingPagedChunk resultChunk = null;

		// first we check if the chunk already exists
		if (LoadAt.Type.LOAD_VIA_FIND_ELEMENT == loadAtTarget.type)
		{
			resultChunk = findChunk(loadAtTarget.target);

			// create a new chunk if target wasn't found
			if (resultChunk == null)
			{
				// resolve findElement url template
				String findElementTemplate = getCollection().getFindElementHref();
				// Without a template no find URL can be built, so this fails fast instead of
				// requesting a partial path.
				if (findElementTemplate == null)
					throw new IllegalArgumentException("findElementHref is not provided in Collection " + _collectionId);

				Map<String, String> parameters = new HashMap<String, String>();
				parameters.put("entityType", loadAtTarget.target.type.name);
				parameters.put("entityName", loadAtTarget.target.name);

				String findElementPath = _httpUtils.expandTemplates(findElementTemplate, parameters);

				// load page via loadAt
				ElementsDescriptor elementsDescriptor = PagedChunk.loadAt(findElementPath);

				// A null descriptor makes loadAt return null, not throw.
				if (elementsDescriptor != null)
				{
					resultChunk = createPagedChunk(elementsDescriptor);
				}
			}
		}
		else if (LoadAt.Type.LOAD_VIA_GET_ENTITY == loadAtTarget.type)
		{
			// The target's type name is parsed again into the EntityType needed to build the
			// get-entity href.
			EntityType type = EntityType.parse(loadAtTarget.target.type.name);
			String entityPath = _httpUtils.createGetEntityHref(type, loadAtTarget.target.name,
					_settingsService.getSegmentName());

			EntityDescriptor entityDescriptor = getEntity(entityPath, loadAtTarget);

			if (entityDescriptor != null)
				resultChunk = createPagedChunk(entityDescriptor);
		}
		else if (LoadAt.Type.LOAD_VIA_LOCAL_CACHE == loadAtTarget.type)
		{
			resultChunk = loadFromLocalCache(loadAtTarget);
		}

		// Null when no branch matched or a branch produced nothing.
		return resultChunk;
	}

	@Override
	public void mergeChunkIfOverlapped(PagedChunkUpdater status)
	{
		ISignalingPagedChunk.LoadMoreOption loadOption = status.loadOption;
		ISignalingPagedChunk thisChunk = status.thisChunk;
		ISignalingPagedChunk prevChunk = null;
		ISignalingPagedChunk nextChunk = null;
		ISignalingPagedChunk curChunk = null;

		// implementation synchronized on this._chunksLock

		synchronized (_chunksLock)
		{
			boolean foundChunk = false;

			// First pass: find thisChunk and the chunks on either side of it. If it is absent,
			// prevChunk ends as the list's last chunk.
			ListIterator<ISignalingPagedChunk> iter = _chunks.listIterator();
			while (iter.hasNext())
			{
				prevChunk = curChunk;
				
				curChunk = iter.next();

				if (curChunk == thisChunk)
				{
					foundChunk = true;

					if (iter.hasNext())
						nextChunk = iter.next();
					else
						nextChunk = null;

					break;
				}
			}

			// if triggering chunk isn't in our collection chunks, we take the searched chunk as the new chunk
			if (ISignalingPagedChunk.LoadMoreOption.INIT == loadOption)
			{
				if (!foundChunk)
				{
					// now search for the next chunk if current chunk overlaps
					String newStartElementSortValue = thisChunk.getElements().getFirst().getSortValue();
					iter = _chunks.listIterator();
					curChunk = null;
					while (iter.hasNext())
					{
						// curChunk is reset above, so prevChunk begins from null.
						prevChunk = curChunk;
						
						curChunk = iter.next();
						String curChunkFirstElementSortValue = curChunk.getElements().getFirst().getSortValue();
						if (curChunkFirstElementSortValue.compareTo(newStartElementSortValue) > 0)
						{
							nextChunk = curChunk;
							break;
						}
					}
				}
				// if the triggering chunk already exists and is already added, we remove it from the chunks list
				// and search for possibly overlapping chunks
				else
				{
					// An INIT load may have replaced the chunk's elements, so it is removed and
					// reinserted at the position its new first sort value calls for.
					_chunks.remove(thisChunk);
					// Removed first because addChunkSorted returns early for a chunk
					// already held.
					addChunkSorted(thisChunk);

					iter = _chunks.listIterator();
					curChunk = null;
					while (iter.hasNext())
					{
						prevChunk = curChunk;
						
						curChunk = iter.next();
						if (curChunk == thisChunk)
						{
							if (iter.hasNext())
								nextChunk = iter.next();
							else
								nextChunk = null;

							break;
						}
					}
				}
			}


			// now test if we have to merge chunks
			if (prevChunk != null//
					&& (ISignalingPagedChunk.LoadMoreOption.PREV == loadOption
							|| ISignalingPagedChunk.LoadMoreOption.INIT == loadOption))
			{
				String lastSortValue = prevChunk.getElements().getLast().getSortValue();
				String firstSortValue = thisChunk.getElements().getFirst().getSortValue();

				if (lastSortValue != null)
				{
					if (lastSortValue.compareTo(firstSortValue) >= 0)
					{
						// merge prev chunk and current chunk
						mergePreviousChunkIntoNextChunk(prevChunk, thisChunk, status);
					}
				}
			}

			// Overlap with the next chunk: its first sort value is at or below this chunk's last.
			// Both merges can happen on the same INIT update.
			if (nextChunk != null//
					&& (ISignalingPagedChunk.LoadMoreOption.NEXT == loadOption
							|| ISignalingPagedChunk.LoadMoreOption.INIT == loadOption))
			{
				String firstSortValue = nextChunk.getElements().getFirst().getSortValue();
				String lastSortValue = thisChunk.getElements().getLast().getSortValue();

				if (firstSortValue != null)
				{
					if (firstSortValue.compareTo(lastSortValue) <= 0)
					{
						// merge nextChunk and current chunk, overwriting prev page value
						mergeNextChunkIntoPreviousChunk(nextChunk, thisChunk, status);
					}
				}
			}
		}
	}

	@Override
	public void handleUpdate(PagedChunkUpdater chunkUpdater)
	{
		// an initial load always (re)adds the updated chunk in sorted position
		if (ISignalingPagedChunk.LoadMoreOption.INIT == chunkUpdater.loadOption)
			addChunkSorted(chunkUpdater.thisChunk);
		if (chunkUpdater.prevChunkMerged != null)
		{
			_chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(this, "chunkMerge",
					chunkUpdater.prevChunkMerged, chunkUpdater.thisChunk, this));

			removeChunk(chunkUpdater.prevChunkMerged);

			try
			{
				((PagedChunk) chunkUpdater.prevChunkMerged).unpersist();
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to unpersist chunk %d", chunkUpdater.prevChunkMerged.getId());
			}
		}
		if (chunkUpdater.nextChunkMerged != null)
		{
			_chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(this, "chunkMerge",
					chunkUpdater.nextChunkMerged, chunkUpdater.thisChunk, this));

			removeChunk(chunkUpdater.nextChunkMerged);

			try
			{
				((PagedChunk) chunkUpdater.nextChunkMerged).unpersist();
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to unpersist chunk %d", chunkUpdater.nextChunkMerged.getId());
			}
		}
	}

	/**
	 * Prepends prevChunk's elements to nextChunk. If nextChunk holds no element whose sort value
	 * equals prevChunk's last, nothing is merged and status is left unchanged.
	 */
	private void mergePreviousChunkIntoNextChunk(ISignalingPagedChunk prevChunk, ISignalingPagedChunk nextChunk,
			PagedChunkUpdater status)
	{
		DpsLog.d(DpsLogCategory.CHUNKS, "mergePreviousChunkIntoNextChunk - previousChunk:%s, nextChunk:%s", prevChunk,
				nextChunk);

		// implementation synchronized on this._chunksLock

		synchronized (_chunksLock)
		{

			// find overlapped elements in prev vs nextChunk
			boolean foundMatchElement = false;
			String sortValueToMatch = prevChunk.getElements().getLast().getSortValue();

			// remove overlapped elements issue
			LinkedList<CollectionElement> nextChunkElements;
			nextChunkElements = nextChunk.getElements();
			ListIterator<CollectionElement> nextChunkIter = nextChunkElements.listIterator();

			while (nextChunkIter.hasNext())
			{
				CollectionElement nextCollectionElement = nextChunkIter.next();

				int sortCompareResult = nextCollectionElement.getSortValue().compareTo(sortValueToMatch);
				if (sortCompareResult == 0)
				{
					foundMatchElement = true;
					break;
				}
			}

			if (!foundMatchElement)
				return;

			// remove all overlapped elements from current chunk and unpersist them from database
			List<CollectionElement> removedElements = new ArrayList<CollectionElement>();
			// Walks back from the matching element to the head, dropping every element of
			// nextChunk up to and including it; prevChunk carries copies of these.
			while (nextChunkIter.hasPrevious())
			{
				CollectionElement overlappedElement = nextChunkIter.previous();

				removedElements.add(overlappedElement);
				nextChunkIter.remove();
			}
			_databaseUtils.unPersistCollectionElementsInBatch(removedElements);

			// add previous chunk elements to current chunk
			LinkedList<CollectionElement> prevElementsList = prevChunk.getElements();

			// Descending order with addFirst keeps prevChunk's original order at the head of
			// nextChunk.
			Iterator<CollectionElement> recalculateIter = prevElementsList.descendingIterator();
			while (recalculateIter.hasNext())
			{
				CollectionElement prevChunkElement = recalculateIter.next();
				nextChunkElements.addFirst(prevChunkElement);
			}

			// recalculate chunk ids and indexes
			int i = 0;
			for (CollectionElement recalculateElem : nextChunkElements)
			{
				recalculateElem.setChunkId(nextChunk.getId());
				recalculateElem.setIndex(i++);
			}

			((PagedChunk) nextChunk).updateViewableElementsList();

			// update next page value to prev chunk value
			// and add prev chunks elements to current chunk
			((PagedChunk) nextChunk).setPrevPage(prevChunk.getPrevPage());
			((PagedChunk) prevChunk).setPrevPage("deprecated");
			((PagedChunk) prevChunk).setNextPage("deprecated");

			// We don't need handle persisting the old chunk since it will get deleted from our local chunk list.
			_databaseUtils.persistCollectionElementsInBatch(nextChunkElements);
		}

		// Set outside the lock; handleUpdate reads it to drop and unpersist the absorbed chunk.
		status.prevChunkMerged = prevChunk;
	}

	/**
	 * Appends nextChunk's elements to prevChunk. If prevChunk has no element equal to nextChunk's
	 * first sort value, nothing merges.
	 */
	private void mergeNextChunkIntoPreviousChunk(ISignalingPagedChunk nextChunk, ISignalingPagedChunk prevChunk,
			PagedChunkUpdater status)
	{
		DpsLog.d(DpsLogCategory.CHUNKS, "mergeNextChunkIntoPreviousChunk - nextChunk:%s, previousChunk:%s", nextChunk,
				prevChunk);

		// implementation synchronized on this._chunksLock

		synchronized (_chunksLock)
		{

			// find the overlapping elements in previous vs nextChunk
			boolean foundMatchElement = false;
			String sortValueToMatch = nextChunk.getElements().getFirst().getSortValue();

			LinkedList<CollectionElement> prevChunkElements;
			prevChunkElements = prevChunk.getElements();
			ListIterator<CollectionElement> prevChunkIter = prevChunkElements.listIterator();

			while (prevChunkIter.hasNext())
			{
				CollectionElement prevCollectionElement = prevChunkIter.next();

				int sortCompareResult = prevCollectionElement.getSortValue().compareTo(sortValueToMatch);
				if (sortCompareResult == 0)
				{
					foundMatchElement = true;
					break;
				}
			}


			if (!foundMatchElement)
				return;

			// remove from previous chunks elements all overlapped elements and unpersist them from database
			List<CollectionElement> removedElements = new ArrayList<CollectionElement>();
			// Steps back onto the matching element so it is removed too; nextChunk supplies its
			// own copy.
			prevChunkIter.previous();
			while (prevChunkIter.hasNext())
			{
				CollectionElement overlappedElement = prevChunkIter.next();

				removedElements.add(overlappedElement);
				prevChunkIter.remove();
			}
			_databaseUtils.unPersistCollectionElementsInBatch(removedElements);


			// now add all elements from next chunk to previous chunk
			LinkedList<CollectionElement> nextChunkElements = nextChunk.getElements();
			Iterator<CollectionElement> recalculateIter = nextChunkElements.iterator();

			while (recalculateIter.hasNext())
			{
				CollectionElement addedElement = recalculateIter.next();
				prevChunkElements.addLast(addedElement);
			}

			// recalculate chunk Ids and elements indexes
			int i = 0;
			for (CollectionElement recalculateElem : prevChunkElements)
			{
				recalculateElem.setChunkId(prevChunk.getId());
				recalculateElem.setIndex(i++);
			}


			// update previous chunk now updated all next chunks elements
			((PagedChunk) prevChunk).updateViewableElementsList();
			((PagedChunk) prevChunk).setNextPage(((PagedChunk) nextChunk).getNextPage());
			((PagedChunk) nextChunk).setPrevPage("deprecated");
			((PagedChunk) nextChunk).setNextPage("deprecated");

			// We don't need handle saving the old chunk since it will get deleted from our local chunk list.
			_databaseUtils.persistCollectionElementsInBatch(prevChunkElements);
		}

		status.nextChunkMerged = nextChunk;
	}

	/**
	 * Not locked itself; callers must guard list changes.
	 */
	private void removeChunk(ISignalingPagedChunk chunkToRemove)
	{
		_chunks.remove(chunkToRemove);

		_chunkRemovedSignal.dispatch(chunkToRemove);
	}

	@Override
	public Signal<PropertyChange<IChunkList>> getChunkMergedSignal()
	{
		return _chunkMergedSignal;
	}

	@Override
	public Signal<ISignalingPagedChunk> getChunkAddedSignal()
	{
		return _chunkAddedSignal;
	}

	@Override
	public Signal<ISignalingPagedChunk> getChunkRemovedSignal()
	{
		return _chunkRemovedSignal;
	}

	// Serialization Methods

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// The version is written only to keep the stream layout; readObject reads and ignores it.
		out.writeLong(serialVersionUID);

		out.writeObject(_collectionId);
	}

	private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException
	{
		inputStream.readLong();

		_collectionId = (String) inputStream.readObject();

		// Transient state is rebuilt so the next access reloads chunks from the database. Signals
		// are new, so earlier listeners are lost.
		_chunks = new LinkedList<ISignalingPagedChunk>();
		_hasLoadedChunks = new AtomicBoolean(false);
		_chunksLock = new Object();

		// Signals
		_chunkMergedSignal = _signalFactory.createSignal();
		_chunkAddedSignal = _signalFactory.createSignal();
		_chunkRemovedSignal = _signalFactory.createSignal();
	}


	// Private utility Methods

	// insert chunk instance in sorted position in chunks list
	private void addChunkSorted(ISignalingPagedChunk newChunk)
	{
		synchronized (_chunksLock)
		{
			// Adding a chunk already held is a no-op and dispatches no added signal.
			if (getChunksInternal().contains(newChunk))
			{
				return;
			}

			if (!getChunksInternal().isEmpty())
			{
				int chunkIndex = 0;
				boolean chunkWasAdded = false;

				// The new chunk must have at least one element; getFirst throws on an empty list.
				String newChunkFirstElemSortValue = newChunk.getElements().getFirst().getSortValue();

				for (ISignalingPagedChunk chunk : getChunksInternal())
				{
					// Empty chunks are skipped and not counted, so the insert index can land
					// before them.
					if (chunk.getElements().isEmpty())
					{
						continue;
					}

					// we found the sort position!
					String thisElemSortValue = chunk.getElements().getFirst().getSortValue();
					int compareResult = thisElemSortValue.compareTo(newChunkFirstElemSortValue);
					if (compareResult > 0)
					{
						DpsLog.d(DpsLogCategory.CHUNKS, "Adding chunk at chunk index %d. %s", chunkIndex, newChunk);
						getChunksInternal().add(chunkIndex, newChunk);
						chunkWasAdded = true;
						break;
					}
					else if (compareResult < 0)
					{
						chunkIndex = chunkIndex + 1;
					}
					else if (newChunk.getElements().size() == chunk.getElements().size())
					{
						DpsLog.w(DpsLogCategory.CHUNKS, "Chunk is already added. %s", newChunk);
						chunkWasAdded = true;
						break;
					}
				}

				if (!chunkWasAdded)
				{
					DpsLog.d(DpsLogCategory.CHUNKS, "Adding chunk to the end of the chunk list. %s", newChunk);
					// add chunk to the end of the list
					getChunksInternal().add(chunkIndex, newChunk);

				}
			}
			else
			{
				// if _chunks are empty now add the first chunk in _chunks
				DpsLog.d(DpsLogCategory.CHUNKS, "Internal chunks are empty. Adding chunk %s", newChunk);
				getChunksInternal().add(newChunk);
			}

			_chunkAddedSignal.dispatch(newChunk);
		}
	}

	// locates a target element inside chunks
	private ISignalingPagedChunk findChunk(LoadAt.Target target)
	{
		// implementation synchronized on this._chunksLock 

		synchronized (_chunksLock)
		{
			for (ISignalingPagedChunk chunk : getChunksInternal())
			{
				LinkedList<CollectionElement> elements = chunk.getElements();
				for (CollectionElement element : elements)
				{
					ContentElement<?> contentElement = element.getContentElement();
					// Match needs both the element kind for the target type and an equal non-null
					// name; other target types never match.
					if ((((target.type == LoadAt.TargetType.ARTICLE) && (contentElement instanceof Article))
							|| ((target.type == LoadAt.TargetType.VIEW) && (contentElement instanceof Collection)))
							&& (contentElement.getName() != null)
							&& contentElement.getName().equals(target.name))
					{
						return chunk;
					}
				}
			}

			return null;
		}
	}

	/**
	 * Gets a given entity and all its data, then returns a descriptor of the entity. This method should be called on a
	 * background thread as it will access the network.
	 * 
	 * @param entityPath the path of the entity
	 * @param loadAtTarget the target that decides whether a collection or an article is parsed
	 * @return EntityDescriptor associated with the given entity
	 * @throws Throwable
	 */
	private EntityDescriptor getEntity(String entityPath, LoadAtTarget loadAtTarget) throws Throwable
	{
		EntityDescriptor entityDescriptor = null;

		ResponseBody responseBody = null;
		Request request = null;
		Response response = null;
		try
		{
			// setup request
			DpsLog.d(DpsLogCategory.CHUNKS, "Loading via GetEntity around element \"%s\"", entityPath);
			Request.Builder builder = _httpUtils.createRequestBuilder().url(
					_settingsService.createDeliveryUrl(entityPath));
			request = builder.build();

			// execute request
			OkHttpClient httpClient = _httpUtils.getHttpClient();
			response = httpClient.newCall(request).execute();

			responseBody = response.body();

			// parse response
			if (response.isSuccessful())
			{
				if (loadAtTarget.target instanceof LoadAt.CollectionTarget)
				{
					// A successful response for a target that is neither collection nor article
					// returns null.
					entityDescriptor = _entityParser.parseCollection(responseBody.byteStream());
				}
				else if (loadAtTarget.target instanceof LoadAt.ArticleTarget)
				{
					entityDescriptor = _entityParser.parseArticle(responseBody.byteStream());
				}
			}
			else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND)
			{
				throw new DistributionException(ViewerExceptionCode.NOT_FOUND, "Http request failed",
						new IOException(), request != null ? request.url() : null, response.code());
			}
			else
			{
				throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Http request failed",
						new IOException(), request != null ? request.url() : null, response.code());
			}
		}
		catch (IOException e)
		{
			throw _exceptionUtils.convertIOException(e);
		}
		catch (EntityDeliveryServiceParserException e)
		{
			throw new DistributionException(ViewerExceptionCode.PARSE_ERROR,
					"EntityDeliveryServiceParserException when parsing a page from a paged collection", e,
					request.url(), -1);
		}
		finally
		{
			// The body is closed on every path, including thrown exceptions; a close failure is
			// ignored.
			try
			{
				if (responseBody != null)
					responseBody.close();
			}
			catch (IOException e)
			{
				// nothing to do here
			}
		}

		return entityDescriptor;
	}

	/**
	 * Method for creating DB PagedChunk objects from Articles and Collections. This method is meant to be used when the
	 * chunk list doesn't already contain a chunk for the Article or Collection.
	 * 
	 * @return the PagedChunk that is created.
	 */
	private ISignalingPagedChunk createPagedChunk(EntityDescriptor entityDescriptor)
	{
		PagedChunk newChunk = null;
		ContentElement<?> contentElement;
		List<CollectionElement> collectionElementsAdded = new ArrayList<CollectionElement>();
		if (entityDescriptor instanceof CollectionDescriptor)
		{
			try
			{
				// Dependency failures are logged only; the chunk is still built.
				_helper.updateDependencies((CollectionDescriptor) entityDescriptor, false, true);
			}
			catch (Throwable throwable)
			{
				DpsLog.e(DpsLogCategory.CHUNKS, throwable, "Failed to update Collection dependencies.");
			}
			contentElement = _entityFactory
					.getOrCreateFilteredCollection((CollectionDescriptor) entityDescriptor);
		}
		else if (entityDescriptor instanceof ArticleDescriptor)
		{
			contentElement = _entityFactory.getOrCreateArticle((ArticleDescriptor) entityDescriptor);
		}
		else
		{
			DpsLog.e(DpsLogCategory.CHUNKS, "CollectionChunks.createPagedChunk: invalid EntityDescriptor");
			return newChunk;
		}

		// create the collection element
		CollectionElement collectionElement = _entityFactory.createCollectionElement(getCollection(),
				contentElement, 0, 0, entityDescriptor.sortValue, null);
		try
		{
			contentElement.persist();
			collectionElement.persist();
		}
		catch (Exception e)
		{
			// persisting failures are ignored here
		}

		collectionElementsAdded.add(collectionElement);

		// create the chunk
		newChunk = _entityFactory.createSignalingChunk(this, collectionElementsAdded);
		addChunkSorted(newChunk);
		try
		{
			newChunk.persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist chunk %d", newChunk.getId());
		}

		return newChunk;
	}

	/**
	 * Method for creating a page of the collection from an article or collection that has already been downloaded to the
	 * device.
	 * 
	 * @param loadAtTarget the target object to load the page around
	 * @return the PagedChunk around that object
	 */
	private PagedChunk loadFromLocalCache(LoadAtTarget loadAtTarget) throws Throwable
	{
		PagedChunk newChunk = null;
		ContentElement<?> contentElement = null;
		List<CollectionElement> collectionElementsAdded = new ArrayList<CollectionElement>();
		if (loadAtTarget.target instanceof LoadAt.ArticleTarget)
		{
			contentElement = _databaseUtils.getLatestArticleByName(loadAtTarget.target.name);
		}
		else if (loadAtTarget.target instanceof LoadAt.CollectionTarget)
		{
			contentElement = _databaseUtils.getLatestCollectionByName(loadAtTarget.target.name);
		}
		else
		{
			DpsLog.e(DpsLogCategory.CHUNKS,
					"CollectionChunks.loadFromLocalCache: invalid load target type %s", loadAtTarget.target);
		}

		// Also reached for an unknown target type, which then reports NOT_FOUND.
		if (contentElement == null)
		{
			throw new DistributionException(ViewerExceptionCode.NOT_FOUND,
					"Content is not in local cache", null, null, -1);
		}

		// create the collection element
		CollectionElement collectionElement = _entityFactory
				.createCollectionElement(getCollection(), contentElement, 0, 0, null, null);
		try
		{
			collectionElement.persist();
		}
		catch (Exception e)
		{
			// persisting failures are ignored here
		}

		collectionElementsAdded.add(collectionElement);

		// create the chunk
		newChunk = _entityFactory.createSignalingChunk(this, collectionElementsAdded);
		addChunkSorted(newChunk);
		try
		{
			newChunk.persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist chunk %d", newChunk.getId());
		}

		return newChunk;
	}
}
