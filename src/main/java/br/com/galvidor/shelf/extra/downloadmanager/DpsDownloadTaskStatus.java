/*
 * Download lifecycle states; toString returns a readable label, used in log messages.
 */
package br.com.galvidor.shelf.extra.downloadmanager;

public enum DpsDownloadTaskStatus
{
	UNKNOWN("Unknown"),
	DOWNLOADING("Downloading"),
	PAUSED("Paused"),
	SUCCEEDED("Succeeded"),
	FAILED("Failed"),
	CANCELLED("Cancelled");
	
	private final String _text;
	
	DpsDownloadTaskStatus(String text)
	{
		_text = text;
	}
	
	@Override
	public String toString()
	{
		return _text;
	}
}
