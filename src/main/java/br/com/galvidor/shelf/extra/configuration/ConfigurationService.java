package br.com.galvidor.shelf.extra.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.utils.HttpUtils;
import br.com.galvidor.shelf.extra.utils.NameValuePair;
import br.com.galvidor.shelf.extra.utils.PerformanceLogger;
import br.com.galvidor.shelf.extra.utils.SharedPreferencesFactory;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helper class to abstract the operations for the Configuration service.
 */
@Singleton
class ConfigurationService
{
    @Inject
    ConfigurationParser _configParser;

    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject
    HttpUtils _httpUtils;

    /**
     * An empty map means "not loaded yet"; getEndpoints and getCachedEndpoints both rely on that.
     */
    private Map<String, String> _endpoints = new ConcurrentHashMap<String, String>();

    @Inject
    public ConfigurationService()
    {
    }

    /**
     * Returns the endpoints, requesting them from the service when none are loaded yet.
     * @param baseUrl Base service URL
     * @return Map of endpoints
     * @throws java.io.IOException
     */
    public synchronized Map<String, String> getEndpoints(String baseUrl) throws IOException
    {
        // The network is hit only while nothing is loaded; once filled, later calls return the
        // in-memory map without refreshing.
        if (_endpoints.isEmpty())
        {
            try
            {
                refreshEndpoints(baseUrl);
            }
            catch (IOException e)
            {
                // On a failed request, this falls back to endpoints persisted in
                // SharedPreferences. The call also copies them into _endpoints, so the return
                // below sees them. The error is rethrown only when nothing was stored.
                if (getCachedEndpoints().isEmpty())
                {
                    // Endpoints are required, throw the exception forward.
                    throw e;
                }

                // Ignore because we may have endpoints available from earlier calls.
            }
        }

        // Returns the field itself, not a copy.
        return _endpoints;
    }

    /**
     * Tries to retrieve cached endpoints.
     * @return Map of cached endpoints (empty map if none found).
     */
    @SuppressWarnings("unchecked")
    public Map<String,String> getCachedEndpoints()
    {
        // Stored values are read only when memory is empty, so a fresh response is never
        // overwritten by older stored ones.
        if (_endpoints.isEmpty())
        {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("ConfigurationPrefs", Context.MODE_PRIVATE);
            // The cast relies on the file holding only strings, and setEndpoints writes only
            // putString values there.
            Map<String, String> endpoints = (Map<String, String>)prefs.getAll();
            if (endpoints != null && !endpoints.isEmpty())
            {
                _endpoints.putAll(endpoints);
            }
        }
        return _endpoints;
    }

    /**
     * Requests the endpoints from the service and updates the endpoints cache.
     *
     * @param baseUrl Base service URL
     * @throws java.io.IOException
     */
    public synchronized void refreshEndpoints(String baseUrl) throws IOException
    {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Config Service Request");
        if(MainApplication.isPerformance())
        {
            PerformanceLogger.startTimeStamp("CONFIG_REQUEST", "Configuration request" + PerformanceLogger.URL + baseUrl);
        }

        // Add query parameters
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        // The request path is baseUrl + "/1?" followed by the encoded role=viewer query.
        queryParams.add(new NameValuePair("role", "viewer"));

        Request request = _httpUtils.createRequestBuilder()
                .url(baseUrl + "/1?" + _httpUtils.encodeUrlParameters(queryParams))
                .get()
                .build();

        // Synchronous call that blocks the caller. Because the method is synchronized, concurrent
        // getEndpoints calls wait as well.
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        ResponseBody body = response.body();

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Config Service Response");
        if(MainApplication.isPerformance())
        {
            PerformanceLogger.endTimeStamp("CONFIG_REQUEST", "Configuration request" + PerformanceLogger.URL + baseUrl);
        }

        try
        {
            // For a non-2xx status, the body text becomes the IOException message, which lets
            // getEndpoints fall back to stored endpoints.
            if (!response.isSuccessful())
            {
                throw new IOException(body.string());
            }
            setEndpoints(_configParser.parseViewerRoles(body.byteStream()));
        }
        finally
        {
            // The body is closed on success, on a failed status and on a parse error. A failure
            // while closing is ignored so it cannot replace the original exception.
            if (null != body)
            {
                try
                {
                    body.close();
                }
                catch (IOException e)
                {
                    // Ignore.
                }
            }
        }
    }

    /**
     * Replaces both the in-memory map and the stored copy. An equal map skips the write. A null or
     * empty map raises IllegalArgumentException, which the IOException handling in
     * refreshEndpoints and getEndpoints does not catch.
     */
    private synchronized void setEndpoints(Map<String, String> endpoints)
    {
        // Nothing to store when the endpoints haven't changed.
        if (endpoints == null || !endpoints.equals(_endpoints))
        {
            // Ensuring consistent state in the endpoints
            if (endpoints == null || endpoints.isEmpty())
            {
                throw new IllegalArgumentException("Endpoints shouldn't be null");
            }

            _endpoints = endpoints;
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("ConfigurationPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();

            // Clear existing endpoints
            prefsEditor.clear();

            // Because the editor was cleared first, keys missing from the new response are removed
            // from storage.
            for (Map.Entry<String,String> item : _endpoints.entrySet())
            {
                prefsEditor.putString(item.getKey(), item.getValue());
            }

            // apply writes to disk asynchronously, while the in-memory map is already updated
            // above.
            prefsEditor.apply();
        }
    }
}
