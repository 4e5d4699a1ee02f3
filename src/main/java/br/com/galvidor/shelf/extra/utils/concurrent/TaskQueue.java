package br.com.galvidor.shelf.extra.utils.concurrent;

/**
 * The minimal queue contract that TaskScheduler relies on; poll must return null when empty so
 * scheduling stops.
 */
public interface TaskQueue<T extends Runnable> {
	/**
	 * Returns the task at the front of the queue.
	 * 
	 * @return The task at the front of the queue, or null if the queue is empty
	 */
	T poll();

	/**
	 * Adds a task to the queue.
	 * 
	 * @param e
	 *            the item
	 * @return true
	 */
	boolean add(T e);
}
