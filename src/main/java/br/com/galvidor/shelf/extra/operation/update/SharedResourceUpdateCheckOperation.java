/*
 * Decides whether a shared resource needs an automatic update by asking the delivery server
 * whether its latest version has changed since the stored last-modified date. The outcome is
 * written to the reference's try-auto-update flag and persisted. The check is a conditional GET
 * built through the injected HTTP helper from the latest-version link, the resource's MIME type
 * and an If-Modified-Since header.
 */
package br.com.galvidor.shelf.extra.operation.update;

import br.com.galvidor.shelf.extra.ViewerExceptionCode;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.VersionedEntityMimeTypes;
import br.com.galvidor.shelf.extra.operation.exceptions.DistributionException;
import br.com.galvidor.shelf.extra.utils.HttpUtils;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;

import javax.inject.Inject;

public class SharedResourceUpdateCheckOperation extends Operation
{
	@Inject HttpUtils _httpUtils;
	@Inject SettingsService _settingsService;
	@Inject VersionedEntityMimeTypes _versionedMimeTypes;
	
	private final UnversionedReference<SharedResource> _reference;

	public SharedResourceUpdateCheckOperation(UnversionedReference<SharedResource> reference)
	{
		super(true);
		_reference = reference;
	}

	@Override
	public void doWork() throws IOException, DistributionException, SQLException
	{
		// A reference already flagged for update needs no second check, so the method returns
		// without contacting the server.
		if (_reference.shouldTryAutoUpdate())
		{
			// Nothing to do
			return;
		}
		
		SharedResource latest = _reference.getLatest();
		String lastModified = latest.getLastModified();
		
		// Without a stored date no conditional request can be made, so the resource is flagged for
		// update outright.
		if (lastModified == null)
		{
			DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Shared resource is missing a last modified date. Needs update. %s", _reference.getEntityId());
			_reference.setTryAutoUpdate(true);
			_reference.persist();
		}
		else
		{
			String mimeType = _versionedMimeTypes.getMimeType(latest);

			String latestVersionHref = latest.getLatestVersionHref();
			if (latestVersionHref == null)
			{
				DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource is a legacy type that is missing a latest link. No update necessary. %s", _reference.getEntityId());
			}
			else
			{
				Request checkRequest = _httpUtils.createRequestBuilder().url(_settingsService.createDeliveryUrl(latestVersionHref)).build();
				checkRequest = _httpUtils.addMimeType(checkRequest, mimeType);
				checkRequest = _httpUtils.addIfModifiedSince(checkRequest, lastModified);

				Call call = _httpUtils.getHttpClient().newCall(checkRequest);
				// execute() blocks the calling thread, and network failures surface as IOException
				// from doWork.
				Response resp = call.execute();
				ResponseBody body = resp.body();
				try
				{
					int statusCode = resp.code();
					// 200 means the server has a version newer than lastModified and 304 means the
					// stored copy is current; for example, a stored date equal to the server's
					// yields 304 and clears the flag.
					if (statusCode == HttpURLConnection.HTTP_OK)
					{
						DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Old version's modified date is %s. Update is available for %s", lastModified, latest.getSelfHref());
						_reference.setTryAutoUpdate(true);
					}
					else if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED)
					{
						DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Most recent version's modified date is %s. Update is not available for %s", lastModified, latest.getSelfHref());
						_reference.setTryAutoUpdate(false);
					}
					else
					{
						// Any other status throws before persist, so the stored flag is left
						// unchanged; the finally block still closes the body.
						throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid response", null, checkRequest.url(), statusCode);
					}
					_reference.persist();
				}
				finally
				{
					// The body is closed on every path, and a failure while closing is ignored so
					// it cannot replace the result or the exception already in flight.
					if (body != null)
					{
						try { body.close(); } catch (IOException e) {}
					}
				}
			}
		}
	}	
}
