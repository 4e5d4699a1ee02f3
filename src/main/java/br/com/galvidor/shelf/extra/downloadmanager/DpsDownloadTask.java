/*
 * Gives one caller a handle on a download worker that may be shared. start, pause, resume and
 * cancel set a status under a private lock and pass this task on to the worker. The worker reports
 * back through the package-private callbacks, which forward to the caller's response. Start and
 * progress reports are forwarded only while the status is DOWNLOADING, so a paused or cancelled
 * task hears only the final report.
 */
package br.com.galvidor.shelf.extra.downloadmanager;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

import java.io.File;

public class DpsDownloadTask
{
	private DpsDownloadTaskStatus				_status;
	private final DpsDownloadRunnable			_taskRunnable;
	private final IDpsDownloadTaskResponse		_response;
	private final Object						_lock = new Object();
	
	public DpsDownloadTask(DpsDownloadRunnable taskRunnable, IDpsDownloadTaskResponse response)
	{
		// Stays UNKNOWN until start, pause, resume or cancel is called.
		_status = DpsDownloadTaskStatus.UNKNOWN;
		
		_taskRunnable = taskRunnable;
		_taskRunnable.attachTask(this);
		
		_response = response;
	}
	
	public File getDownloadToFile()
	{
		return _taskRunnable.getDownloadToFile();
	}
	
	public DpsDownloadTaskStatus getStatus()
	{
		return _status;
	}
	
	public void start()
	{
		// The lock is on a dedicated object that never changes, so all threads share one
		// monitor.
		synchronized(_lock)
		{
			_status = DpsDownloadTaskStatus.DOWNLOADING;
			_taskRunnable.start(this);
		}
	}
	
	public void pause()
	{
		synchronized(_lock)
		{
			// Once cancelled, pause and resume only log an error.
			if(DpsDownloadTaskStatus.CANCELLED == _status)
				DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.pause failed(_status=%s)", _status.toString());
			else
			{
				_status = DpsDownloadTaskStatus.PAUSED;
				_taskRunnable.pause(this);
			}
		}
	}
	
	public void resume()
	{
		synchronized(_lock)
		{
			if(DpsDownloadTaskStatus.CANCELLED == _status)
				DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.resume failed(_status=%s)", _status.toString());
			else
			{
				_status = DpsDownloadTaskStatus.DOWNLOADING;
				_taskRunnable.resume(this);
			}
		}
	}
	
	public void cancel()
	{
		synchronized(_lock)
		{
			// A repeated cancel is ignored, so the worker hears it once per task.
			if(_status != DpsDownloadTaskStatus.CANCELLED)
			{	
				_status = DpsDownloadTaskStatus.CANCELLED;
				_taskRunnable.cancel(this);
			}
		}
	}
	
	public void release()
	{
		_taskRunnable.detachTask(this);
	}
	
	void onTaskRunnableStarted()
	{
		if(_status == DpsDownloadTaskStatus.DOWNLOADING)
			_response.onTaskStarted(this);
	}
	
	void onTaskRunnableProgress(long bytesDownloaded, long bytesTotal)
	{
		if(_status == DpsDownloadTaskStatus.DOWNLOADING)
			_response.onTaskProgress(this, bytesDownloaded, bytesTotal);
	}
	
	void onTaskRunnableDone(DpsDownloadTaskStatus taskDoneStatus, Throwable error)
	{
		// The final status replaces any earlier one, including PAUSED or CANCELLED.
		_status = taskDoneStatus;
		_response.onTaskDone(this, taskDoneStatus, error);
	}
}
