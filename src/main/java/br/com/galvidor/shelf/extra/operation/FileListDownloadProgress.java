package br.com.galvidor.shelf.extra.operation;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Progress of a file list download: the maximum is the expected total of bytes, the current value
 * the sum of the bytes each file has downloaded so far.
 */
public class FileListDownloadProgress implements OperationProgress
{
    private final long _maxProgress;
    private final Map<File, Long> _fileProgress = new HashMap<File, Long>();
    private long _currentProgress = 0;

    public FileListDownloadProgress(long maxProgress)
    {
        _maxProgress = maxProgress;
    }

    /**
     * Records the bytes downloaded so far for one file; only the change since its last value is
     * added to the total.
     */
    public synchronized void setFileProgress(File file, long downloaded)
    {
        Long previous = _fileProgress.put(file, downloaded);
        // Adding only the change keeps the total equal to the sum of the stored values. A file
        // reported at 100 and then at 250 adds 100 and then 150. A lower report, such as a
        // restarted file, subtracts.
        _currentProgress += downloaded - (previous == null ? 0 : previous);
    }

    @Override
    public synchronized long getCurrentProgress()
    {
        return _currentProgress;
    }

    /**
     * Not synchronized because the maximum is final and set once in the constructor.
     */
    @Override
    public long getMaxProgress()
    {
        return _maxProgress;
    }

    @Override
    public synchronized double getProgressPercent()
    {
        // A zero current count gives 0, so an empty list does not divide 0 by 0.
        return _currentProgress == 0 ? 0 : (double) _currentProgress / (double) _maxProgress;
    }
}
