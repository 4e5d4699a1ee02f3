/*
 * Shows the progress of one Operation as an Android progress bar, kept in step with signals that
 * may fire on any thread. setOperation moves the two handlers from the old operation's progress
 * and state-change signals to the new one, then forces a refresh. Both handlers use
 * _needsProgressUpdate to keep at most one _updateProgressRunnable posted to the UI thread. The
 * runnable clears that flag and reads the current _operation, so a burst of signals collapses into
 * a single redraw.
 */
package br.com.galvidor.shelf.extra.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OperationProgressBar extends ProgressBar {
    // -----------------------------------------------------------------------------------------
    // Private attributes of OperationProgressBar
    // @{
    
    @Inject
    ThreadUtils _threadUtils;

    /** Container for the operation, when applicable */
    private Operation<OperationProgress> _operation;

    /**
     * True while an update is posted but has not yet run; the handlers set it and the runnable
     * clears it.
     */
    private AtomicBoolean _needsProgressUpdate = new AtomicBoolean(false);

    // @}

    // -----------------------------------------------------------------------------------------
    // Constructor of OperationProgressBar
    // @{

    public OperationProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection happens in the constructor because the handlers call _threadUtils as soon as
        // setOperation runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    // @}

    public synchronized void setOperation(Operation<OperationProgress> operation) {
        // Detach from the previous operation first so its signals no longer schedule updates for
        // this view.
        if (_operation != null) {
            _operation.getProgressSignal().remove(_progressChangeHandler);
            _operation.getStateChangeSignal().remove(_stateChangeHandler);
        }

        _operation = operation;

        if (_operation != null) {
            _operation.getProgressSignal().add(_progressChangeHandler);
            _operation.getStateChangeSignal().add(_stateChangeHandler);
        }

        // Update right now as well...
        _progressChangeHandler.onDispatch(_operation);
    }

    private final Runnable _updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before the operation is read, so a signal that arrives during
            // this run posts a new update instead of being lost.
            if (!_needsProgressUpdate.getAndSet(false)) {
                return;
            }

            Operation<OperationProgress> operation = _operation;
            // A missing or finished operation hides the bar.
            if (operation == null || operation.isDone()) {
                setVisibility(View.INVISIBLE);
                return;
            }

            OperationProgress downloadProgress = operation.getProgress();
            // getProgressPercent is treated as a fraction and scaled to 0–100, so 0.423 gives
            // round(42.3) = 42; missing progress counts as 0.
            int progress = (downloadProgress == null) ? 0 : (int) Math
                    .round(downloadProgress.getProgressPercent() * 100.0);

            // Zero progress shows the indeterminate animation, and 100 or more hides the bar even
            // before the operation reports done.
            setIndeterminate(progress == 0);
            setVisibility((progress >= 100) ? View.INVISIBLE : View.VISIBLE);
            setProgress(progress);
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
            // Only a change to done matters here; progress changes arrive through the other
            // handler.
            if (operation.isDone()) {
                // Only update if we don't have an update scheduled yet
                if (!_needsProgressUpdate.getAndSet(true)) {
                    _threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
                }
            }
        }
    };
}
