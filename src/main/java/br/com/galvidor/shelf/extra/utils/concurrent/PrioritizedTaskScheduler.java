package br.com.galvidor.shelf.extra.utils.concurrent;

import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

/**
 * A TaskScheduler whose waiting tasks start in priority order, the greatest priority first.
 * Scheduling a task that is still waiting again moves it to its new priority; a task that is
 * already running is left alone.
 */
public class PrioritizedTaskScheduler<P extends Comparable<P>, T extends Runnable> extends TaskScheduler<T> {
    private static final int INITIAL_QUEUE_CAPACITY = 11;

    private final PrioritizedTaskQueue<T> _queue;
    private final PriorityComparator<P> _comparator;

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks) {
        // The queue and the scheduler share one comparator, so priorities put in its map are the
        // ones the queue orders by.
        this(executor, new PriorityComparator<P>(), maxSimultaneousTasks);
    }

    private PrioritizedTaskScheduler(Executor executor, PriorityComparator<P> comparator, int maxSimultaneousTasks) {
        this(executor, new PrioritizedTaskQueue<T>(INITIAL_QUEUE_CAPACITY, comparator), comparator, maxSimultaneousTasks);
    }

    private PrioritizedTaskScheduler(Executor executor, PrioritizedTaskQueue<T> queue, PriorityComparator<P> comparator, int maxSimultaneousTasks) {
        super(executor, queue, maxSimultaneousTasks);
        _queue = queue;
        _comparator = comparator;
    }

    /**
     * Runs under this scheduler's lock, the same lock under which the base class adds to and polls
     * the queue, so the comparator never sees the priorities change while it orders.
     */
    public synchronized void schedule(T task, P priority) {
        // A running task keeps its old priority as well, since nothing below runs.
        if (getRunningTasks().contains(task)) {
            return;
        }
        // A waiting task has to leave the queue before its priority changes, or the queue order
        // breaks.
        boolean wasWaiting = _queue.remove(task);
        // The priority must be stored before the task enters the queue, because the comparator
        // reads it on insertion.
        _comparator.priorities.put(task, priority);
        if (wasWaiting) {
            _queue.add(task);
        } else {
            // A task that is neither running nor waiting goes through the base class, which queues
            // it or starts it.
            schedule(task);
        }
    }

    /**
     * Orders greater priorities first. Entries go away with their tasks, so finished tasks are not
     * kept alive.
     */
    private static class PriorityComparator<P extends Comparable<P>> implements Comparator<Runnable> {
        /**
         * This map is not synchronized; it is only touched under the scheduler's lock.
         */
        final Map<Runnable, P> priorities = new WeakHashMap<Runnable, P>();

        @Override
        public int compare(Runnable lhs, Runnable rhs) {
            // rhs and lhs are swapped to put the greatest priority first. A queued task with no
            // entry here throws NullPointerException, so every queued task needs a priority.
            return priorities.get(rhs).compareTo(priorities.get(lhs));
        }
    }
}
