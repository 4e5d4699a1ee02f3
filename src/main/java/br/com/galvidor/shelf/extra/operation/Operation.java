/*
 * Base unit of asynchronous work: a subclass supplies doWork, and run drives it through an
 * OperationState lifecycle guarded by _stateLock while pause, resume and cancel change that state
 * from other threads. After injection, postConstruct creates the four signals and registers with
 * the OperationManager. setOwner then registers with an owner, start hands the object to an
 * executor, and run calls doWork and then triggerCompletion, which notifies owner and manager and
 * releases waiters on a one-shot latch. Running code only notices a pause or cancel when it calls
 * checkForInterruption, which blocks while paused or throws to unwind. State-change and progress
 * signals are dispatched on the background executor.
 */
package br.com.galvidor.shelf.extra.operation;

import br.com.galvidor.shelf.extra.ViewerExceptionCode;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.operation.exceptions.OperationException;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.ModificationKey;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.CalledFromWrongThreadException;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * This class represents an atom of work to be done on the library. Subclasses
 * implement doWork to provide the actual work.
 */
public abstract class Operation<T> implements Runnable
{
    /**
     * Injected fields are null until the members injector runs. postConstruct, start and the
     * signal dispatches all dereference them.
     */
    @Inject
    protected OperationManager _operationManager;

    protected OperationOwner _owner;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    ThreadUtils _threadUtils;

    /**
     * Opened once by triggerCompletion so waitForCompletion returns. resume swaps in a fresh latch
     * when an already completed operation is restarted.
     */
    private CountDownLatch _operationLatch = new CountDownLatch(1);

    /**
     * Set when the operation is handed to an executor and cleared by triggerCompletion. cancel
     * uses it to tell an operation that is off any executor, which it completes directly, from one
     * that run will handle. resume uses it to decide whether to start the object again.
     */
    protected AtomicBoolean _started = new AtomicBoolean(false);
    private String _id = null;

    /**
     * Guards _state, and every read and write of the state goes through it. resume takes this
     * object's monitor before this lock, the same order checkForInterruption uses through
     * wasInterrupted.
     */
    private Object _stateLock = new Object();
    private OperationState _state = OperationState.INITIALIZED;

    private Throwable _throwable = null;
    protected T _progress = null;

    /**
     * Capability flags set by subclasses. cancel and pause return false when the matching flag is
     * off.
     */
    protected boolean _isCancelable = false;
    protected boolean _isPausable = false;
    protected boolean _isDeterminate = false;

    protected ModificationKey _key = null;
    private final boolean _isStateChanging;

    /**
     * Created in postConstruct, so each getter returns null before then. The asynchronous dispatch
     * runnables skip dispatch while a signal is still null.
     */
    private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
    private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
    private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;
    private SignalFactory.SignalImpl<Operation<T>> _removedSignal;

    /**
     * Separate locks for id, throwable and progress, so reading these values never contends with
     * the state lock.
     */
    protected final Object _idLock = new Object();
    protected final Object _throwableLock = new Object();
    protected final Object _progressLock = new Object();

    protected Operation(boolean isStateChanging)
    {
        _isStateChanging = isStateChanging;
    }

    /**
     * Must run after injection and before other use, since it dereferences the injected factory
     * and manager. Until it runs, the signal getters return null and updateProgress and setState
     * dispatch nothing.
     */
    public void postConstruct()
    {
        _workDoneSignal = _signalFactory.createSignal();
        _removedSignal = _signalFactory.createSignal();
        _progressSignal = _signalFactory.createSignal();
        _stateChangeSignal = _signalFactory.createSignal();

        _operationManager.registerOperation(this);
    }

    /**
     * A null owner is ignored and leaves any previous owner in place. With
     * waitForPreviousOwnerRemoval, the call blocks until the owner has no state-changing operation
     * in flight, then registers with it.
     */
    public void setOwner(OperationOwner owner, boolean waitForPreviousOwnerRemoval)
    {
        if (owner != null)
        {
            _owner = owner;

            if (waitForPreviousOwnerRemoval)
            {
                // Blocking is refused on the main thread because waitForCompletion may wait for an
                // entire other operation to finish.
                if (_threadUtils.isMainThread())
                    throw new CalledFromWrongThreadException(
                            "Do not call setOwner from the main thread. It is a blocking call.");
                Operation<?> stateChangingOperation;

                do {
                    // The check for a current state-changing operation and the registration happen
                    // together under the owner's monitor. Another caller that also synchronizes on
                    // the owner cannot register in between.
                    synchronized (_owner)
                    {
                        stateChangingOperation = _owner.getCurrentStateChangingOperation();
                        if (stateChangingOperation == null)
                            _owner.registerOperation(this);
                    }

                    // Waits for the blocking operation and then loops to check again, because
                    // another state-changing operation may have taken its place. Exceptions from
                    // the wait are swallowed and just lead to another check.
                    if (stateChangingOperation != null)
                    {
                        try {
                            DpsLog.w(DpsLogCategory.OPERATIONS, "%s waiting for completion of operation %s", this,
                                    stateChangingOperation);
                            stateChangingOperation.waitForCompletion();
                        }
                        catch (OperationException e) {} // Already logged if this exception is thrown.
                        catch (InterruptedException e) {}
                    }
                }
                while (stateChangingOperation != null);

            }
            else
                _owner.registerOperation(this);
        }
    }

    public void setOwner(OperationOwner owner)
    {
        setOwner(owner, false);
    }

    /**
     * getAndSet makes a second start throw even when two threads race. triggerCompletion clears
     * the flag again, so a finished operation can be restarted through resume.
     */
    public void start(Executor executor) throws DoubleStartException
    {
        if (_started.getAndSet(true))
            throw new DoubleStartException("An Operation can't be started more than once");

        executor.execute(this);
    }

    public void start() throws DoubleStartException
    {
        start(_executor);
    }

    /**
     * Runs on the executor thread. The normal path is INITIALIZED to ACTIVE, then doWork, then
     * ACTIVE to COMPLETED. A PausedException leaves PAUSED, a CancellationException sets
     * CANCELLED, and any other throwable is stored and sets FAILED. In each of these cases
     * triggerCompletion follows.
     */
    @Override
    public void run()
    {
        Thread currentThread = Thread.currentThread();

        String threadPoolName = currentThread.getName();

        String threadName = getThreadDescription();

        // The pool thread is renamed for the duration of the run and its old name is restored at
        // the end. For example, a subclass MyOp with no description and hash code 255 runs as
        // "MyOp@ff".
        if(threadName == null) {
            currentThread.setName(this.getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()));
            
        } else {
            currentThread.setName(this.getClass().getSimpleName() + "@" + threadName);
        }

        // Once running, cancel() no longer triggers completion itself.
        _started.set(true);

        try {
            // A state other than INITIALIZED means pause or cancel came first. A PAUSED operation
            // blocks here until resumed, and a CANCELLED one throws CancellationException.
            if (!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE))
                checkForInterruption();

            doWork();

            // If doWork returned while paused, the check blocks until resume and the second
            // compare then completes the operation. A cancel throws instead. Any other state, such
            // as FAILED set by a subclass, is left unchanged.
            if (!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED))
            {
                checkForInterruption();
                compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
            }
        }
        catch (PausedException e)
        {
            // Stays PAUSED so resume() can start the operation again.
        }
        catch (CancellationException e)
        {
            setState(OperationState.CANCELLED);
        }
        catch (Throwable e)
        {
            DpsLog.e(DpsLogCategory.OPERATIONS, e);
            synchronized (_throwableLock)
            {
                _throwable = e;
            }
            setState(OperationState.FAILED);
            // cleanUp runs here only for failures. The cancellation paths call it inside
            // checkForInterruption or cancel.
            cleanUp();
        }

        try
        {
            triggerCompletion();
        }
        catch (OperationException e)
        {
            DpsLog.e(DpsLogCategory.OPERATIONS, e);
        }

        currentThread.setName(threadPoolName);
    }

    /**
     * Finishes one run: it dispatches work-done only when _started was set, then removes the
     * operation from owner and manager, fires the removed signal and opens the latch. _owner is
     * dereferenced here, so an owner must have been set before completion.
     */
    protected void triggerCompletion() throws OperationException
    {
        if (_started.getAndSet(false))
            _workDoneSignal.dispatch(this);

        // Check to make sure this method is not called twice
        if (_operationLatch.getCount() == 0)
            throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION, "triggerCompletion has already been called!");

        _owner.operationComplete(this);
        _operationManager.operationComplete(this);

        _removedSignal.dispatch(this);
        // Counted down last, so a thread returning from waitForCompletion finds owner and manager
        // already updated and removed handlers already run.
        _operationLatch.countDown();
    }

    /**
     * Extends CancellationException, so code that lets cancellations pass through also lets a
     * pause unwind doWork. run catches it before the general cancellation handler.
     */
    public static class PausedException extends CancellationException
    {
        private static final long serialVersionUID = 1L;
    }

    public static class DoubleStartException extends Exception
    {
        private static final long serialVersionUID = 8758051277016709586L;

        public DoubleStartException(String detailMessage)
        {
            super(detailMessage);
        }
    }

    /**
     * Subclasses may return a label for the worker thread name. Null makes run use the hex hash
     * code instead.
     */
    protected String getThreadDescription()
    {
        return null;
    }

    /**
     * Synchronized on this because waitForResume calls wait(), which needs this monitor. It does
     * nothing unless the state is PAUSED or CANCELLED. When PAUSED, it throws PausedException if
     * throwOnPause is true and otherwise blocks until resume. A cancel during that wait becomes a
     * CancellationException after cleanUp, while other interruptions propagate.
     */
    protected synchronized void checkForInterruption(boolean throwOnPause) throws InterruptedException
    {
        if (wasInterrupted())
        {
            if (isPaused())
            {
                try
                {
                    if (throwOnPause)
                        throw new PausedException();

                    waitForResume();
                }
                catch (InterruptedException e)
                {
                    if (isCancelled())
                    {
                        cleanUp();
                        throw new CancellationException();
                    }
                    throw e;
                }
            }
            else if (isCancelled())
            {
                cleanUp();
                throw new CancellationException();
            }
        }
    }

    protected void checkForInterruption() throws InterruptedException
    {
        checkForInterruption(false);
    }

    protected boolean wasInterrupted()
    {
        synchronized (_stateLock)
        {
            return _state == OperationState.PAUSED || _state == OperationState.CANCELLED;
        }
    }

    /**
     * Loops because wait() can wake spuriously or on a notify that did not leave PAUSED. The
     * notifyAll from cancel is turned into an InterruptedException here, and checkForInterruption
     * converts that into a cancellation.
     */
    protected void waitForResume() throws InterruptedException
    {
        while (getState() == OperationState.PAUSED)
        {
            wait();
            synchronized (_stateLock)
            {
                if (_state == OperationState.CANCELLED)
                    throw new InterruptedException("Operation was halted via cancel");
            }
        }
    }

    abstract protected void doWork() throws Throwable;

    /**
     * Stores the value at once but dispatches the progress signal on the executor. Handlers
     * therefore run later and read getProgress at that time, possibly seeing a newer value.
     */
    protected void updateProgress(final T progress)
    {
        synchronized (_progressLock)
        {
            setProgress(progress);

            _executor.execute(new Runnable() {
                @Override
                public void run()
                {
                    if (_progressSignal != null)
                        _progressSignal.dispatch(Operation.this);
                }
            });
        }
    }

    protected void setProgress(T progress)
    {
        synchronized (_progressLock)
        {
            _progress = progress;
        }
    }

    /**
     * Override cleanUp to remove temp/partial files, connections, etc. Default
     * implementation does nothing.
     */
    protected void cleanUp()
    {
        return;
    }

    /**
     * The check and the set are atomic under _stateLock. setState takes the same lock again
     * reentrantly.
     */
    public boolean compareAndSetState(OperationState compareTo, OperationState newState)
    {
        synchronized (_stateLock)
        {
            boolean retVal = false;
            if (_state.equals(compareTo))
            {
                setState(newState);
                retVal = true;
            }
            return retVal;
        }
    }

    /**
     * Returns true when already paused, or when a pausable ACTIVE or INITIALIZED operation moves
     * to PAUSED, and false otherwise. A running doWork only stops at its next
     * checkForInterruption.
     */
    public boolean pause()
    {
        boolean retVal = true;
        synchronized (_stateLock)
        {
            if (!_state.equals(OperationState.PAUSED))
            {
                if (_isPausable
                    && (_state.equals(OperationState.ACTIVE) || _state.equals(OperationState.INITIALIZED)))
                    setState(OperationState.PAUSED);
                else
                    retVal = false;
            }
        }
        return retVal;
    }

    /**
     * Holds this monitor so notifyAll can wake a thread blocked in waitForResume. A PAUSED
     * operation becomes ACTIVE, an ACTIVE one returns true at once, and a done one returns false.
     */
    public boolean resume()
    {
        boolean retVal = false;
        synchronized (this)
        {
            synchronized (_stateLock)
            {
                if (_state.equals(OperationState.ACTIVE))
                    return true;

                if (_state.equals(OperationState.PAUSED))
                {
                    setState(OperationState.ACTIVE);
                    retVal = true;
                    notifyAll();
                }
                else if (isDone())
                {
                    DpsLog.w(DpsLogCategory.OPERATIONS, "Attempting to resume an Operation that is %s: %s", _state.toString(), this.toString());
                    return false;
                }
            }
        }

        // Reached when the operation is off any executor, for example after a PausedException
        // ended run. It is reset to ACTIVE, given a fresh latch if the old one is open, and
        // started again.
        if (!_started.get())
        {
            try
            {
                setState(OperationState.ACTIVE);
                _throwable = null;
                if (_operationLatch.getCount() == 0)
                    _operationLatch = new CountDownLatch(1);
                start(_executor);
                retVal = true;
            }
            catch (DoubleStartException e)
            {
                // This shouldn't happen
                DpsLog.w(DpsLogCategory.OPERATIONS, e, "Tried to start this operation [%s], but it was already started.", this);
            }
        }
        return retVal;
    }

    /**
     * Returns false when the operation is not cancelable or is already done. An operation off any
     * executor is cleaned up and completed here at once. A started one is woken if it is waiting
     * in waitForResume, and otherwise stops at its next checkForInterruption.
     */
    public boolean cancel()
    {
        if (_isCancelable)
        {
            synchronized (_stateLock)
            {
                if (isDone())
                    return false;
                setState(OperationState.CANCELLED);
            }
            if (!_started.get())
            {
                cleanUp();
                // Skips completion when the latch is already open, such as after run ended with
                // PausedException, because triggerCompletion throws on a second call.
                if (_operationLatch.getCount() > 0)
                    try
                    {
                        triggerCompletion();
                    }
                    catch (OperationException e)
                    {
                        DpsLog.e(DpsLogCategory.OPERATIONS, e);
                    }
            }
            else
                synchronized (this)
                {
                    this.notifyAll();
                }

            return true;
        }

        return false;
    }

    public String getId()
    {
        synchronized (_idLock)
        {
            return _id;
        }
    }

    public void setId(String value)
    {
        synchronized (_idLock)
        {
            _id = value;
        }
    }

    public OperationState getState()
    {
        synchronized (_stateLock)
        {
            return _state;
        }
    }

    /**
     * Sets the state under the state lock and returns the previous state. If
     * the state changed, the state change signal is dispatched on the executor.
     * 
     * @param newState
     */
    protected OperationState setState(OperationState newState)
    {
        synchronized (_stateLock)
        {
            OperationState oldState = _state;
            if (!_state.equals(newState))
            {
                _state = newState;
                // Handlers read the state when they run, not when it was set, so quick successive
                // changes may be observed only as the latest state.
                _executor.execute(new Runnable() {
                    @Override
                    public void run()
                    {
                        if(_stateChangeSignal != null) {
                            _stateChangeSignal.dispatch(Operation.this);
                        }
                    }
                });
            }

            return oldState;
        }
    }

    /**
     * The throwable is stored before the state changes, so a handler reacting to FAILED finds it
     * through getThrowable.
     */
    protected OperationState setState(OperationState newState, Throwable throwable)
    {
        synchronized (_throwableLock)
        {
            _throwable = throwable;
        }
        return setState(newState);
    }

    public boolean isActive()
    {
        return getState() == OperationState.ACTIVE;
    }

    public boolean isCancelled()
    {
        return getState() == OperationState.CANCELLED;
    }

    public boolean isPaused()
    {
        return getState() == OperationState.PAUSED;
    }

    /**
     * Relies on the declaration order of OperationState: COMPLETED and every constant declared
     * after it count as done.
     */
    public boolean isDone()
    {
        return getState().compareTo(OperationState.COMPLETED) >= 0;
    }

    public T getProgress()
    {
        synchronized (_progressLock)
        {
            return _progress;
        }
    }

    public Throwable getThrowable()
    {
        synchronized (_throwableLock)
        {
            return _throwable;
        }
    }

    public boolean isStateChanging()
    {
        return _isStateChanging;
    }

    /**
     * Blocks the current thread until the operation completes or is canceled.
     * @throws OperationException 
     * @throws InterruptedException 
     */
    public void waitForCompletion() throws OperationException, InterruptedException
    {
        _operationLatch.await();
    }

    public Signal<Operation<T>> getWorkDoneSignal()
    {
        return _workDoneSignal;
    }

    public Signal<Operation<T>> getStateChangeSignal()
    {
        return _stateChangeSignal;
    }

    public Signal<Operation<T>> getRemovedSignal()
    {
        return _removedSignal;
    }

    public Signal<Operation<T>> getProgressSignal()
    {
        return _progressSignal;
    }

    public void provideKey(ModificationKey key)
    {
        _key = key;
    }
}
