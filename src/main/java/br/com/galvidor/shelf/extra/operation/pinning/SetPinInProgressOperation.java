/*
 * Moves a collection into PIN_IN_PROGRESS or PIN_IN_PROGRESS_SILENT, chosen by the constructor
 * flag, and persists it. A collection that is already PINNED is left untouched.
 */
package br.com.galvidor.shelf.extra.operation.pinning;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.FilteredCollection;
import br.com.galvidor.shelf.extra.model.FilteredCollection.PinState;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationProgress;

// Sets the collection's pin state to in progress (silent or not) unless it's already pinned.
public class SetPinInProgressOperation extends Operation<OperationProgress> {

    private final FilteredCollection _collection;
    private final String _collectionId;
    private final boolean _isSilent;

    public SetPinInProgressOperation( FilteredCollection collection, boolean isSilent ) {
        super( true );
        _collection = collection;
        _collectionId = collection.getId();
        _isSilent = isSilent;
    }

    @Override
    protected void doWork() throws Throwable {
        // When the collection is already PINNED there is no state change and no persist, so
        // rerunning a pin on a pinned collection does not drop it back to in progress.
        if ( !_collection.isPinStateSet( PinState.PINNED ) ) {
            // For example, isSilent true stores PIN_IN_PROGRESS_SILENT, which
            // PinCollectionOperationList treats the same as PIN_IN_PROGRESS for its download
            // steps.
            PinState state = _isSilent ? PinState.PIN_IN_PROGRESS_SILENT : PinState.PIN_IN_PROGRESS;
            DpsLog.v( DpsLogCategory.PINNING, "Setting flag %s on Collection %s", state, _collectionId );
            _collection.setPinState( _key, this, state );
            _collection.persist();
        }
    }

    @Override public String getThreadDescription() {
        return _collectionId;
    }
}
