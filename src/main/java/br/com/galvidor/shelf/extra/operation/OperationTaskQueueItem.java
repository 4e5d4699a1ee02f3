package br.com.galvidor.shelf.extra.operation;

import br.com.galvidor.shelf.extra.signal.Signal;

/**
 * An item in a {@link OperationTaskQueue}. This class encapsulates an
 * operation creator and a unique mapping key for the creator. The operation
 * creator can create an operation, and this class handles the creation of the
 * operation.
 * <p>
 * Operations can be canceled or removed from the queue before they are started.
 */
abstract class OperationTaskQueueItem implements Comparable<OperationTaskQueueItem>, Runnable {
  /** The start time for the operation */
  volatile public long startTimeNs = -1;

  /** The created operation, if any */
  private Operation _operation                    = null;
  /**
   * Separates "never created" from "creator returned null", so builder.create() runs at most once.
   */
  private boolean   _operationCreated             = false;

  public final Object                    key;
  public final OperationCreator           builder;
  public final Signal.Handler<Operation> removedHandler;

  public OperationTaskQueueItem(final Object theKey, final OperationCreator theBuilder, final Signal.Handler<Operation> theRemovedHandler) {
    key = theKey;
    builder = theBuilder;
    removedHandler = theRemovedHandler;
  }

  /**
   * Creates the operation if it has not been created yet.
   */
  public Operation getOperation() {
    // Only the first caller gets past this block, so the start time is set once and the handler is
    // added once.
    synchronized (this) {
      if (_operationCreated) {
        return _operation;
      } else {
        _operation = builder.create();
        _operationCreated = true;
      }
    }
    // to make methods non-blocking
    {
      // The start time is taken when the operation is created, not when run() executes it.
      startTimeNs = System.nanoTime();
      onStartTimeChanged();
      if (_operation == null) {
        // No operation means no removed signal, so the handler is dispatched here to release the
        // key.
        removedHandler.onDispatch(null);
        return null;
      } else {
        _operation.getRemovedSignal().add(removedHandler);
        return _operation;
      }
    }
  }

  /**
   * Executes the operation {@link Operation#run()} method on the operation if
   * it exists.
   */
  @Override
  public void run() {
    final Operation operation = getOperation();
    if (operation != null) {
      operation.run();
    }
  }

  /**
   * Performs an action to update the queue's datastructures when the start
   * time has changed. Only needed for throttling.
   */
  abstract void onStartTimeChanged();

  /**
   * Compares another object to this one. Tasks which have no start time are too
   * new.
   */
  @Override
  public int compareTo(final OperationTaskQueueItem another) {
    // A null argument compares as greater.
    int compare = 1;
    if (another != null) {
      if (startTimeNs == another.startTimeNs) {
        // They're equal, return 0
        compare = 0;
      } else if (startTimeNs == -1) {
        // this is new and another isn't, return 1
        compare = 1;
      } else if (another.startTimeNs == -1) {
        // this is old and another is new, return -1
        compare = -1;
      } else {
        // Distinct times never give 0. Equal times were handled above.
        compare = startTimeNs >= another.startTimeNs ? 1 : -1;
      }
    }
    return compare;
  }
}
