/*
 * Receives a task's start, progress and final status with any error.
 */
package br.com.galvidor.shelf.extra.downloadmanager;

public interface IDpsDownloadTaskResponse
{
	void onTaskStarted(DpsDownloadTask task);
	void onTaskProgress(DpsDownloadTask task, long bytesDownloaded, long bytesTotal);
	void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus statusCode, Throwable error);
}
