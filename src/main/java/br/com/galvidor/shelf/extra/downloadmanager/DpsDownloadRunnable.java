package br.com.galvidor.shelf.extra.downloadmanager;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.utils.HttpUtils;
import br.com.galvidor.shelf.extra.utils.NameValuePair;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Downloads one URL to one file for every task attached to it. The body is written to the temp
 * file, checked against the md5 when one is given, and then moved to the destination. A stop
 * (pause) keeps the temp file, and the next start asks the server for the remaining bytes only.
 */
public class DpsDownloadRunnable implements Runnable
{
	@Inject HttpUtils _httpUtils;

	/**
	 * A 16 KiB buffer, used both for writing the download and for hashing the file.
	 */
	private static final int BUFFER_SIZE = 16 * 1024;

	private final DpsDownloadManager _downloadManager;
	private final URL _from;
	private final File _temp;
	private final File _to;
	private final String _md5;
	private final List<NameValuePair> _headers;

	/**
	 * Held for a whole run and kept apart from this object's lock. Start, pause and cancel
	 * therefore never wait on network or disk work.
	 */
	private final Object _downloadLock = new Object();

	// Guarded by this.
	private final List<DpsDownloadTask> _tasks = new ArrayList<DpsDownloadTask>();
	private boolean _isRunning = false;
	private DpsDownloadTaskStatus _doneStatus = null;

	public DpsDownloadRunnable(DpsDownloadManager downloadManager, URL from, File temp, File to, String md5, List<NameValuePair> headers)
	{
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_downloadManager = downloadManager;
		_from = from;
		_temp = temp;
		_to = to;
		_md5 = md5;
		_headers = headers;
	}

	public File getDownloadToFile()
	{
		return _to;
	}

	synchronized void attachTask(DpsDownloadTask task)
	{
		// Adding the same task twice lists it twice, and one detach removes only one entry.
		_tasks.add(task);
	}

	/**
	 * Once no task is attached, the runnable is stopped and dropped from the manager.
	 */
	void detachTask(DpsDownloadTask task)
	{
		boolean isUnused;
		synchronized (this)
		{
			_tasks.remove(task);
			isUnused = _tasks.isEmpty();
		}
		if (isUnused)
			halt(true);
	}

	/**
	 * Submits the download unless it is queued or running. A runnable that already succeeded
	 * reports that to the task at once.
	 */
	void start(DpsDownloadTask task)
	{
		boolean isSucceeded;
		synchronized (this)
		{
			isSucceeded = (_doneStatus == DpsDownloadTaskStatus.SUCCEEDED);
			// _isRunning is set before submitting, so a second start while queued or running does
			// not submit again. Clearing the done status lets a failed download be started over.
			if (!isSucceeded && !_isRunning)
			{
				_isRunning = true;
				_doneStatus = null;
				_downloadManager.resumeTaskRunnable(this);
			}
		}
		if (isSucceeded)
			task.onTaskRunnableDone(DpsDownloadTaskStatus.SUCCEEDED, null);
	}

	void resume(DpsDownloadTask task)
	{
		start(task);
	}

	/**
	 * The download stops only when no attached task still wants it; the temp file is kept.
	 */
	void pause(DpsDownloadTask task)
	{
		if (!isWanted())
			halt(false);
	}

	/**
	 * When no attached task still wants the download, it is dropped together with its temp file.
	 * The cancelled task is told either way.
	 */
	void cancel(DpsDownloadTask task)
	{
		if (!isWanted())
		{
			halt(true);
			synchronized (this)
			{
				// After a success the temp file has already been renamed to the destination, so
				// there is nothing left to delete.
				if (_doneStatus != DpsDownloadTaskStatus.SUCCEEDED)
					_temp.delete();
			}
		}
		task.onTaskRunnableDone(DpsDownloadTaskStatus.CANCELLED, null);
	}

	/**
	 * Runs one download at a time: a run submitted after a stop waits for the stopped one to leave.
	 */
	@Override
	public void run()
	{
		synchronized (_downloadLock)
		{
			synchronized (this)
			{
				// A run queued before an earlier run succeeded does nothing.
				if (_doneStatus == DpsDownloadTaskStatus.SUCCEEDED)
					return;
			}

			for (DpsDownloadTask task : getTasks())
				task.onTaskRunnableStarted();

			try
			{
				download();
				finish(DpsDownloadTaskStatus.SUCCEEDED, null);
			}
			catch (InterruptedException e)
			{
				DpsLog.v(DpsLogCategory.DOWNLOAD, "Download stopped: %s", _from);
			}
			catch (InterruptedIOException e)
			{
				DpsLog.v(DpsLogCategory.DOWNLOAD, "Download stopped: %s", _from);
			}
			catch (Exception e)
			{
				// Thread.interrupted also clears the flag. Any other exception thrown while
				// stopping counts as a stop, not a failure.
				if (Thread.interrupted())
				{
					DpsLog.v(DpsLogCategory.DOWNLOAD, "Download stopped: %s", _from);
				}
				else
				{
					DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Download failed: %s", _from);
					// The partial file is deleted on failure, so the next start requests the whole
					// file again.
					_temp.delete();
					finish(DpsDownloadTaskStatus.FAILED, e);
				}
			}
		}
	}

	private void download() throws IOException, InterruptedException
	{
		// The resume point is whatever the temp file already holds, or 0 when there is none.
		long offset = _temp.exists() ? _temp.length() : 0;

		Request.Builder builder = _httpUtils.createRequestBuilder().url(_from);
		if (_headers != null)
			for (NameValuePair header : _headers)
				builder.addHeader(header.getName(), header.getValue());
		if (offset > 0)
			builder.header("Range", "bytes=" + offset + "-");

		Response response = _httpUtils.getHttpClient().newCall(builder.build()).execute();
		ResponseBody body = response.body();
		try
		{
			if (!response.isSuccessful())
				throw new IOException("HTTP " + response.code() + " for " + _from);

			// Anything but a partial answer is the whole file again.
			boolean append = (offset > 0 && response.code() == HttpURLConnection.HTTP_PARTIAL);
			if (!append)
				offset = 0;

			long length = body.contentLength();
			// With offset 1000 and a body of 500 bytes, total is 1500. When the length is unknown,
			// -1 is reported as the total.
			long total = (length < 0) ? -1 : offset + length;

			_temp.getParentFile().mkdirs();
			InputStream in = body.byteStream();
			OutputStream out = new FileOutputStream(_temp, append);
			try
			{
				byte[] buffer = new byte[BUFFER_SIZE];
				long downloaded = offset;
				int read;
				while ((read = in.read(buffer)) != -1)
				{
					// The stop request is checked once per chunk, before that chunk is written.
					if (Thread.interrupted())
						throw new InterruptedException();

					out.write(buffer, 0, read);
					downloaded += read;

					for (DpsDownloadTask task : getTasks())
						task.onTaskRunnableProgress(downloaded, total);
				}
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			body.close();
		}

		// Checked again after the loop, because a stop can arrive after the last chunk.
		if (Thread.interrupted())
			throw new InterruptedException();

		// md5Of returns lowercase hex, so the expected value may be in either case.
		if (_md5 != null && !_md5.equalsIgnoreCase(md5Of(_temp)))
			throw new IOException("md5 mismatch for " + _from);

		_to.getParentFile().mkdirs();
		// Any existing destination is deleted first, because File.renameTo onto an existing file
		// behaves differently across platforms.
		_to.delete();
		if (!_temp.renameTo(_to))
			throw new IOException("Could not move " + _temp + " to " + _to);
	}

	private void finish(DpsDownloadTaskStatus status, Throwable error)
	{
		synchronized (this)
		{
			_isRunning = false;
			_doneStatus = status;
		}
		for (DpsDownloadTask task : getTasks())
			task.onTaskRunnableDone(status, error);
	}

	/**
	 * Stops the submitted run (and with drop, removes this runnable from the manager). Both happen
	 * under this lock, so a start cannot slip in between.
	 */
	private synchronized void halt(boolean drop)
	{
		// Held under this lock so no start can submit between the stop and the cleared flag. With
		// _isRunning false, the next start submits a fresh run.
		if (drop)
			_downloadManager.cancelTaskRunnable(this);
		else
			_downloadManager.stopTaskRunnable(this);
		_isRunning = false;
	}

	/**
	 * True while an attached task is still downloading or waiting to start.
	 */
	private synchronized boolean isWanted()
	{
		for (DpsDownloadTask task : _tasks)
		{
			DpsDownloadTaskStatus status = task.getStatus();
			// UNKNOWN counts as wanted, meaning the task is still waiting to start.
			if (status == DpsDownloadTaskStatus.DOWNLOADING || status == DpsDownloadTaskStatus.UNKNOWN)
				return true;
		}
		return false;
	}

	private synchronized List<DpsDownloadTask> getTasks()
	{
		return new ArrayList<DpsDownloadTask>(_tasks);
	}

	private static String md5Of(File file) throws IOException
	{
		MessageDigest digest;
		try
		{
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException(e);
		}

		InputStream in = new FileInputStream(file);
		try
		{
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = in.read(buffer)) != -1)
				digest.update(buffer, 0, read);
		}
		finally
		{
			in.close();
		}

		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest())
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
