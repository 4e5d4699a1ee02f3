/*
 * Wraps each chunk of a source IChunkList in a FilteredPagedChunk that shares one visibility map,
 * and offers the wrapped chunks through the same IChunkList interface. The constructor subscribes
 * to the source's added, removed and merged signals. Each handler maps the source chunk to its
 * wrapper by id and re-dispatches on this object's own signals. The wrapped list is built lazily:
 * the first filterChunks call wraps every chunk the source holds at that moment. After that,
 * source changes reach the list only through the handlers. Most list and map access is
 * synchronized on _filteredChunks.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.collectionview.controller.LoadAtTarget;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents the chunks in a FilteredCollection. This class manages the
 * wrapping of each underlying PagedChunk in a FilteredPagedChunk.
 */
public class FilteredCollectionChunks implements IChunkList {

    //region Fields

    private Map<Integer, FilteredPagedChunk> _filteredChunkIdMap = new HashMap<Integer, FilteredPagedChunk>();
    /**
     * Source chunks keyed by the same id as their wrapper; entries are added and removed together
     * with _filteredChunkIdMap.
     */
    private Map<Integer, ISignalingPagedChunk> _unfilteredChunkIdMap = new HashMap<Integer, ISignalingPagedChunk>();
    /**
     * Wrappers in the order they were added. This list also serves as the monitor for all list and
     * id-map changes.
     */
    private ArrayList<ISignalingPagedChunk> _filteredChunks = new ArrayList<ISignalingPagedChunk>();
    /**
     * Set once by the first filtering pass and never reset, so the full wrap of the source runs at
     * most once per instance.
     */
    private boolean _hasFiltered = false;

    private Signal.Handler<ISignalingPagedChunk> _chunkAddedHandler = new Signal.Handler<ISignalingPagedChunk>() {
        @Override
        public void onDispatch(ISignalingPagedChunk data) {
            // A duplicate add event for an id that is already wrapped dispatches nothing;
            // otherwise listeners receive the new wrapper, not the source chunk.
            if (!_filteredChunkIdMap.containsKey(data.getId())) {
                _chunkAddedSignal.dispatch(addNewChunk(data));
            }
        }
    };

    private Signal.Handler<ISignalingPagedChunk> _chunkRemovedHandler = new Signal.Handler<ISignalingPagedChunk>() {
        @Override
        public void onDispatch(ISignalingPagedChunk data) {
            // Only known ids are removed, so the null that removeChunk returns for an unknown
            // chunk is never dispatched.
            if (_filteredChunkIdMap.containsKey(data.getId())) {
                _chunkRemovedSignal.dispatch(removeChunk(data));
            }
        }
    };

    private Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {
        @Override
        public void onDispatch(PropertyChange<IChunkList> data) {
            // The source reports the old and new chunks as IChunkList values; they are cast to
            // chunks and then mapped to their wrappers.
            ISignalingPagedChunk removedChunk = (ISignalingPagedChunk)data.getOldValue();
            ISignalingPagedChunk updatedChunk = (ISignalingPagedChunk)data.getNewValue();

            FilteredPagedChunk oldValue = getChunk(removedChunk);
            FilteredPagedChunk newValue = getChunk(updatedChunk);

            // getChunk yields null for an id that was never wrapped, so listeners may receive a
            // null old or new value.
            _chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(FilteredCollectionChunks.this,
                    "chunkMerge",
                    oldValue,
                    newValue,
                    FilteredCollectionChunks.this));
        }
    };

    private final IChunkList _unfilteredList;
    private final Map<String, Boolean> _visibilityMap;
    private final SignalFactory _signalFactory;

    private final SignalFactory.SignalImpl<PropertyChange<IChunkList>> _chunkMergedSignal;
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkAddedSignal;
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkRemovedSignal;

    //endregion

    //region Constructors

    public FilteredCollectionChunks(IChunkList chunks,
                                    Map<String, Boolean> visibilityMap,
                                    SignalFactory signalFactory)
    {
        this._unfilteredList = chunks;
        this._visibilityMap = visibilityMap;
        this._signalFactory = signalFactory;

        this._chunkMergedSignal = signalFactory.createSignal();
        this._chunkAddedSignal = signalFactory.createSignal();
        this._chunkRemovedSignal = signalFactory.createSignal();

        // Handlers can fire before any read has triggered the initial pass; addNewChunk and
        // removeChunk run that pass first, so the list is complete before the change is applied.
        this._unfilteredList.getChunkMergedSignal().add(this._chunkMergedHandler);
        this._unfilteredList.getChunkAddedSignal().add(this._chunkAddedHandler);
        this._unfilteredList.getChunkRemovedSignal().add(this._chunkRemovedHandler);
    }

    //endregion

    //region Private Methods

    /**
     * Applies the current filter to the list of unfiltered chunks. This method does not actually
     * reload the filtered chunks, so it may be called after the unfiltered chunks have been updated
     * without fear of having been reverted to a previous state of filtering.
     */
    private void filterChunks() {
        // Java monitors are reentrant, so addNewChunk and removeChunk can call this while already
        // holding the lock.
        synchronized (_filteredChunks) {
            if (!_hasFiltered) {
                // The flag is set before the loop so the filterChunks call inside each addNewChunk
                // returns at once instead of recursing.
                _hasFiltered = true;

                List<ISignalingPagedChunk> chunkList = _unfilteredList.getChunks();
                for (ISignalingPagedChunk chunk : chunkList) {
                    addNewChunk(chunk);
                }
            }
        }
    }

    private ISignalingPagedChunk addNewChunk(ISignalingPagedChunk chunk) {
        synchronized (_filteredChunks) {
            // If the source already contains the new chunk, the initial pass wraps it here, and
            // the check below then takes the re-add branch and returns the existing wrapper.
            filterChunks();
            ISignalingPagedChunk filteredChunk;
            if (!_filteredChunkIdMap.containsKey(chunk.getId())) {
                // The wrapper receives the shared visibility map reference, not a copy.
                FilteredPagedChunk newFilteredChunk = new FilteredPagedChunk(chunk, _visibilityMap, _signalFactory);

                filteredChunk = newFilteredChunk;
                _filteredChunks.add(filteredChunk);
                _filteredChunkIdMap.put(newFilteredChunk.getId(), newFilteredChunk);
                _unfilteredChunkIdMap.put(chunk.getId(), chunk);
            } else {
                DpsLog.w(DpsLogCategory.FILTERED_COLLECTIONS, "Attempting to re-add a chunk in a FilteredCollection: %d", chunk.getId());
                filteredChunk = _filteredChunkIdMap.get(chunk.getId());
            }
            return filteredChunk;
        }
    }

    private ISignalingPagedChunk removeChunk(ISignalingPagedChunk chunk) {
        synchronized (_filteredChunks) {
            filterChunks();
            ISignalingPagedChunk filteredChunk;
            if (_filteredChunkIdMap.containsKey(chunk.getId())) {
                filteredChunk = _filteredChunkIdMap.get(chunk.getId());
                // ArrayList.remove(Object) drops the first element equal to the wrapper taken from
                // the map.
                _filteredChunks.remove(filteredChunk);
                _filteredChunkIdMap.remove(chunk.getId());
                _unfilteredChunkIdMap.remove(chunk.getId());
            } else {
                DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Attempting to remove a non-existent chunk in a FilteredCollection: %d", chunk.getId());
                filteredChunk = null;
            }
            return filteredChunk;
        }
    }

    /**
     * Returns the live list, so callers must hold the _filteredChunks lock while using it.
     */
    private ArrayList<ISignalingPagedChunk> getChunksInternal() {
        filterChunks();
        return _filteredChunks;
    }

    //endregion

    //region Public Methods

    @Override
    public List<ISignalingPagedChunk> getChunks() {
        // Returns a copy so callers can iterate while the handlers modify the list; it triggers
        // the initial filtering pass if it has not run yet.
        synchronized (_filteredChunks) {
            return new ArrayList<ISignalingPagedChunk>(getChunksInternal());
        }
    }

    /**
     * Scans in insertion order and returns the first wrapper with no previous page. Returns null
     * for an empty list or when every chunk has a previous page.
     */
    @Override
    public ISignalingPagedChunk getLeadingChunk() {
        synchronized (_filteredChunks) {
            for (ISignalingPagedChunk chunk : getChunksInternal()) {
                if (chunk.getPrevPage() == null) {
                    return chunk;
                }
            }
            return null;
        }
    }

    @Override
    public ISignalingPagedChunk loadAt(LoadAtTarget loadAtTarget)
            throws Throwable
    {
        // The source load runs outside the lock, and any Throwable it raises propagates to the
        // caller.
        ISignalingPagedChunk chunk = _unfilteredList.loadAt(loadAtTarget);
        filterChunks();
        ISignalingPagedChunk filteredChunk;
        // The source's added handler or the initial pass has normally wrapped the loaded chunk by now; if not, this
        // logs and returns null rather than wrapping it here.
        if (_filteredChunkIdMap.containsKey(chunk.getId())) {
            filteredChunk = _filteredChunkIdMap.get(chunk.getId());
        } else {
            DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Failed to find a chunk in a FilteredCollection: %d", chunk.getId());
            filteredChunk = null;
        }
        return filteredChunk;
    }

    /**
     * Reloads the source chunk's database row by id and passes a new updater with the caller's
     * load option to the source list. Any merge event the source dispatches then reaches
     * _chunkMergedHandler.
     */
    @Override
    public void mergeChunkIfOverlapped(PagedChunkUpdater chunkUpdater) {
        ISignalingPagedChunk chunk = chunkUpdater.thisChunk;
        try {
            if (!_filteredChunkIdMap.containsKey(chunk.getId())) {
                DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Failed to find a chunk in a FilteredCollection: %d", chunk.getId());
            } else {
                // The DAO key is the id as a string; for example, id 42 becomes "42".
                PagedChunk unfilteredChunk = PagedChunk.getDao().queryForId("" + chunk.getId());
                PagedChunkUpdater unfilteredChunkUpdater = new PagedChunkUpdater(unfilteredChunk, chunkUpdater.loadOption);
                _unfilteredList.mergeChunkIfOverlapped(unfilteredChunkUpdater);
            }
        } catch (SQLException e) {
            // Query failures are logged and not rethrown, so the caller sees no error.
            DpsLog.e(DpsLogCategory.DATABASE, e, "Could not find unfiltered version of PagedChunk");
        }
    }

    /**
     * Listeners on these signals receive FilteredPagedChunk wrappers rather than source chunks.
     */
    @Override
    public Signal<PropertyChange<IChunkList>> getChunkMergedSignal() {
        return _chunkMergedSignal;
    }

    @Override
    public Signal<ISignalingPagedChunk> getChunkAddedSignal() {
        return _chunkAddedSignal;
    }

    @Override
    public Signal<ISignalingPagedChunk> getChunkRemovedSignal() {
        return _chunkRemovedSignal;
    }

    @Override
    public void handleUpdate(PagedChunkUpdater updater) {
        DpsLog.e(DpsLogCategory.CHUNKS, "FilteredCollectionChunks.handleUpdate is called but not implemented");
    }

    //endregion

    //region Private Methods

    private FilteredPagedChunk getChunk(ISignalingPagedChunk chunk) {
        // Same lookup-or-log pattern as in loadAt, used by the merge handler for both old and new
        // chunks.
        FilteredPagedChunk filteredChunk;
        if (_filteredChunkIdMap.containsKey(chunk.getId())) {
            filteredChunk = _filteredChunkIdMap.get(chunk.getId());
        } else {
            DpsLog.e(DpsLogCategory.FILTERED_COLLECTIONS, "Failed to find a chunk in a FilteredCollection: %d", chunk.getId());
            filteredChunk = null;
        }
        return filteredChunk;
    }

    //endregion

}
