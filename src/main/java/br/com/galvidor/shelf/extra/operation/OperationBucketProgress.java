/*
 * Sums progress across several operations. It remembers the last current and maximum values
 * reported by each operation and keeps running totals, adjusting them by the difference whenever
 * an operation reports again. Every method synchronizes on the object.
 */
package br.com.galvidor.shelf.extra.operation;

import java.util.HashMap;
import java.util.Map;

public class OperationBucketProgress implements OperationProgress
{
    private final Map<Operation, Long> _currentProgressMap = new HashMap<>();
    private final Map<Operation, Long> _maxProgressMap = new HashMap<>();
    private int _currentProgress = 0;
    private int _maxProgress = 0;

    @Override
    public synchronized long getCurrentProgress()
    {
        return _currentProgress;
    }

    @Override
    public synchronized long getMaxProgress()
    {
        return _maxProgress;
    }

    /**
     * Applies differences rather than raw values. If child A reported 30 of 100 and now reports 50
     * of 100, the current total grows by 20 and the maximum is unchanged. A child with no progress
     * counts as 0 of 0.
     */
    public synchronized void updateOperationProgress(Operation<OperationProgress> operation)
    {
        Long nullableProgress = _currentProgressMap.get(operation);
        OperationProgress progress = operation.getProgress();
        long value = progress == null ? 0 : progress.getCurrentProgress();
        _currentProgressMap.put(operation, value);
        long difference = value - (nullableProgress == null ? 0 : nullableProgress);
        _currentProgress += difference;

        nullableProgress = _maxProgressMap.get(operation);
        value = progress == null ? 0 : progress.getMaxProgress();
        _maxProgressMap.put(operation, value);
        difference = value - (nullableProgress == null ? 0 : nullableProgress);
        _maxProgress += difference;
    }

    @Override
    public synchronized double getProgressPercent()
    {
        // Returns a fraction rather than a percentage: 50 of 200 gives 0.25.
        return _currentProgress == 0 ? 0 : (double) _currentProgress / (double) _maxProgress;
    }
}
