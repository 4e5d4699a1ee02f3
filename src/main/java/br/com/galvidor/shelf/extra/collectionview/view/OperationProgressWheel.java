/*
 * Drives a ProgressWheel from one Operation's progress, with updates arriving from signals on any
 * thread. setOperation moves the progress and state-change handlers to the new operation. For a
 * non-null operation it also sets both flags and runs the update on the UI thread, so the wheel
 * starts from the current value. Later signals keep at most one update pending through
 * _needsProgressUpdate, and the runnable reads the current _operation when it runs. A null
 * operation only detaches the handlers and leaves the wheel showing its last value.
 */
package br.com.galvidor.shelf.extra.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.operation.OperationState;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OperationProgressWheel extends ProgressWheel {
    // -----------------------------------------------------------------------------------------
    // Private attributes of OperationProgressWheel
    // @{

    @Inject
    ThreadUtils _threadUtils;

    /** Container for the operation, when applicable */
    private Operation<OperationProgress> _operation;

    /**
     * Set while an update is pending; a handler posts only when it flips this from false to true.
     */
    private AtomicBoolean _needsProgressUpdate = new AtomicBoolean(false);
    /**
     * Set only by setOperation, so the first value drawn for a new operation goes through
     * setImmediateProgress instead of setProgress.
     */
    private AtomicBoolean _needsImmediateProgressUpdate = new AtomicBoolean(false);

    // @}

    // -----------------------------------------------------------------------------------------
    // Constructor of OperationProgressWheel
    // @{

    public OperationProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection happens in the constructor because setOperation and the handlers need
        // _threadUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    // @}

    public synchronized void setOperation(Operation<OperationProgress> operation) {
        if (_operation != null) {
            _operation.getProgressSignal().remove(_progressChangeHandler);
            _operation.getStateChangeSignal().remove(_stateChangeHandler);
        }

        _operation = operation;

        if (_operation != null) {
            _operation.getProgressSignal().add(_progressChangeHandler);
            _operation.getStateChangeSignal().add(_stateChangeHandler);

            _needsProgressUpdate.set(true);
            _needsImmediateProgressUpdate.set(true);
            // Both flags are set before the runnable is scheduled, because it returns at once when
            // _needsProgressUpdate is false.
            _threadUtils.runOnUiThread(_updateProgressRunnable);
        }
    }

    private final Runnable _updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before the operation is read, so a signal arriving during this
            // run schedules a new update instead of being dropped.
            if (!_needsProgressUpdate.getAndSet(false)) {
                return;
            }

            final Operation<OperationProgress> operation = _operation;
            // With no operation the wheel is left as it is.
            if (operation == null) {
                return;
            }

            final float progress;
            // A completed operation on a determinate wheel shows 1.0. An active one shows its
            // fraction, or -1 if it has no progress yet, and any other case gives -1. For example,
            // active at 0.3 sets 0.3, while completed on an indeterminate wheel gives -1 and
            // leaves the wheel unchanged.
            if (operation.getState() == OperationState.COMPLETED && isDeterminate()) {
                // A completed operation shows a full determinate wheel
                progress = 1.0f;
            } else if (operation.isActive()) {
                final OperationProgress operationProgress = operation.getProgress();
                progress = (operationProgress == null) ? -1 : (float) operationProgress.getProgressPercent();
            } else {
                progress = -1.0f;
            }

            // Only updates when the value is greater than or equal to zero.
            if (progress >= 0.0f) {
                // A negative value skips drawing entirely, so the immediate flag stays set until a
                // real value arrives for the new operation.
                if (_needsImmediateProgressUpdate.getAndSet(false)) {
                    setImmediateProgress(progress);
                } else {
                    setProgress(progress);
                }
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            // Only update if we don't have an update scheduled yet
            if (!_needsProgressUpdate.getAndSet(true)) {
                _threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
            }
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            // Only completion schedules an update here; other state changes are left to the
            // progress signal.
            if (operation.isDone()) {
                // Only update if we don't have an update scheduled yet
                if (!_needsProgressUpdate.getAndSet(true)) {
                    _threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
                }
            }
        }
    };
}
