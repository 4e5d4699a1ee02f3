/*
 * Runs a sequence of child operations one at a time inside this operation's own doWork, and
 * forwards pause, resume and cancel to whichever child is current. doWork takes the items from
 * getItems and skips nulls and items that do not need to run. For each remaining item it asks the
 * item to submit an operation and records that operation as current under this object's monitor.
 * It then subscribes to the child's state and progress signals, waits for the child to complete
 * and unsubscribes. Child state changes go to the listeners registered by key, and child progress
 * is passed to updateProgress.
 */
package br.com.galvidor.shelf.extra.operation;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.signal.Signal;

import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;

public abstract class OperationList extends Operation<OperationProgress>
{
	/**
	 * One step of the list; subclasses decide whether it runs, how its operation is started and
	 * how a failure is handled.
	 */
	public abstract class OperationListItem
	{
		public abstract boolean needsToPerformOperation();

		/**
		 * Defaults to true, so a failed child stops the whole list unless the item overrides this.
		 */
		public boolean isFailureTerminal()
		{
			return true;
		}

		public abstract Operation<OperationProgress> submitOperation() throws Exception;

		/**
		 * Called before isFailureTerminal is checked, so it runs for every failed child whether or
		 * not the list then stops.
		 */
		public void onFailure(Operation operation) throws Exception {}
	}

	private Operation<OperationProgress> _currentOperation = null;
	/**
	 * Keys are held weakly, so an entry drops out once its key is no longer reachable elsewhere;
	 * the map is guarded by its own monitor, not by this.
	 */
	private final WeakHashMap<Object, OperationChildItemListener> _listeners = new WeakHashMap<Object, OperationChildItemListener>();

	private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>()
	{
		@Override
		public void onDispatch(Operation<OperationProgress> data)
		{
			// State is read once so every listener in this dispatch sees the same value.
			OperationState state = data.getState();
			synchronized ( _listeners )
			{
				for ( OperationChildItemListener listener : _listeners.values() )
				{
					listener.onOperationChildItemStateChange(data, state);
				}
			}
		}
	};

	private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>()
	{

		@Override
		public void onDispatch(Operation<OperationProgress> data)
		{
			// A null operation clears the reported progress; doWork relies on this after detaching
			// a child.
			updateProgress(data == null ? null : data.getProgress());
		}

	};


	public OperationList()
	{
		super(false);
		this._isPausable = true;
		this._isCancelable = true;
	}

	/**
	 * A listener added while a child is running is told that child's current state at once; the
	 * child is read under this, but the listener is called outside both locks.
	 */
	public void addOperationChildItemListener(Object key, OperationChildItemListener listener)
	{
		synchronized ( _listeners )
		{
			_listeners.put(key, listener);
		}
		Operation<OperationProgress> op;
		synchronized ( this )
		{
			op = _currentOperation;
		}
		if ( op != null )
		{
			listener.onOperationChildItemStateChange(op, op.getState());
		}
	}

	public void removeOperationChildItemListener(Object key)
	{
		synchronized ( _listeners )
		{
			_listeners.remove(key);
		}
	}

	@Override
	public boolean cancel()
	{
		// The child is only cancelled if the base class accepted the cancel; it is read under the
		// same monitor doWork uses when assigning a new child.
		if ( super.cancel() )
		{
			synchronized ( this )
			{
				if ( _currentOperation != null )
				{
					_currentOperation.cancel();
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean pause()
	{
		if ( super.pause() )
		{
			synchronized ( this )
			{
				if ( _currentOperation != null )
				{
					_currentOperation.pause();
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean resume()
	{
		if ( super.resume() )
		{
			synchronized ( this )
			{
				if ( _currentOperation != null )
				{
					_currentOperation.resume();
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public void doWork() throws Throwable
	{
		OperationListItem[] operations = getItems();

		for ( OperationListItem operation : operations )
		{
			if ( operation != null && operation.needsToPerformOperation() )
			{
				// Checking before submitting keeps an interrupted list from starting another
				// child; the catch below shows this can throw CancellationException.
				checkForInterruption();
				Operation<OperationProgress> op = operation.submitOperation();
				synchronized ( this )
				{
					try
					{
						// Rechecked under the monitor cancel() uses: a cancel that lands between
						// submission and assignment could not see this child, so the child is
						// cancelled here before rethrowing.
						checkForInterruption();
					}
					catch ( CancellationException e )
					{
						op.cancel();
						throw e;
					}
					_currentOperation = op;
				}
				if ( _currentOperation != null )
				{
					_currentOperation.getStateChangeSignal().add(_stateChangeHandler);
					// Calling the handler directly publishes the child's state as of attachment,
					// even if the child never changes state again.
					_stateChangeHandler.onDispatch(_currentOperation);

					_currentOperation.getProgressSignal().add(_progressChangeHandler);
					_progressChangeHandler.onDispatch(_currentOperation);

					_currentOperation.waitForCompletion();

					_currentOperation.getStateChangeSignal().remove(_stateChangeHandler);

					_currentOperation.getProgressSignal().remove(_progressChangeHandler);
					// Clears progress once the child is detached, so the list no longer shows the
					// finished child's values.
					_progressChangeHandler.onDispatch(null);

					// Only FAILED gets failure handling; a completed or cancelled child just moves
					// the loop on to the next item.
					if ( _currentOperation.getState() == OperationState.FAILED )
					{
						operation.onFailure(_currentOperation);

						if ( operation.isFailureTerminal() )
						{
							// With a throwable, rethrowing ends doWork; without one, the list
							// logs, marks itself FAILED and breaks out of the loop.
							if ( _currentOperation.getThrowable() != null )
							{
								throw _currentOperation.getThrowable();
							}
							else
							{
								DpsLog.e(DpsLogCategory.OPERATIONS, "Operation failed %s", _currentOperation);
								setState(OperationState.FAILED);
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Read once at the start of doWork; null entries are allowed and skipped.
	 */
	protected abstract OperationListItem[] getItems();
}
