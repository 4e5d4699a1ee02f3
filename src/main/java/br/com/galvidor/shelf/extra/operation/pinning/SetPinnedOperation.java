/*
 * Marks a collection PINNED and persists it, writing nothing when it is already pinned, so running
 * it twice changes the state only once.
 */
package br.com.galvidor.shelf.extra.operation.pinning;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.FilteredCollection;
import br.com.galvidor.shelf.extra.model.FilteredCollection.PinState;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationProgress;

public class SetPinnedOperation extends Operation<OperationProgress> {

    private final FilteredCollection _collection;
    private final String _collectionId;

    public SetPinnedOperation( FilteredCollection collection ) {
        super( true );
        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {
        // Any other state, including the in-progress and error states, is overwritten with PINNED.
        if ( !_collection.isPinStateSet( PinState.PINNED ) ) {
            DpsLog.v( DpsLogCategory.PINNING, "Setting flag %s on Collection %s", PinState.PINNED, _collectionId );
            // Passes _key and this along with the state, the same way the other pin-state
            // operations call setPinState.
            _collection.setPinState( _key, this, PinState.PINNED );
            _collection.persist();
        }
    }

    @Override public String getThreadDescription() {
        return _collectionId;
    }
}
