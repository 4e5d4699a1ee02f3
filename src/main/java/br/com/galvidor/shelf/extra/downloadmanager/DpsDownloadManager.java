/*
 * Runs file downloads on a fixed pool of 34 threads and lets several callers share one download
 * per destination file. createDownload checks its arguments, then looks up or creates a worker
 * keyed by the destination path and wraps it in a new DpsDownloadTask that carries the caller's
 * callback. The package-private resume, stop and cancel methods submit that worker to the pool,
 * track its Future so it can be interrupted, and drop the destination mapping on cancel. The
 * mutating methods synchronize on this manager, so lookups and the pool bookkeeping each change as
 * one step.
 */
package br.com.galvidor.shelf.extra.downloadmanager;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.logging.LoggingService;
import br.com.galvidor.shelf.extra.utils.NameValuePair;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsDownloadManager
{
	@Inject DpsDownloadRunnableFactory	_downloadRunnableFactory;
	@Inject	LoggingService				_loggingService;
	
	/**
	 * Unbounded, so when all 34 threads are busy further submissions wait here instead of being
	 * rejected.
	 */
	private final BlockingQueue<Runnable>				_downloadWorkQueue;
	private final ThreadPoolExecutor					_downloadThreadPool;
	/**
	 * One worker per destination path string, so a second request for the same file reuses the
	 * running download.
	 */
	private final Map<String, DpsDownloadRunnable>		_currentRunnableMap;
	/**
	 * Holds the Future of each submitted worker so stopTaskRunnable can cancel it with
	 * interruption.
	 */
	private final ConcurrentMap<DpsDownloadRunnable, Future<?>>	_submittedRunnableMap;
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.MILLISECONDS;
	
	@Inject
	public DpsDownloadManager()
	{
		// Injects the fields, including _loggingService
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_downloadWorkQueue = new LinkedBlockingDeque<Runnable>();
		// Core and maximum size are both 34, so the pool never grows or shrinks and the zero
		// keep-alive has no effect on core threads.
		_downloadThreadPool = new ThreadPoolExecutor(34, 34, 0, KEEP_ALIVE_TIME_UNIT, _downloadWorkQueue);
		_currentRunnableMap = new ConcurrentHashMap<String, DpsDownloadRunnable>();
		_submittedRunnableMap = new ConcurrentHashMap<DpsDownloadRunnable, Future<?>>();
	}
	
	public DpsDownloadTask createDownload(
		URL from, 
		File temp, 
		File to, 
		String md5,
		List<NameValuePair>headers,
		IDpsDownloadTaskResponse response)
	{
		DpsDownloadRunnable runnable;
		DpsDownloadTask task;
		String errorMessage = null;
		
		// Only the first null argument is reported; md5 and headers are not checked and reach the
		// factory as given.
		if(from == null)
			errorMessage = "url parameter passed to DpsDownloadManager.createDownload is null";
		else if(temp == null)
			errorMessage = "temp parameter passed to DpsDownloadManager.createDownload is null";
		else if(to == null)
			errorMessage = "destination parameter passed to DpsDownloadManager.createDownload is null";
		else if(response == null)
			errorMessage = "response parameter passed to DpsDownloadManager.createDownload is null";
		
		// Trap missing parameters
		if(errorMessage != null)
		{
			DpsLog.e(DpsLogCategory.DOWNLOAD, errorMessage);
			
			_loggingService.createLogBuilder()
				.setClientEvent(LoggingService.ClientEvent.DownloadError)
				.setClientEventErrorType(LoggingService.ClientEventErrorType.missingData)
				.setMessage(errorMessage)
				.send();
			
			// Bad arguments give null rather than an exception, so callers must check the result.
			return null;
		}
		
		// The lock makes get-then-put one step; without it two concurrent calls for the same file
		// could each create a worker.
		synchronized(this)
		{
			// Example: a second request to the same destination with a different URL or md5 gets
			// the existing worker, and its own from, temp, md5 and headers are ignored.
			String key = to.toString();
			
			runnable = _currentRunnableMap.get(key);
			if(runnable == null)
			{
				runnable = _downloadRunnableFactory.createRunnable(this, from, temp, to, md5, headers);
				DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.createRunnable(%d)", runnable.hashCode());
				_currentRunnableMap.put(key, runnable);
			}
		}
		
		// Every call gets its own task even when the worker is shared; the task constructor
		// attaches itself to the worker.
		task = new DpsDownloadTask(runnable, response);
		DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.createDownload(task=%d, runnable=%d)", task.hashCode(), runnable.hashCode());
		
		return task;
	}
	
	void resumeTaskRunnable(DpsDownloadRunnable taskRunnable)
	{
		synchronized(this)
		{
			Future<?> future = _downloadThreadPool.submit(taskRunnable);
			// A second submit of the same worker replaces the stored Future, so only the latest
			// one can be cancelled.
			_submittedRunnableMap.put(taskRunnable, future);
		}
	}
	
	void stopTaskRunnable(DpsDownloadRunnable taskRunnable)
	{
		synchronized(this)
		{
			// Nothing happens if the worker was never submitted or has already been stopped.
			Future<?> taskFuture = _submittedRunnableMap.get(taskRunnable);
			if(taskFuture != null)
			{
				// Removed first so that a repeated stop finds no Future and does nothing.
				_submittedRunnableMap.remove(taskRunnable);
				
				if(taskFuture.isDone() == false && taskFuture.isCancelled() == false)
				{
					DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.stopTaskRunnable(%d)", taskRunnable.hashCode());
					
					taskFuture.cancel(true);
					
					_downloadThreadPool.remove(taskRunnable);
				}
			}
		}
	}
	
	void cancelTaskRunnable(DpsDownloadRunnable taskRunnable)
	{
		synchronized(this)
		{
			// Dropping the key makes the next createDownload for this destination build a fresh
			// worker; the nested stop reenters the same lock.
			String key = taskRunnable.getDownloadToFile().toString();
			_currentRunnableMap.remove(key);
			
			this.stopTaskRunnable(taskRunnable);
		}
	}
}
