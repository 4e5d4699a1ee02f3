/*
 * Resets a collection's pin state to NONE and saves it; the collection id is read once in the
 * constructor and reused for the log line and the thread description.
 */
package br.com.galvidor.shelf.extra.operation.pinning;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.FilteredCollection;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationProgress;

public class ClearPinFlagsOperation extends Operation<OperationProgress>
{
	private final FilteredCollection _collection;
	private final String _collectionId;

	public ClearPinFlagsOperation(FilteredCollection collection)
	{
		super(true);

		_collection = collection;
		_collectionId = collection.getId();
	}

	@Override
	protected void doWork() throws Throwable
	{
		DpsLog.v(DpsLogCategory.PINNING, "Clearing pin state on Collection %s", _collectionId);

		// The inherited _key and this operation go along with the new state, and persist() follows
		// so the reset is written out, not only held on the object.
		_collection.setPinState(_key, this, FilteredCollection.PinState.NONE);
		_collection.persist();
	}

	@Override
	public String getThreadDescription()
	{
		return _collectionId;
	}

}
