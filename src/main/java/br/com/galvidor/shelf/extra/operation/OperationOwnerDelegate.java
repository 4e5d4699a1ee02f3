/*
 * Carries the OperationOwner bookkeeping for an owner that delegates to it. It tracks current
 * operations by id and allows at most one state-changing operation at a time, giving that
 * operation the owner's modification key. validateKey accepts this delegate's current key or any
 * key the parent validator accepts, so keys chain upward. When the state-changing operation
 * completes, the key is replaced, so the finished operation's key stops validating here.
 */
package br.com.galvidor.shelf.extra.operation;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.signal.collection.SignalingHashMap;
import br.com.galvidor.shelf.extra.utils.KeyValidator;
import br.com.galvidor.shelf.extra.utils.ModificationKey;

import java.util.Map;

/**
 * Delegate to be used by any OperationOwner implementation. To use this, instantiate it as a member variable and explicitly delegate to it (don't implement
 * OperationOwner itself)
 * 
 * 
 */
public class OperationOwnerDelegate implements OperationOwner
{
	/**
	 * Compared by identity and replaced whenever the state-changing operation completes.
	 */
	protected ModificationKey _modificationKey = new ModificationKey();

	private final SignalingHashMap<String, Operation< ? >> _currentOperations = new SignalingHashMap<String, Operation< ? >>();

	protected KeyValidator _parentValidator = null;

	private final Object _stateChangingOperationLock = new Object();

	/**
	 * Guarded by _stateChangingOperationLock.
	 */
	private Operation _stateChangingOperation = null;

	public OperationOwnerDelegate(KeyValidator parentValidator)
	{
		this._parentValidator = parentValidator;
	}

	@Override
	public synchronized boolean validateKey(ModificationKey key)
	{
		// Identity check: a key handed to an earlier state-changing operation fails once replaced,
		// unless the parent accepts it.
		return key == _modificationKey || (_parentValidator != null && _parentValidator.validateKey(key));
	}

	public Map<String, Operation< ? >> getCurrentOperations()
	{
		// Returns the live map; the delegate synchronizes on it when writing.
		return _currentOperations;
	}

	@Override
	public final Operation< ? > getCurrentStateChangingOperation()
	{
		synchronized ( _stateChangingOperationLock )
		{
			return _stateChangingOperation;
		}
	}

	public final void setCurrentStateChangingOperation(Operation< ? > operation)
	{
		synchronized ( _stateChangingOperationLock )
		{
			Operation oldOperation = _stateChangingOperation;
			_stateChangingOperation = operation;
			// The hook runs while the lock is held, so overrides run under it and must not wait on
			// threads that need the lock.
			onStateChangingOperationChange(oldOperation, operation);
		}
	}

	protected void onStateChangingOperationChange(Operation oldOperation, Operation newOperation)
	{

	}

	@Override
	public final void registerOperation(Operation< ? > operation)
	{
		// Cannot add a StateChanging Operation if one already exists
		if ( operation.isStateChanging() )
		{
			synchronized ( _stateChangingOperationLock )
			{
				Operation< ? > currentOp = getCurrentStateChangingOperation();
				// Re-registering the same instance, an equal one or one with the same id is
				// allowed; only a different operation throws.
				if ( currentOp != null && !currentOp.equals(operation) && !currentOp.getId().equals(operation.getId()) )
				{
					DpsLog.d(
							DpsLogCategory.OPERATIONS,
							"Cannot add a StateChanging Operation %s@%s to %s@%s when one already exists. Existing operation: %s@%s",
							operation.getClass().getSimpleName(), Integer.toHexString(operation.hashCode()),
							operation._owner.getClass().getSimpleName(), Integer.toHexString(operation._owner.hashCode()),
							currentOp.getClass().getSimpleName(), Integer.toHexString(currentOp.hashCode()));
					// Programmer error
					throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists. Existing operation: " + currentOp);
				}
				// Skips the change hook when the same instance registers again.
				if ( currentOp != operation )
				{
					setCurrentStateChangingOperation(operation);
				}
				// The key is handed out on every registration, re-registrations included.
				operation.provideKey(_modificationKey);
			}
		}
		synchronized ( _currentOperations )
		{
			_currentOperations.put(operation.getId(), operation);
		}
	}

	@Override
	public void operationComplete(Operation< ? > operation)
	{
		synchronized ( _currentOperations )
		{
			_currentOperations.remove(operation.getId());
		}
		synchronized ( _stateChangingOperationLock )
		{
			// Identity comparison, so only the registered state-changing operation resets the key.
			if ( getCurrentStateChangingOperation() == operation )
			{
				// The state-changing operation has finished modifying the owner's state.
				// We can create a new modification key.
				_modificationKey = new ModificationKey();
				setCurrentStateChangingOperation(null);
			}
		}
	}

}
