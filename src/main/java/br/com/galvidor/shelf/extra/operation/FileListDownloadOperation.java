package br.com.galvidor.shelf.extra.operation;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadManager;
import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadTask;
import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadTaskStatus;
import br.com.galvidor.shelf.extra.downloadmanager.IDpsDownloadTaskResponse;
import br.com.galvidor.shelf.extra.model.Purgeable;
import br.com.galvidor.shelf.extra.operation.purge.PurgeManager;
import br.com.galvidor.shelf.extra.utils.NameValuePair;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * Base of the operations that download a list of files into a purgeable's root. Subclasses queue
 * their files in startDownloads through prepareAndStartDownload; doWork then waits until every
 * file is in place, one fails, or the operation is cancelled. Each file is downloaded into the
 * temp root and moved to the root once complete, so a file present in the root is never
 * downloaded again. The purgeable is blocked from purging while the files arrive.
 */
public abstract class FileListDownloadOperation extends Operation<OperationProgress>
{
    /**
     * Told about every progress step of the files of a download operation.
     */
    public interface DownloadTaskProgressListener
    {
        void onTaskProgressChanged(Operation<OperationProgress> task, File file, long downloaded);
    }

    @Inject PurgeManager _purgeManager;

    protected final SettingsService _settingsService;
    /**
     * The source (path relative to the root) each task of the current run downloads.
     */
    protected final Map<DpsDownloadTask, String> _taskToSourceMap = new ConcurrentHashMap<DpsDownloadTask, String>();

    private final File _tempRoot;
    private final File _root;
    private final DownloadTaskProgressListener _progressListener;
    private final DpsDownloadManager _downloadManager;

    // Guarded by this, the monitor doWork waits on.
    private final HashMap<File, DpsDownloadTask> _downloadTasks = new HashMap<File, DpsDownloadTask>();
    private final Set<DpsDownloadTask> _pendingDownloadTasks = new HashSet<DpsDownloadTask>();
    private final List<DpsDownloadTask> _deferredDownloadTasks = new ArrayList<DpsDownloadTask>();
    /**
     * Only the first failure is kept; later ones are dropped.
     */
    private Throwable _downloadError = null;

    private final IDpsDownloadTaskResponse _taskResponse = new IDpsDownloadTaskResponse()
    {
        @Override
        public void onTaskStarted(DpsDownloadTask task)
        {
            DpsLog.v(DpsLogCategory.DOWNLOAD, "Download started: %s", task.getDownloadToFile());
        }

        @Override
        public void onTaskProgress(DpsDownloadTask task, long bytesDownloaded, long bytesTotal)
        {
            reportFileProgress(task.getDownloadToFile(), bytesDownloaded);
        }

        @Override
        public void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus statusCode, Throwable error)
        {
            // The subclass hook runs before the task leaves the pending set, so work it starts is
            // in place before doWork can return.
            if (statusCode == DpsDownloadTaskStatus.SUCCEEDED)
            {
                reportFileProgress(task.getDownloadToFile(), task.getDownloadToFile().length());
                onDownloadTaskSuccess(task);
            }

            synchronized (FileListDownloadOperation.this)
            {
                // A task no longer pending was released or belongs to an earlier run; its result
                // is ignored.
                if (!_pendingDownloadTasks.remove(task))
                    return;

                // Failures while cancelled are not errors.
                if (statusCode != DpsDownloadTaskStatus.SUCCEEDED && !isCancelled() && _downloadError == null)
                    _downloadError = (error != null) ? error : new IOException("Download " + statusCode + ": " + task.getDownloadToFile());

                // Wakes waitForDownloads to re-check its condition.
                FileListDownloadOperation.this.notifyAll();
            }
        }
    };

    protected FileListDownloadOperation(boolean isStateChanging, File tempRoot, File root, DownloadTaskProgressListener progressListener,
                                        DpsDownloadManager downloadManager, ThreadUtils threadUtils, BackgroundExecutor executor, SettingsService settingsService)
    {
        super(isStateChanging);
        // Both flags are on, so cancel and pause reach the running tasks through cleanUp, pause
        // and resume.
        _isCancelable = true;
        _isPausable = true;

        _tempRoot = tempRoot;
        _root = root;
        _progressListener = progressListener;
        _downloadManager = downloadManager;
        _settingsService = settingsService;

        // Injection fills these as well; a null executor keeps the injected one.
        _threadUtils = threadUtils;
        if (executor != null)
            _executor = executor;
    }

    /**
     * The item the files belong to; it is blocked from purging while the download runs.
     */
    protected abstract Purgeable getPurgeable();

    /**
     * Queues the files of this operation with prepareAndStartDownload.
     */
    protected abstract void startDownloads() throws Exception;

    /**
     * Whether the given source (path relative to the root) is downloaded at all.
     */
    protected abstract boolean shouldDownload(String source);

    /**
     * The progress to report for the queued tasks, keyed by destination file, or null for none.
     */
    protected abstract OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloadTasks);

    protected abstract void onOperationSuccess() throws Throwable;

    protected abstract void onOperationFailure();

    /**
     * Called on the download thread when one file has been downloaded.
     */
    protected void onDownloadTaskSuccess(DpsDownloadTask task)
    {
    }

    @Override
    public void doWork() throws Throwable
    {
        Purgeable purgeable = getPurgeable();
        // Registered before anything else; the finally block always unregisters it.
        _purgeManager.registerPurgeBlocker(purgeable, this, false);

        try
        {
            checkForInterruption();

            synchronized (this)
            {
                // Resets state so a repeated doWork starts from an empty run.
                _downloadTasks.clear();
                _pendingDownloadTasks.clear();
                _deferredDownloadTasks.clear();
                _downloadError = null;
            }
            _taskToSourceMap.clear();

            // Prioritized tasks may already be running, and even finishing, during this call.
            startDownloads();

            List<DpsDownloadTask> deferredTasks;
            HashMap<File, DpsDownloadTask> downloadTasks;
            synchronized (this)
            {
                // Copied under the monitor so the tasks can be started without holding it.
                deferredTasks = new ArrayList<DpsDownloadTask>(_deferredDownloadTasks);
                _deferredDownloadTasks.clear();
                downloadTasks = new HashMap<File, DpsDownloadTask>(_downloadTasks);
            }

            // Given a copy, so tasks queued later do not change what it sees.
            OperationProgress progress = getOperationProgress(downloadTasks);
            if (progress != null)
            {
                // Files that finished before the progress existed are counted now.
                if (progress instanceof FileListDownloadProgress)
                    for (DpsDownloadTask task : downloadTasks.values())
                        if (task.getStatus() == DpsDownloadTaskStatus.SUCCEEDED)
                            ((FileListDownloadProgress) progress).setFileProgress(task.getDownloadToFile(), task.getDownloadToFile().length());
                updateProgress(progress);
            }

            // Deferred tasks start only after the progress is set, so their reports land in it.
            for (DpsDownloadTask task : deferredTasks)
                task.start();

            waitForDownloads();

            // The size is updated only when every file arrived.
            _purgeManager.updatePurgeableSize(purgeable);
        }
        catch (CancellationException e)
        {
            // Cancellation skips onOperationFailure.
            throw e;
        }
        catch (Throwable throwable)
        {
            // Nothing after the try statement runs on this path, so onOperationFailure is called
            // only once.
            onOperationFailure();
            throw throwable;
        }
        finally
        {
            // Always runs, cancelling any task left after a failure or cancellation.
            releaseDownloads();
            _purgeManager.unregisterPurgeBlocker(purgeable, this, false, false);
        }

        // ACTIVE counts as success, since run() switches to COMPLETED only after doWork returns.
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
     * Resolves href against baseUrl (see SettingsService.createDeliveryUrl) and downloads it to the
     * same relative path under the root.
     */
    protected DpsDownloadTask prepareAndStartDownload(String baseUrl, String href, String md5, boolean prioritize) throws IOException
    {
        String url = _settingsService.createDeliveryUrl(baseUrl, href);
        return prepareAndStartDownload(url, _tempRoot, _root, href, md5, null, prioritize);
    }

    /**
     * Downloads url to root/source through tempRoot/source. Returns null when the source is not to
     * be downloaded or is already in place. Tasks not prioritized start only after startDownloads
     * has queued everything.
     */
    protected DpsDownloadTask prepareAndStartDownload(String url, File tempRoot, File root, String source, String md5,
                                                      List<NameValuePair> headers, boolean prioritize) throws IOException
    {
        // Callers get null for skipped sources and must handle it.
        if (!shouldDownload(source))
            return null;

        File to = new File(root, source);
        // Only the root is checked; a partial file in the temp root is downloaded again.
        if (to.exists())
        {
            DpsLog.v(DpsLogCategory.DOWNLOAD, "Already downloaded, skipping: %s", to);
            return null;
        }

        DpsDownloadTask task = _downloadManager.createDownload(new URL(url), new File(tempRoot, source), to, md5, headers, _taskResponse);
        if (task == null)
            throw new IOException("Could not create a download for " + url);

        // Put before the task starts, so callbacks can look up its source.
        _taskToSourceMap.put(task, source);
        synchronized (this)
        {
            // Keyed by destination: queuing the same file twice keeps only the later task here,
            // though both stay pending.
            _downloadTasks.put(to, task);
            _pendingDownloadTasks.add(task);
            // Returned unstarted; doWork starts it after startDownloads.
            if (!prioritize)
            {
                _deferredDownloadTasks.add(task);
                return task;
            }
        }

        // Started outside the monitor.
        task.start();
        return task;
    }

    @Override
    public boolean pause()
    {
        // Tasks are paused only if the operation itself paused.
        boolean paused = super.pause();
        if (paused)
            for (DpsDownloadTask task : getPendingTasks())
                task.pause();
        return paused;
    }

    @Override
    public boolean resume()
    {
        boolean resumed = super.resume();
        if (resumed)
            for (DpsDownloadTask task : getPendingTasks())
                task.resume();
        return resumed;
    }

    /**
     * Cancels the downloads still running.
     */
    @Override
    protected void cleanUp()
    {
        for (DpsDownloadTask task : getPendingTasks())
            task.cancel();
    }

    /**
     * A copy, so callers act on the tasks without holding the monitor.
     */
    private synchronized List<DpsDownloadTask> getPendingTasks()
    {
        return new ArrayList<DpsDownloadTask>(_pendingDownloadTasks);
    }

    /**
     * Blocks until no task is pending or one failed. Pausing waits inside checkForInterruption;
     * cancel and resume wake this thread through notifyAll.
     */
    private void waitForDownloads() throws Throwable
    {
        synchronized (this)
        {
            // A loop, so every wake-up re-checks the condition.
            while (!_pendingDownloadTasks.isEmpty() && _downloadError == null)
            {
                checkForInterruption();
                // Re-checked because checkForInterruption may block while paused, and tasks may
                // finish meanwhile.
                if (!_pendingDownloadTasks.isEmpty() && _downloadError == null && !wasInterrupted())
                    wait();
            }

            // Thrown even with tasks still pending; releaseDownloads cancels them.
            if (_downloadError != null)
                throw _downloadError;
        }
        // Raises a cancellation that arrived during the last wait.
        checkForInterruption();
    }

    /**
     * Cancels whatever is still pending and detaches every task of this run from its runnable.
     */
    private void releaseDownloads()
    {
        // Must come before the pending set is cleared, or running tasks would no longer be found
        // and cancelled.
        cleanUp();

        List<DpsDownloadTask> tasks;
        synchronized (this)
        {
            tasks = new ArrayList<DpsDownloadTask>(_downloadTasks.values());
            // Emptying the pending set makes late onTaskDone calls return early.
            _pendingDownloadTasks.clear();
            _deferredDownloadTasks.clear();
        }
        // Released outside the monitor.
        for (DpsDownloadTask task : tasks)
            task.release();
    }

    private void reportFileProgress(File file, long downloaded)
    {
        OperationProgress progress = getProgress();
        // Only a FileListDownloadProgress tracks files; the listener is told in any case.
        if (progress instanceof FileListDownloadProgress)
        {
            ((FileListDownloadProgress) progress).setFileProgress(file, downloaded);
            updateProgress(progress);
        }

        if (_progressListener != null)
            _progressListener.onTaskProgressChanged(this, file, downloaded);
    }
}
