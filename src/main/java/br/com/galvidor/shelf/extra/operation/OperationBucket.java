/*
 * Operation that fans out to child operations and finishes when they have all been removed. doWork
 * asks the subclass for items, submits an operation for each item that needs one, and waits on a
 * latch counted down by the removed handler for each child removed as COMPLETED, CANCELLED or
 * FAILED. A failing child marks the bucket FAILED and cancels the rest, and the bucket's final
 * state decides which subclass hook runs. Pause, resume and cancel are forwarded to pending
 * children. Child state changes go to registered listeners, and child progress is merged into the
 * bucket's progress.
 */
package br.com.galvidor.shelf.extra.operation;

import br.com.galvidor.shelf.extra.signal.Signal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

public abstract class OperationBucket extends Operation<OperationProgress>
{
    /**
     * Children not yet removed. It is read and changed only under this object's monitor, and
     * copies are taken for work done outside it.
     */
    private final ArrayList<Operation> _pendingOperations = new ArrayList<Operation>();
    /**
     * Replaced on each doWork. It is volatile so the await outside the monitor sees the latch set
     * inside it.
     */
    private volatile CountDownLatch _pendingOperationLatch = null;
    /**
     * Keyed by caller-supplied objects held weakly, so an entry disappears once its key is
     * garbage-collected.
     */
    private final WeakHashMap<Object, OperationChildItemListener> _listeners = new WeakHashMap<Object, OperationChildItemListener>();

    /**
     * Reads the child's state when the handler runs, which may be later than the change itself
     * because signals dispatch on the executor.
     */
    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>()
    {
        @Override
        public void onDispatch(Operation<OperationProgress> operation)
        {
            OperationState state = operation.getState();
            synchronized (_listeners)
            {
                for (OperationChildItemListener listener : _listeners.values())
                    listener.onOperationChildItemStateChange(operation, state);
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _removedHandler = new Signal.Handler<Operation<OperationProgress>>()
    {
        @Override
        public void onDispatch(Operation<OperationProgress> operation)
        {
            ArrayList<Operation> pendingOperations = null;
            OperationState state = operation.getState();
            // Other states leave the child pending, so the latch waits for it.
            switch (state)
            {
            case COMPLETED:
            case CANCELLED:
                synchronized (OperationBucket.this)
                {
                    operation.getRemovedSignal().remove(_removedHandler);
                    // The remove guard counts each child down at most once, even when the handler
                    // runs both from doWork's direct call and from the signal.
                    if (_pendingOperations.remove(operation))
                        _pendingOperationLatch.countDown();
                }
                break;
            case FAILED:
                // Marks the bucket FAILED with the child's throwable before cancelling the
                // siblings, so doWork's final check calls onOperationFailure.
                setState(OperationState.FAILED, operation.getThrowable());
                synchronized (OperationBucket.this)
                {
                    operation.getRemovedSignal().remove(_removedHandler);
                    if (_pendingOperations.remove(operation))
                        _pendingOperationLatch.countDown();
                    // Don't want to be in this synchronized block when cancelling operations!
                    pendingOperations = (ArrayList<Operation>) _pendingOperations.clone();
                }

                for (Operation pendingOperation : pendingOperations)
                    pendingOperation.cancel();

                break;
            default:
            }
        }
    };

    /**
     * Merges the reporting child's numbers into the bucket's current progress object, creating one
     * when none has been set, and republishes it through updateProgress.
     */
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener = new FileListDownloadOperation.DownloadTaskProgressListener()
    {
        @Override
        public void onTaskProgressChanged(Operation<OperationProgress> task, File file, long downloaded)
        {
            OperationBucketProgress progress = (OperationBucketProgress) _progress;
            if (progress == null)
                progress = new OperationBucketProgress();
            progress.updateOperationProgress(task);
            updateProgress(progress);
        }
    };

    /**
     * A bucket is always pausable and cancelable, and is not a state-changing operation.
     */
    public OperationBucket()
    {
        super(false);
        _isPausable = true;
        _isCancelable = true;
    }

    /**
     * One unit of work in a bucket. Items that report no work are skipped, and a null operation
     * from submitOperation means there is nothing to wait for.
     */
    public static interface OperationBucketItem
    {
        /**
         * Returns whether this item needs to do any work.
         * @return true if the current item needs to perform a sync operation
         */
        abstract boolean needsToPerformOperation();

        /**
         * Submits the operation for this item.
         * 
         * @return The operation to wait upon for completion or null if no Operation was created
         * @throws Exception 
         */
        Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws Exception;
    }

    protected abstract void onOperationFailure();
    protected abstract void onOperationSuccess();
    protected abstract OperationBucketItem[] getItems();
    protected abstract FileListDownloadProgress getInitialDownloadProgress();

    @Override
    public void doWork() throws Throwable
    {
        try
        {
            checkForInterruption();

            OperationBucketItem[] items = getItems();
            // Initial progress is published before any child is submitted.
            updateProgress(getInitialDownloadProgress());
            ArrayList<Operation> pendingOperations = new ArrayList<>();

            for (OperationBucketItem item : items)
                if (item.needsToPerformOperation())
                {
                    Operation operation = item.submitOperation(_progressListener);
                    if (operation != null)
                        pendingOperations.add(operation);
                }

            if (pendingOperations.isEmpty())
                return;

            // Registration happens under this monitor, which cancel, pause and resume also take,
            // so they see the pending list either empty or complete.
            synchronized (this)
            {
                try
                {
                    checkForInterruption();
                }
                catch (CancellationException e)
                {
                    // Children submitted just now are not yet in _pendingOperations, where cancel
                    // could reach them, so they are cancelled here before unwinding.
                    for (Operation operation : pendingOperations)
                        operation.cancel();
                    throw e;
                }

                // The latch counts every submitted child, and each removal through _removedHandler
                // counts it down once.
                _pendingOperationLatch = new CountDownLatch(pendingOperations.size());
                _pendingOperations.clear();

                for (Operation operation : pendingOperations)
                {
                    operation.getStateChangeSignal().add(_stateChangeHandler);
                    // Each handler is also called directly after it is attached, so a child that
                    // changed state or finished earlier is still counted. For example, with two
                    // children of which one has already COMPLETED, the latch is left at 1.
                    _stateChangeHandler.onDispatch(operation);
    
                    operation.getRemovedSignal().add(_removedHandler);
                    _pendingOperations.add(operation);
                    _removedHandler.onDispatch(operation);
                }

                // When every child had already finished during registration, a zero latch lets the
                // wait below return at once.
                if (_pendingOperations.isEmpty())
                {
                    _pendingOperationLatch = new CountDownLatch(0);
                }
            }

            try
            {
                _pendingOperationLatch.await();
            }
            catch (InterruptedException e)
            {
                // An interrupted wait returns without calling either hook, and run then completes
                // the bucket from its current state.
                return;
            }
        }
        catch (Throwable throwable)
        {
            onOperationFailure();
            throw throwable;
        }

        // ACTIVE is the normal case, because run sets COMPLETED only after doWork returns. A child
        // failure leaves the bucket FAILED. Other states, such as CANCELLED, call no hook.
        switch (getState())
        {
        case COMPLETED:
        case ACTIVE:
            onOperationSuccess();
            break;
        case FAILED:
            onOperationFailure();
            break;
        default:
        }
    }

    /**
     * Registers the listener and then replays the current state of each pending child to it,
     * outside both locks.
     */
    public void addOperationChildItemListener(Object key, OperationChildItemListener listener)
    {
        synchronized (_listeners)
        {
            _listeners.put(key, listener);
        }
        List<Operation> pendingOperations;

        synchronized (this)
        {
            pendingOperations = (List<Operation>) _pendingOperations.clone();
        }
            
        for (Operation pendingOperation : pendingOperations)
            listener.onOperationChildItemStateChange(pendingOperation, pendingOperation.getState());
    }

    public void removeOperationChildItemListener(Object key)
    {
        synchronized (_listeners)
        {
            _listeners.remove(key);
        }
    }

    /**
     * Children are resumed only when the bucket itself resumed. The whole call holds this monitor,
     * so it does not interleave with child registration in doWork.
     */
    @Override
    public synchronized boolean resume()
    {
        boolean retVal = false;
        if (super.resume())
        {
            for (Operation operation : _pendingOperations)
                operation.resume();
            retVal = true;
        }
        return retVal;
    }

    @Override
    public boolean cancel()
    {
        // The copy is taken inside the monitor, and children are cancelled in finally after
        // leaving it. If the bucket's own cancel fails, the children are left alone.
        boolean retVal = false;
        ArrayList<Operation> pendingOperations = null;

        try
        {
            synchronized (this)
            {
                if (super.cancel())
                {
                    retVal = true;
                    pendingOperations = (ArrayList<Operation>) _pendingOperations.clone();
                }
            }
        }
        finally
        {
            if (pendingOperations != null)
                for (Operation pendingOperation : pendingOperations)
                    pendingOperation.cancel();
        }
        return retVal;
    }

    @Override
    public boolean pause()
    {
        // Mirrors cancel: children are paused only when the bucket's pause succeeded. For example,
        // a bucket that is already done returns false and pauses nothing.
        boolean retVal = false;
        ArrayList<Operation> pendingOperations = null;
        try
        {
            synchronized (this)
            {
                if (super.pause())
                {
                    retVal = true;
                    pendingOperations = (ArrayList<Operation>) _pendingOperations.clone();
                }
            }
        }
        finally
        {
            if (pendingOperations != null)
                for (Operation pendingOperation : pendingOperations)
                    pendingOperation.pause();
        }
        return retVal;
    }
}
