/*
 * Holds operation bookkeeping for the whole application and routes requests to one
 * OperationTaskQueue per task type. Running operations are kept in a map keyed by id under a write
 * lock. Ids come from a UUID that is generated ahead of time on the background executor.
 * Registered blockers pause the low-priority queues while at least one blocker exists. When the
 * network reconnects, or a collection activity resumes, every queue is asked to retry its failed
 * operations.
 */
package br.com.galvidor.shelf.extra.operation;

import android.app.Activity;
import android.net.NetworkInfo;

import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.collection.SignalingHashMap;
import br.com.galvidor.shelf.extra.utils.ActivityLifecycleService;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationManager
{
	/**
	 * Guards _currentOperations and id generation; the shown code only ever takes the write lock.
	 */
	private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	private Lock _readLock = _lock.readLock();
	private Lock _writeLock = _lock.writeLock();

	private SignalingHashMap<String, Operation< ? >> _currentOperations = new SignalingHashMap<String, Operation< ? >>();

	/**
	 * Always holds the next pending id request; it is replaced after each use, so the following id
	 * is already being computed.
	 */
	private FutureTask<String> _uuidRequest = null;
	private Callable<String> _uuidCallable = new Callable<String>()
	{
		@Override
		public String call() throws Exception
		{
			// Produces "Native-" followed by the 36-character text form of a random UUID.
			return "Native-" + UUID.randomUUID();
		}
	};


	BackgroundExecutor _executor;

	private final Map<OperationTaskType, OperationTaskQueue> _taskQueues = new HashMap<OperationTaskType, OperationTaskQueue>();

	private final Set<Object> _operationBlockers = new HashSet<Object>();

	@Inject
	public OperationManager(BackgroundExecutor executor, NetworkUtils networkUtils, ActivityLifecycleService activityLifecycleService)
	{
		_executor = executor;
		// Starts the first id computation before any operation can register.
		_uuidRequest = new FutureTask<String>(_uuidCallable);
		_executor.execute(_uuidRequest);
		
		networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
		activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);

		for ( OperationTaskType taskType : OperationTaskType.values() )
		{
			// One queue for every enum constant, so the lookups in requestOperation and
			// cancelOperation find a queue for any type.
			_taskQueues.put(taskType, new OperationTaskQueue(taskType, executor));
		}
	}


	void registerOperation(Operation< ? > operation)
	{
		_writeLock.lock();
		try
		{
			// An existing id is kept; if generating a new one fails, the error is logged and put
			// still runs with the null id.
			if ( operation.getId() == null )
			{
				try
				{
					operation.setId(generateOperationId());
				}
				catch ( InterruptedException e )
				{
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
				}
				catch ( ExecutionException e )
				{
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
				}
			}
			_currentOperations.put(operation.getId(), operation);
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	void operationComplete(Operation< ? > operation)
	{
		_writeLock.lock();
		try
		{
			// Removes by the id the operation carries now.
			_currentOperations.remove(operation.getId());
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	private String generateOperationId() throws InterruptedException, ExecutionException
	{
		try
		{
			// Blocks until the background UUID is ready; callers hold the write lock, so
			// _uuidRequest is not swapped concurrently.
			return _uuidRequest.get();
		}
		finally
		{
			// Runs in finally, so a fresh request is queued even when get throws and the failed
			// future is never read again.
			_uuidRequest = new FutureTask<String>(_uuidCallable);
			_executor.execute(_uuidRequest);
		}
	}

	public Operation requestOperation(OperationTaskType operationTaskType, Object key, OperationCreator creator, boolean createOperationImmediately)
	{
		// Disabled types return null without touching any queue, so callers must handle null.
		if ( !operationTaskType.isEnabled() )
		{
			return null;
		}
		final OperationTaskQueue taskQueue;
		synchronized ( this )
		{
			taskQueue = _taskQueues.get(operationTaskType);
		}
		return taskQueue.requestOperation(key, creator, createOperationImmediately);
	}

	/**
	 * Unlike requestOperation, this does not check whether the task type is enabled.
	 */
	public void cancelOperation(OperationTaskType operationTaskType, Object key)
	{
		final OperationTaskQueue taskQueue;
		synchronized ( this )
		{
			taskQueue = _taskQueues.get(operationTaskType);
		}
		taskQueue.cancelOperation(key);
	}

	public void registerBlockerOnLowPriorityOperations(Object blocker)
	{
		synchronized ( this )
		{
			// Only the change from zero to one blocker pauses queues, and adding the same blocker
			// twice is ignored by the set. For example, adding A and then B pauses once; removing
			// A leaves B, so the queues stay paused until B goes too.
			if ( _operationBlockers.add(blocker) && _operationBlockers.size() == 1 )
			{
				DpsLog.d(DpsLogCategory.OPERATIONS, "We have an operation blocker. Preventing new low-priority operations from being started.");
				for ( OperationTaskQueue taskQueue : _taskQueues.values() )
				{
					if ( taskQueue.getOperationTaskType().isLowPriority() )
					{
						taskQueue.pause();
					}
				}
			}
		}
	}

	public void unregisterBlockerOnLowPriorityOperations(Object blocker)
	{
		synchronized ( this )
		{
			// Queues resume only when the last distinct blocker is removed; removing an unknown
			// blocker does nothing.
			if ( _operationBlockers.remove(blocker) && _operationBlockers.isEmpty() )
			{
				DpsLog.d(DpsLogCategory.OPERATIONS, "All operation blockers have been removed. No longer preventing low-priority operations from starting.");
				for ( OperationTaskQueue taskQueue : _taskQueues.values() )
				{
					if ( taskQueue.getOperationTaskType().isLowPriority() )
					{
						taskQueue.resume();
					}
				}
			}
		}
	}

	private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>()
	{
		@Override
		public void onDispatch(PropertyChange<NetworkUtils> data)
		{
			NetworkInfo oldNetworkInfo = (NetworkInfo) data.getOldValue();
			NetworkInfo newNetworkInfo = (NetworkInfo) data.getNewValue();

			// Fires only on an offline-to-online change; a null old value counts as offline.
			if ( (oldNetworkInfo == null || !oldNetworkInfo.isConnected()) && (newNetworkInfo != null && newNetworkInfo.isConnected()) )
			{
				// We just changed to being connected on the network, try restarting any failed operations.
				DpsLog.d(DpsLogCategory.OPERATIONS, "We're back online. Retrying operations if necessary.");
				retryFailedOperationsIfNecessary();
			}
		}
	};

	/**
	 * Iterates the queues without taking a lock, on whatever thread dispatched the signal.
	 */
	private void retryFailedOperationsIfNecessary()
	{
		for ( OperationTaskQueue taskQueue : _taskQueues.values() )
		{
			taskQueue.retryFailedOperationsIfNecessary();
		}
	}

	private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>()
	{
		@Override
		public void onDispatch(Activity activity)
		{
			// A collection activity coming back on screen: try restarting any failed operations.
			if ( activity instanceof CollectionActivity )
			{
				DpsLog.d(DpsLogCategory.OPERATIONS, "Activity resumed. Retrying operations if necessary.");
				retryFailedOperationsIfNecessary();
			}
		}
	};

}
