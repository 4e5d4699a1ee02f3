/*
 * Records a new last-accessed time on a purgeable item as a worker operation. The time is fixed at
 * construction; doWork logs it, sets it on the item under the operation's key and persists the
 * item.
 */
package br.com.galvidor.shelf.extra.operation.purge;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Purgeable;
import br.com.galvidor.shelf.extra.operation.Operation;

/**
 * Updates the last-accessed timestamp for the specified purgeable.
 *
 */
public class UpdateAccessedTimeOperation extends Operation<Void> {
    private final Purgeable _purgeable;
    private final long _lastAccessedTime;

    public UpdateAccessedTimeOperation(final Purgeable purgeable, final long lastAccessedTime) {
        super(true);

        _purgeable = purgeable;
        _lastAccessedTime = lastAccessedTime;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Updating last accessed time of %s to time %d, %s",
                _purgeable.getClass().getSimpleName(), _lastAccessedTime, _purgeable.getId());

        _purgeable.setLastAccessedTime(_key, _lastAccessedTime);
        // Persisted after the set, so the stored copy carries the new time.
        _purgeable.persist();
    }

    @Override
    public String getThreadDescription() {
        // The item's id names the worker, as it does for the purge operations.
        return _purgeable.getId();
    }
}
