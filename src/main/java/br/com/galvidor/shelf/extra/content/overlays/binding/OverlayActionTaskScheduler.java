/*
 * Runs runnables on a supplied executor while capping how many run at once, and queues the rest in
 * FIFO order. schedule either starts a task or queues it. Each started task is wrapped in a
 * ListenableFutureTask whose completion listener calls onTaskComplete, which frees the slot and
 * passes the next queued item back through schedule. _runningTasks and _runnableToWrapper both
 * track started tasks by the caller's runnable, and every method synchronizes on the instance. The
 * cancel methods drop matching queued items and cancel matching running tasks, whose listeners
 * then fire as well.
 */
package br.com.galvidor.shelf.extra.content.overlays.binding;

import br.com.galvidor.shelf.extra.articlemodel.OnEventOverlayBinding;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Schedules generic runnables. Enforces a maximum number of runnables that
 * can be run at any one time and queues the remaining runnables during peak
 * usage.
 * <p/>
 * Also provides methods to cancel tasks individually or as a group.
 */
class OverlayActionTaskScheduler {

    /**
     * Keeps the id and event with a waiting runnable so cancellation can filter it and runNextTask
     * can reschedule it unchanged.
     */
    private static final class QueuedRunnable {
        final Runnable runnable;
        final String id;
        final OnEventOverlayBinding.Type event;

        QueuedRunnable(Runnable runnable, String id, OnEventOverlayBinding.Type event) {
            this.runnable = runnable;
            this.id = id;
            this.event = event;
        }
    }


    /**
     * Pairs a started task's future with its id and event for matching during cancellation.
     */
    private static final class Wrapper {
        final ListenableFutureTask<Void> task;
        final String id;
        final OnEventOverlayBinding.Type event;

        Wrapper(ListenableFutureTask<Void> task, String id, OnEventOverlayBinding.Type event) {
            this.task = task;
            this.id = id;
            this.event = event;
        }

        void cancel() {
            // Interrupts the runnable if it is already running; the future's completion listener
            // still fires.
            task.cancel(true);
        }
    }

    private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<>();
    /**
     * Its size is compared with _maxSimultaneousTasks to decide whether a new task may start.
     */
    private final Set<Runnable> _runningTasks = new LinkedHashSet<>();
    private final Executor _executor;
    private final int _maxSimultaneousTasks;

    private boolean _isPaused = false;

    private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<>();

    /**
     * Create an instance of the <code>OverlayActionTaskScheduler</code>.
     *
     * @param maxSimultaneousTasks = the max number of tasks to run simultaneously. Must be 1 or greater.
     */
    public OverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        if (maxSimultaneousTasks < 1) {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }
        _executor = executor;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }

    /**
     * Schedule a <code>Runnable</code> to be run. If there is no capacity, the <code>Runnable</code> will be queued.
     */
    public synchronized void schedule(Runnable runnable, String id, OnEventOverlayBinding.Type event) {
        // With a limit of 2, the first two calls execute and a third is queued. When one finishes,
        // onTaskComplete brings the count to 1, and runNextTask starts the queued one.
        if ( !hasCapacityToRun() || _isPaused) {
            if ( !_queue.offer(new QueuedRunnable(runnable, id, event))) {
                // The queue is unbounded, so this should not fail in practice; if it does, the runnable is dropped.
                DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);
            }

        } else {
            Wrapper wrapper = wrap(runnable, id, event);
            // Registered before execute, so a task that finishes inside execute still finds
            // entries for its listener to remove.
            _runnableToWrapper.put(runnable, wrapper) ;
            _runningTasks.add(runnable);
            _executor.execute(wrapper.task);
        }
    }

    /**
     * Cancel all tasks with the specified <code>id</code>.
     */
    public synchronized void cancelTasksById(String id) {
        // The queue is purged first, so the listener of a cancelled running task cannot start a
        // queued task with the same id.
        Iterator<QueuedRunnable> i = _queue.iterator();
        while (i.hasNext()) {
            QueuedRunnable runnable = i.next();
            if (runnable.id.equals(id)) {
                i.remove();
            }
        }

        // Iterates over a copy because cancel fires the listener on this thread. Its runNextTask
        // may add a new task to _runningTasks, which would break a live iterator.
        Iterator<Runnable> i2 = new ArrayList<>(_runningTasks).iterator();
        while (i2.hasNext()) {
            Runnable runnable = i2.next();
            Wrapper wrapper = _runnableToWrapper.get(runnable);
            if (wrapper != null && wrapper.id.equals(id)) {
                _runnableToWrapper.remove(runnable);
                _runningTasks.remove(runnable);
                wrapper.cancel();
            }
        }
    }

    /**
     * Cancel all tasks with a specific id and event type
     */
    public synchronized void cancelTasksByIdAndEventType(String id, OnEventOverlayBinding.Type event) {
        Iterator<QueuedRunnable> i = _queue.iterator();
        while (i.hasNext()) {
            QueuedRunnable runnable = i.next();
            // Event types are compared by reference with ==.
            if (runnable.id.equals(id) && runnable.event == event) {
                i.remove();
            }
        }

        Iterator<Runnable> i2 = new ArrayList<>(_runningTasks).iterator();
        while (i2.hasNext()) {
            Runnable runnable = i2.next();
            Wrapper wrapper = _runnableToWrapper.get(runnable);
            if (wrapper != null && wrapper.id.equals(id) && wrapper.event == event) {
                _runnableToWrapper.remove(runnable);
                _runningTasks.remove(runnable);
                wrapper.cancel();
            }
        }
    }

    /**
     * Cancel all runnables.
     */
    public synchronized void cancelAll() {
        // Clearing first means the listeners fired by the cancels below find nothing to start.
        _queue.clear();
        Iterator<Runnable> i = _runningTasks.iterator();
        while (i.hasNext()) {
            Runnable runnable = i.next();
            Wrapper wrapper = _runnableToWrapper.get(runnable);
            // The entry is removed before cancel, so the listener's own remove is a no-op.
            i.remove();
            if (wrapper != null) {
                wrapper.cancel();
            }
        }
        _runnableToWrapper.clear();
    }

    private synchronized boolean hasCapacityToRun() {
        // With a limit of 3 and 3 running, this returns false and schedule queues.
        return _runningTasks.size() < _maxSimultaneousTasks;
    }

    private synchronized void onTaskComplete(Runnable task, String id) {
        _runnableToWrapper.remove(task);
        _runningTasks.remove(task);
        runNextTask();
    }

    private synchronized Wrapper wrap(final Runnable task, final String id, OnEventOverlayBinding.Type event) {
        // The future's result is null, because the task wraps a plain Runnable.
        ListenableFutureTask<Void> listenableTask = ListenableFutureTask.create(task, null);
        listenableTask.addListener(new Runnable() {
            @Override
            public void run() {
                onTaskComplete(task, id);
            }
        }, MoreExecutors.directExecutor());
        return new Wrapper(listenableTask, id, event);
    }

    private synchronized  void runNextTask() {
        // While paused, queued items stay in the queue.
        if ( !_isPaused) {
            QueuedRunnable queuedRunnable = _queue.poll();
            if (queuedRunnable != null) {
                // Re-enters schedule, which normally starts the item at once because a slot was
                // just freed.
                schedule(queuedRunnable.runnable, queuedRunnable.id, queuedRunnable.event);
            }
        }
    }
}
