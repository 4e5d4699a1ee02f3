package br.com.galvidor.shelf.extra.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * A task scheduler that runs up to a maximum number of simultaneous tasks.
 */
public class TaskScheduler<T extends Runnable> {
	/**
	 * All mutable state is guarded by this instance's monitor, since every member that touches it
	 * is synchronized.
	 */
	private final Executor _executor;
	private final int _maxSimultaneousTasks;
	private final TaskQueue<T> _queue;
	private boolean _isPaused = false;
	private final Set<T> _runningTasks = new LinkedHashSet<T>();
	private Map<T, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<T, ListenableFuture<Void>>();

	/**
	 * @param executor
	 *            Some executor to run tasks. Note: If the executor isn't able to
	 *            handle tasks at the rate they're submitted, tasks may be selected
	 *            out of order.
	 * @param queue
	 *            A task queue from which the scheduler will get its tasks.
	 * @param maxSimultaneousTasks
	 *            The maximum number of simultaneous tasks to run.
	 * @throws IllegalArgumentException
	 *             If maxSimultaneousTasks < 1
	 */
	public TaskScheduler(Executor executor, TaskQueue<T> queue,
			int maxSimultaneousTasks) {
		if (maxSimultaneousTasks < 1) {
			throw new IllegalArgumentException(
					"Must be able to run at least 1 task!");
		}

		_executor = executor;
		_queue = queue;
		_maxSimultaneousTasks = maxSimultaneousTasks;
	}

	/**
	 * Schedules a runnable for execution. This occurs immediately if there is
	 * room, or soon after a task completes if there is not.
	 * 
	 * @param task
	 *            The task to schedule.
	 */
	public synchronized void schedule(T task) {
		// While paused, even a scheduler with free capacity queues the task instead of running it.
		if (!hasCapacityToRun() || _isPaused) {
			// At capacity - queue for later.
			_queue.add(task);
		} else {
			// Capacity to run, execute now.
			ListenableFuture<Void> future = wrap(task);
			// The task is recorded as running before execution starts, so a direct executor
			// finishing at once still finds the entries to remove.
			_taskToWrapper.put(task, future);
			_runningTasks.add(task);
			// The future is submitted rather than the task, so completion and cancellation fire
			// the listener that frees the slot.
			_executor.execute((Runnable) future);
		}
	}

	/**
	 * Resumes the scheduling and executing of tasks if they're paused.
	 */
	public synchronized void resume() {
		if (_isPaused) {
			_isPaused = false;
			if (hasCapacityToRun()) {
				// Only one queued task is started here. Further slots fill as tasks complete, each
				// completion starting one more.
				runNextTask();
			}
		}
	}

	/**
	 * Pauses the scheduling and executing of new tasks. Already running tasks
	 * will be allowed to complete.
	 */
	public synchronized void pause() {
		_isPaused = true;
	}

	public synchronized boolean isPaused() {
		return _isPaused;
	}

	public synchronized void cancel(Runnable runnable) {
		ListenableFuture<Void> future = _taskToWrapper.get(runnable);
		if (future != null) {
			// A cancelled task also completes its future, so the listener frees its slot and
			// starts the next queued task.
			future.cancel(true);
		}
	}

	/**
	 * Clears the list of currently-running tasks; eligible for garbage
	 * collection.
	 */
	public synchronized void clearRunningTasks() {
		// The tasks are forgotten without being cancelled, and a later completion removes nothing.
		// This can run more tasks than the maximum.
		for (T task : _runningTasks) {
			_taskToWrapper.remove(task);
		}
		_runningTasks.clear();
		runNextTask();
	}

	/**
	 * Returns a set of all currently-running tasks.
	 * 
	 * @return New LinkedHashSet containing all the tasks that are being run.
	 */
	public synchronized Set<T> getRunningTasks() {
		return new LinkedHashSet<T>(_runningTasks);
	}

	synchronized boolean hasCapacityToRun() {
		return _runningTasks.size() < _maxSimultaneousTasks;
	}

	private synchronized void onTaskComplete(Runnable task) {
		_taskToWrapper.remove(task);
		_runningTasks.remove(task);
		runNextTask();
	}

	private synchronized ListenableFutureTask<Void> wrap(final Runnable task) {
		ListenableFutureTask<Void> taskWrapper = ListenableFutureTask.create(
				task, null);
		// The direct executor runs the listener on the completing thread, which then takes this
		// lock to release the slot.
		taskWrapper.addListener(new Runnable() {
			/**
			 * Invokes {@link #onTaskComplete(Runnable)}.
			 * 
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				onTaskComplete(task);
			};
		}, MoreExecutors.directExecutor());
		return taskWrapper;
	}

	private synchronized void runNextTask() {
		if (!_isPaused) {
			T task = _queue.poll();

			if (task != null) {
				// Going through schedule re-checks capacity and the pause flag, so a task can be
				// put back into the queue.
				schedule(task);
			}
		}
	}
}
