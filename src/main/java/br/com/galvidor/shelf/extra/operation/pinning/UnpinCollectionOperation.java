/*
 * Clears the pinned state of a filtered collection and releases the purge blocks the collection
 * holds on itself and its content. doWork sets the pin state to NONE and persists it. It then
 * holds off purge operations while it unregisters the collection as a blocker for each Purgeable
 * content element in its chunks, and finally for the collection itself. Last, it lifts the hold
 * and dismisses the swipeable download notification. _purgeManager and _pinUtils are injected
 * fields, so injection must happen before doWork runs.
 */
package br.com.galvidor.shelf.extra.operation.pinning;

import br.com.galvidor.shelf.extra.collectionview.pinning.PinUtils;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.FilteredCollection;
import br.com.galvidor.shelf.extra.model.Purgeable;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.operation.purge.PurgeManager;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;

import java.util.List;

import javax.inject.Inject;

public class UnpinCollectionOperation extends Operation<OperationProgress> {

    //region Dependencies
    @Inject PurgeManager _purgeManager;
    @Inject PinUtils _pinUtils;
    //endregion

    //region Private Variables
    private final FilteredCollection _collection;
    private final String _collectionId;
    //endregion

    //region Constructor
    public UnpinCollectionOperation (FilteredCollection collection)
    {
        super(true);

        _collection = collection;
        // The id is read once here and reused for logging and as the thread description.
        _collectionId = collection.getId();
    }
    //endregion

    //region Overrides of Operation
    @Override
    public String getThreadDescription ()
    {
        return _collectionId;
    }

    @Override
    protected void doWork () throws Throwable
    {
        DpsLog.v(DpsLogCategory.PINNING, "Clearing pin state on Collection %s", _collectionId);
        _collection.setPinState(_key, this, FilteredCollection.PinState.NONE);
        // Persisting straight after the state change stores the cleared pin state before any purge
        // bookkeeping starts.
        _collection.persist();

        // Block purge operations while the purge blockers are released
        _purgeManager.addPurgeOperationBlocker(this);

        // Only the chunks currently returned by the collection's chunk list are walked, element by
        // element.
        List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
        for (ISignalingPagedChunk chunk : chunks)
        {
            List<CollectionElement> collectionElements = chunk.getElements();
            for (CollectionElement collectionElement : collectionElements)
            {
                ContentElement contentElement = collectionElement.getContentElement();
                // Content elements that are not Purgeable are skipped, because only Purgeable
                // elements can be passed to unregisterPurgeBlocker.
                if (contentElement instanceof Purgeable)
                {
                    _purgeManager.unregisterPurgeBlocker((Purgeable)contentElement, _collection, true, false);
                }
            }
        }

        // The collection is unregistered as a blocker of itself only after all of its children
        // have been released.
        _purgeManager.unregisterPurgeBlocker(_collection, _collection, true, false);

        // Allow purge operations again
        _purgeManager.removePurgeOperationBlocker(this);

        // The notification is dismissed only after the purge hold is lifted, so it is the final
        // step of a successful run.
        _pinUtils.dismissSwipeableDownloadNotification(_collection);
    }
    //endregion
}
