/*
 * Builds a new download worker for each call from the manager and the download parameters; the
 * manager calls it only when no worker exists for the destination.
 */
package br.com.galvidor.shelf.extra.downloadmanager;

import br.com.galvidor.shelf.extra.utils.NameValuePair;

import java.io.File;
import java.net.URL;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsDownloadRunnableFactory
{
	@Inject
	public DpsDownloadRunnableFactory()
	{
	}
	
	public DpsDownloadRunnable createRunnable(
		DpsDownloadManager downloadManager,
		URL from,
		File temp,
		File to,
		String md5,
		List<NameValuePair> headers)
	{
		return new DpsDownloadRunnable(downloadManager, from, temp, to, md5, headers);
	}
}
