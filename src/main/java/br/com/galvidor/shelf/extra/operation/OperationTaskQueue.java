/*
 * Tracks background operations of one OperationTaskType by key, so that repeated requests for the
 * same key reuse, skip or refuse work instead of starting duplicates. requestOperation either
 * creates the operation on the caller's thread or builds an item and hands it to a TaskScheduler,
 * which is given this object as its TaskQueue; add and poll keep FIFO order over the inactive
 * list. Each accepted key sits in _pendingOperations until the operation's removed signal fires or
 * cancelOperation runs. A FAILED result can park the item for retryFailedOperationsIfNecessary.
 * When the type has a throttle duration, started items also live in a start-time-ordered priority
 * queue that is pruned lazily on each request. All shared collections are guarded by this object's
 * monitor.
 */
package br.com.galvidor.shelf.extra.operation;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.TaskQueue;
import br.com.galvidor.shelf.extra.utils.concurrent.TaskScheduler;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * A queue for background operations of a certain type.
 * <p>
 * Each item in the queue represents an operation creator. Operations can
 * either be created immediately or scheduled to run on the queue's scheduler.
 * Pending requests can be canceled before they run.
 */
class OperationTaskQueue implements TaskQueue<OperationTaskQueueItem> {
  /**
   * Maps each key to its item from the moment a request is accepted until removal; a key found
   * here makes later requests return the existing operation or nothing, never a second item.
   */
  private final Map<Object, OperationTaskQueueItem> _pendingOperations = new HashMap<Object, OperationTaskQueueItem>();
  /**
   * FIFO store behind the TaskQueue interface: add appends, and poll takes the head or returns
   * null when the list is empty.
   */
  private final LinkedList<OperationTaskQueueItem> _inactiveOperationQueue = new LinkedList<OperationTaskQueueItem>();
  /**
   * Holds items whose operation ended FAILED, waiting to be re-requested; it is null when the type
   * disables retries, so every use is gated on that flag.
   */
  private final LinkedList<OperationTaskQueueItem> _failedRetryOperationQueue;

  // throttling data structures
  private final PriorityQueue<OperationTaskQueueItem> _throttledQueue = new PriorityQueue<OperationTaskQueueItem>();
  /**
   * Key lookup for throttled items; isOperationBeingThrottled checks membership here, so every
   * removal from _throttledQueue is paired with a removal here.
   */
  private final Map<Object, OperationTaskQueueItem> _throttledObjects = new HashMap<Object, OperationTaskQueueItem>();

  private final OperationTaskType _taskType;
  /**
   * Fixed at construction; a throttle duration of zero or less turns off all throttle bookkeeping
   * for this queue.
   */
  private final boolean _isThrottlingEnabled;
  private final TaskScheduler<OperationTaskQueueItem> _scheduler;

  public OperationTaskQueue(OperationTaskType type, BackgroundExecutor executor) {
    _taskType = type;
    _isThrottlingEnabled = type.getThrottleDurationNs() > 0;
    _scheduler = new TaskScheduler<OperationTaskQueueItem>(executor, this, 1);
    // The list is only allocated for types with retries on, matching the flag checks before each
    // access.
    _failedRetryOperationQueue = type.isRetryNonTerminalFailuresEnabled() ? new LinkedList<OperationTaskQueueItem>() : null;
  }

  @Override
  public synchronized boolean add(final OperationTaskQueueItem element) {
    // Synchronized on the same monitor as the request, cancel and removal bookkeeping, so the
    // scheduler and callers see one consistent list.
    return _inactiveOperationQueue.add(element);
  }

  @Override
  public synchronized OperationTaskQueueItem poll() {
    return _inactiveOperationQueue.isEmpty() ? null : _inactiveOperationQueue.removeFirst();
  }

  public void pause() {
    _scheduler.pause();
  }

  public void resume() {
    _scheduler.resume();
  }

  /**
   * Request an operation. If it is to be created immediately, the operation
   * is returned; otherwise it is scheduled and null is returned. Returns null
   * if the request is being throttled.
   * <p>
   * If an operation is scheduled rather than created: If there is a running
   * operation already scheduled for the content element provided, then the
   * operation creator will not be queued.
   */
  public Operation requestOperation(final Object key, final OperationCreator creator, final boolean createOperationImmediately) {
    // Set when an unstarted queued item is taken over for immediate creation, instead of building
    // a new one.
    OperationTaskQueueItem nonRunningTaskQueueItem = null;
    OperationTaskQueueItem newTaskQueueItem = null;

    DpsLog.v(DpsLogCategory.OPERATIONS, "Requested operation. immediate=%b, %s:\"%s\"",
             createOperationImmediately, _taskType, creator.getStringForLogging());

    // Branches are tried in order: an unstarted queued item is pulled out for immediate creation,
    // a pending key reuses its existing item, and a throttled key is refused; only when none
    // applies is a new item built.
    synchronized (this) {
      if (createOperationImmediately && _inactiveOperationQueue.contains(key)) {
        DpsLog.v(DpsLogCategory.OPERATIONS, "Queue item is has not been started. Not creating a new one. %s:\"%s\"",
                 _taskType, creator.getStringForLogging());
        nonRunningTaskQueueItem = _inactiveOperationQueue.get(_inactiveOperationQueue.indexOf(key));
        _inactiveOperationQueue.remove(key);
      } else if (_pendingOperations.containsKey(key)) {
        DpsLog.v(DpsLogCategory.OPERATIONS, "Queue item is running. Not creating a new one. %s:\"%s\"",
                 _taskType, creator.getStringForLogging());
        // Immediate callers get the existing item's operation, which getOperation creates on its
        // first call; scheduling callers get null, and no second item is queued.
        return createOperationImmediately ? _pendingOperations.get(key).getOperation() : null;
      } else if (isOperationBeingThrottled(key)) {
        final long currentTime = System.nanoTime();
        final long startTime = _throttledObjects.get(key).startTimeNs;
        // Example: with a 30 s throttle and a start 12 s ago, remaining is 18,000,000,000 ns,
        // which divides to 18 s; integer division truncates, so 0.5 s left is logged as 0.
        long secondsRemaining = _taskType.getThrottleDurationNs() - (currentTime - startTime);
        // convert to seconds
        secondsRemaining = secondsRemaining == 0 ? 0 : secondsRemaining / (1000 * 1000 * 1000);
        DpsLog.v(DpsLogCategory.OPERATIONS, "Ignoring Operation request. Operation is being throttled for %d more seconds. %s:\"%s\"",
                 secondsRemaining, _taskType, creator.getStringForLogging());
        return null;
      }

      // Only a brand-new request builds an item, and that item's handler captures this key and
      // creator for its cleanup.
      if (null == nonRunningTaskQueueItem) {
        newTaskQueueItem = new OperationTaskQueueItem(key, creator,
                                                      new Signal.Handler<Operation>() {
                                                        @Override
                                                        public void onDispatch(final Operation operation) {
                                                          // A missing operation or a COMPLETED one only drops
                                                          // the pending entry; throttle entries are left in
                                                          // place, so the key stays refused until the throttle
                                                          // duration passes.
                                                          if (null == operation || operation.getState() == OperationState.COMPLETED) {
                                                            synchronized (OperationTaskQueue.this) {
                                                              _pendingOperations.remove(key);
                                                              DpsLog.v(DpsLogCategory.OPERATIONS, "Completed operation. %s:\"%s\"",
                                                                       _taskType, creator.getStringForLogging());
                                                            }
                                                          } else {
                                                            // Any other end state clears the key from pending,
                                                            // inactive and throttle structures, so it can be
                                                            // requested again at once; FAILED with retries on
                                                            // also parks the item for a later retry.
                                                            final OperationState state = operation.getState();
                                                            synchronized (OperationTaskQueue.this) {
                                                              if (_pendingOperations.containsKey(key)) {
                                                                final OperationTaskQueueItem hasPendingOperation = _pendingOperations.remove(key);
                                                                if (null != hasPendingOperation) {
                                                                  _inactiveOperationQueue.remove(hasPendingOperation);
                                                                  if (state == OperationState.FAILED && _taskType.isRetryNonTerminalFailuresEnabled()) {
                                                                    _failedRetryOperationQueue.add(hasPendingOperation);
                                                                  }
                                                                }
                                                                if (_isThrottlingEnabled) {
                                                                  _throttledQueue.remove(hasPendingOperation);
                                                                  _throttledObjects.remove(key);
                                                                }
                                                              }
                                                              DpsLog.v(DpsLogCategory.OPERATIONS, "Operation completed with status %s. %s:\"%s\"", state,
                                                                       _taskType, creator.getStringForLogging());
                                                            }
                                                          }
                                                        }
                                                      })
                                      {
                                        @Override
                                        void onStartTimeChanged() {
                                          if (_isThrottlingEnabled) {
                                            synchronized (OperationTaskQueue.this) {
                                              _throttledQueue.remove(this);
                                              _throttledQueue.offer(this);
                                            }
                                          }
                                        }
                                      };

        // enqueue the item task
        _pendingOperations.put(key, newTaskQueueItem);
        // Throttle entries are made at request time, before the item starts; cleanup stops at
        // unstarted items, so these entries last until the item starts and its duration passes, or
        // until cancel or a non-completed end removes them.
        if (_isThrottlingEnabled) {
          _throttledQueue.offer(newTaskQueueItem);
          _throttledObjects.put(key, newTaskQueueItem);
        }
      }
    }

    // Runs outside the synchronized block, so the creator invoked by getOperation and the
    // scheduler call do not hold the queue's monitor.
    if (createOperationImmediately) {
      if (nonRunningTaskQueueItem != null) {
        newTaskQueueItem = nonRunningTaskQueueItem;
      }
      if (newTaskQueueItem != null) {
        return newTaskQueueItem.getOperation();
      }
    } else {
      if (newTaskQueueItem != null) {
        // A scheduled request always returns null to the caller; the scheduler later drives the
        // item.
        _scheduler.schedule(newTaskQueueItem);
      }
    }

    return null;
  }

  /**
   * Cancels a pending operation request.
   */
  public synchronized void cancelOperation(final Object key) {
    // Removes the item from every structure; throttle entries are dropped only if the item never
    // started, so a key whose item already started stays throttled after cancelling.
    if (_pendingOperations.containsKey(key)) {
      final OperationTaskQueueItem operationTaskQueueItem = _pendingOperations.remove(key);
      if (operationTaskQueueItem != null) {
        DpsLog.d(DpsLogCategory.OPERATIONS,
                 "Cancelling operation request for %s:\"%s\"", _taskType,
                 operationTaskQueueItem.builder.getStringForLogging());
        _inactiveOperationQueue.remove(operationTaskQueueItem);
        // Guarded because the retry list is null when retries are off.
        if (_taskType.isRetryNonTerminalFailuresEnabled()) {
          _failedRetryOperationQueue.remove(operationTaskQueueItem);
        }
        if (_isThrottlingEnabled && operationTaskQueueItem.startTimeNs == -1) {
          _throttledQueue.remove(operationTaskQueueItem);
          _throttledObjects.remove(key);
        }
      }
    }
  }

  /**
   * Flushes the throttle queue and determines if the provided object is being
   * throttled by the queue.
   */
  private synchronized boolean isOperationBeingThrottled(final Object key) {
    // Expired entries are pruned first, so a key whose throttle duration has elapsed is not
    // refused.
    if (_isThrottlingEnabled) {
      cleanupThrottleQueue();
      if (_throttledObjects.containsKey(key)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Removes expired operation requests from the throttle queue.
   */
  private synchronized void cleanupThrottleQueue() {
    // Example with a 10 s throttle: if the head started 15 s ago it is removed, and if the next
    // started 4 s ago the loop stops, since everything behind it started later or not at all.
    while (!_throttledQueue.isEmpty()) {
      final OperationTaskQueueItem queueItem = _throttledQueue.peek();
      if (queueItem.startTimeNs == -1) {
        // the rest of the operations are scheduled but are not yet running
        // break
        break;
      }
      final long currentTime = System.nanoTime();
      final long durationSinceLastRun = currentTime - queueItem.startTimeNs;
      // Strictly greater, so an item whose age equals the duration exactly is still throttled.
      if (durationSinceLastRun > _taskType.getThrottleDurationNs()) {
        DpsLog.v(
                DpsLogCategory.OPERATIONS,
                "Duration since last operation %d is greater than throttle duration %d. No longer preventing operation %s:\"%s\"",
                durationSinceLastRun, _taskType.getThrottleDurationNs(), _taskType,
                queueItem.builder.getStringForLogging());
        _throttledQueue.poll();
        _throttledObjects.remove(queueItem.key);
      } else {
        // this operation (and all later items in the queue are still being
        // throttled break
        break;
      }
    }
  }

  public OperationTaskType getOperationTaskType() {
    return _taskType;
  }

  /**
   * If applicable, requests all the recent failures to be re-executed.
   * <p>
   * If {@link OperationTaskType#isRetryNonTerminalFailuresEnabled()} is false
   * this does nothing.
   */
  void retryFailedOperationsIfNecessary() {
    // The failed list is copied and cleared under the lock and replayed outside it, so items that
    // fail again during the replay land in the fresh list rather than the one being iterated.
    if (_taskType.isRetryNonTerminalFailuresEnabled()) {
      final LinkedList<OperationTaskQueueItem> failedRetryOperationsList;
      synchronized (this) {
        DpsLog.d(DpsLogCategory.OPERATIONS,
                "Retrying %d operations of type %s", _failedRetryOperationQueue.size(),
                _taskType);
        failedRetryOperationsList = new LinkedList<OperationTaskQueueItem>(_failedRetryOperationQueue);
        _failedRetryOperationQueue.clear();
      }
      for (final OperationTaskQueueItem queueItem : failedRetryOperationsList) {
        // Retries are always scheduled, never created immediately, and requestOperation's pending
        // and throttle checks still apply to each key.
        requestOperation(queueItem.key, queueItem.builder, false);
      }
    }
  }
}
