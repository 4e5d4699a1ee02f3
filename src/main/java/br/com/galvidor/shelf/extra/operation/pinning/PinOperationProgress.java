/*
 * Holds a fixed maximum and a current value that one thread can update while other threads read it
 * through the volatile field.
 */
package br.com.galvidor.shelf.extra.operation.pinning;

import br.com.galvidor.shelf.extra.operation.OperationProgress;

// Progress of a pin operation.
public class PinOperationProgress implements OperationProgress {

    private final long _maxProgress;
    private volatile long _currentProgress;

    public PinOperationProgress( long maxProgress ) {
        _maxProgress = maxProgress;
    }

    @Override public long getMaxProgress() {
        return _maxProgress;
    }

    @Override public long getCurrentProgress() {
        return _currentProgress;
    }

    @Override public double getProgressPercent() {
        // Returns a fraction, not a percent: 25 of 100 gives 0.25, and a maximum of 0 gives NaN or
        // infinity.
        return _currentProgress / (double)_maxProgress;
    }

    public void setCurrentProgress( long currentProgress ) {
        _currentProgress = currentProgress;
    }
}
