/*
 * Marks a collection PINNED_WITH_ERROR and persists it, and skips both when that state is already
 * set.
 */
package br.com.galvidor.shelf.extra.operation.pinning;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.FilteredCollection;
import br.com.galvidor.shelf.extra.model.FilteredCollection.PinState;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationProgress;

public class SetPinnedWithErrorOperation extends Operation<OperationProgress> {

    private final FilteredCollection _collection;
    private final String _collectionId;

    public SetPinnedWithErrorOperation( FilteredCollection collection ) {
        super( true );
        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {
        // Any state other than PINNED_WITH_ERROR is replaced, including PINNED, unlike the two
        // operations that guard against PINNED.
        if ( !_collection.isPinStateSet( PinState.PINNED_WITH_ERROR ) ) {
            DpsLog.v( DpsLogCategory.PINNING, "Setting flag %s on Collection %s", PinState.PINNED_WITH_ERROR, _collectionId );
            // PINNED_WITH_ERROR is one of the two states from which PinCollectionOperationList's
            // in-progress step will start a pin again.
            _collection.setPinState( _key, this, PinState.PINNED_WITH_ERROR );
            _collection.persist();
        }
    }

    @Override public String getThreadDescription() {
        return _collectionId;
    }
}
