/*
 * A PriorityBlockingQueue that also fulfils TaskQueue, so a scheduler polls tasks in the order the
 * supplied comparator sets rather than in arrival order.
 */
package br.com.galvidor.shelf.extra.utils.concurrent;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * A task queue ordered by priority.
 */
public class PrioritizedTaskQueue<T extends Runnable> extends
		PriorityBlockingQueue<T> implements TaskQueue<T> {
	private static final long serialVersionUID = 6380105380615106434L;

	public PrioritizedTaskQueue(int priorityQueueInitialCapacity,
			Comparator<Runnable> priorityComparator) {
		super(priorityQueueInitialCapacity, priorityComparator);
	}
}
