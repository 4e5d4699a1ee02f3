package br.com.galvidor.shelf.extra.logging;

import android.os.Build;

import br.com.galvidor.shelf.extra.analytics.AnalyticsTracker;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.HttpUtils;
import br.com.galvidor.shelf.extra.utils.NameValuePair;
import br.com.galvidor.shelf.extra.utils.UriUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import com.google.common.base.Strings;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Application-wide logger that turns client error events into a GET request against the configured
 * logging endpoint. Requests always run on the background executor, so callers never block on the
 * network.
 */
@Singleton
public class LoggingService {

    public static class ClientEventPayload {

        public String httpStatusCode;

        public String httpStatusString;

        public String message;

        public String requestUrl;

        public String entitlementTicket;

        /**
         * Keys match the field names; null fields are still put here and are dropped later by
         * getKeyValuePairsString.
         */
        public Map<String, String> getPropertiesMap() {

            Map<String, String> prop = new HashMap<String, String>();
            prop.put("httpStatusCode", this.httpStatusCode);
            prop.put("httpStatusString", this.httpStatusString);
            prop.put("message", this.message);
            prop.put("requestUrl", this.requestUrl);
            prop.put("entitlementTicket", this.entitlementTicket);

            return prop;
        }
    }

    /**
     * The string each constant returns from toString is what gets sent as the "code" query
     * parameter, so renaming a constant alone does not change the wire value.
     */
    public enum ClientEvent {
        ArticleManifestError("ArticleManifestError"),
        ArticleParseError("ArticleParseError"),
        CollectionManifestError("CollectionManifestError"),
        DownloadError("DownloadError"),
        UpdateError("UpdateError"),
        ArticleDownloadError("ArticleDownloadError"),
        CollectionDownloadError("CollectionDownloadError"),
        CollectionPurchaseError("CollectionPurchaseError"),
        ArticlePurchaseError("ArticlePurchaseError"),
        PublicationViewUpdateError("PublicationViewUpdateError"),
        ArticleUpdateError("ArticleUpdateError"),
        CollectionUpdateError("CollectionUpdateError"),
        EntitlementUpdateError("EntitlementUpdateError"),
        EntitlementRejection("EntitlementRejection"),
        EntitlementError("EntitlementError");
        
        private String _event;
        
        private ClientEvent(String event) {
            _event = event;
        }
        
        @Override
        public String toString() {
            return _event;
        }
    }
    
    /**
     * toString supplies the value written as errorType=... in the description parameter.
     */
    public enum ClientEventErrorType {
        xmlParse("xmlParse"),
        jsonParse("jsonParse"),
        entitlement("entitlement"),
        unexpectedResponse("unexpectedResponse"),
        failureResponse("failureResponse"),
        missingData("missingData"),
        extraction("extraction");
        
        private String _type;
        
        ClientEventErrorType(String type) {
            _type = type;
        }
        
        @Override
        public String toString() {
            return _type;
        }
    }
    
    /**
     * toString supplies the value written as underlayingReason=... in the data string.
     */
    public enum ClientEventUnderlyingReason {
        
        CannotParseResponse("CannotParseResponse"),
        RequestFailed("RequestFailed"),
        MD5Mismatch("MD5Mismatch"),
        ArticleSizeMismatch("ArticleSizeMismatch"),
        ArticleDownloadFailed("ArticleDownloadFailed"),
        CannotAddReceipt("CannotAddReceipt"),
        PurchaseFailed("PurchaseFailed"),
        CannotOpenPurchaseDialog("CannotOpenPurchaseDialog"),
        MissingPurchaseInfo("MissingPurchaseInfo"),
        WrongUserSignedIn("WrongUserSignedIn"),
        UserNotSignedIn("UserNotSignedIn"),
        PublisherQuotaExceeded("PublisherQuotaExceeded"),
        CannotContactStore("CannotContactStore"),
        CannotLoadArticle("CannotLoadArticle");
        
        private String _reason;
        
        ClientEventUnderlyingReason(String reason) {
            _reason = reason;
        }
        
        @Override
        public String toString() {
            return _reason;
        }
    }
    
    @Inject
    SettingsService _settingsService;
    
    @Inject
    DeviceUtils _deviceUtils;
    
    @Inject
    HttpUtils _httpUtils;
    
    @Inject
    AnalyticsTracker _analyticsTracker;
    
    @Inject
    BackgroundExecutor _backgroundExecutor;

    @Inject
    public LoggingService(){
    }
    
    /**
     * This method is a simplified version of the method that logs client events analytics.
     *
     * @param entityId The value to be used for the entityId argument in the logClientEvent REST call.
     * @param event The client event.
     * @param errorType The error type that occurred.
     * @param data A human-readable description of the event.
     */
    public void logClientEvent(String entityId, ClientEvent event, ClientEventErrorType errorType, String data) {
        // A null event leaves code null, and sendClientEvent then omits the code parameter
        // entirely.
        String code = event == null ? null : event.toString();

        // Build the description string.
        Map<String, String> desc = new HashMap<String, String>();
        // With a null errorType the map's only value is null, so the description comes out empty
        // and is not sent.
        desc.put("errorType", errorType != null ? errorType.toString() : null);
        String description = getKeyValuePairsString(desc);

        // Now send the client event in the background.
        sendClientEventInBackground(entityId, code, description, data);
    }
    
    /**
     * This method builds the data string from the given values and logs the event asynchronously.
     * 
     * @param entityId The entity ID to pass along in the request.
     * @param event The client event.
     * @param errorType The error type that occurred.
     * @param integratorId The integrator ID to include in the data.
     * @param articleId The article ID to include in the data.
     * @param responseSizeExpected The expected response size to include in the data.
     * @param responseSizeActual The actual response size to include in the data.
     * @param message The message to include in the data.
     * @param reason The underlying reason to include in the data.
     * @param payload Optional payload whose properties are appended to the data.
     */
    public void logClientEvent(String entityId, ClientEvent event, ClientEventErrorType errorType, String integratorId, String articleId, String responseSizeExpected, String responseSizeActual, String message, ClientEventUnderlyingReason reason, ClientEventPayload payload) {

        String data; 
        
        // Build a key-value pair for all strings passed in:
        Map<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("articleId", articleId);
        dataMap.put("integratorId", integratorId);
        dataMap.put("responseSizeActual", responseSizeActual);
        dataMap.put("responseSizeExpected", responseSizeExpected);
        dataMap.put("message", message);
        // The key is spelled "underlayingReason"; the receiving side sees exactly this spelling.
        dataMap.put("underlayingReason", reason == null ? null : reason.toString());
        data = getKeyValuePairsString(dataMap);

        // Check for payload and amend data to include values from it:
        if (payload != null) {

            // Amend the data string to include information from the payload:
            Map<String, String> payloadMap = payload.getPropertiesMap();
            String payloadString = getKeyValuePairsString(payloadMap);
            // The payload pairs follow the base pairs after one space. If the base string is empty
            // the result starts with a space, which still counts as non-empty data.
            data = data + " " + payloadString;
        }

        // Call into the logClientEvent method (variant 1).
        logClientEvent(entityId, event, errorType, data);
    }

    /**
     * Creates a new logging service parameter builder.
     */
    public LoggingServiceParameterBuilder createLogBuilder(){
        return new LoggingServiceParameterBuilder(this);
    }
    
    /**
     * Captures the arguments as finals and hands the work to the executor; any failure inside is
     * logged there and never reaches the caller.
     */
    protected void sendClientEventInBackground(final String entityId, final String code, final String description, final String data) {

        Runnable runner = new Runnable() {

            @Override
            public void run() {

                sendClientEvent(entityId, code, description, data);
            }
        };

        _backgroundExecutor.execute(runner);
    }
    
    protected void sendClientEvent(String entityId, String code, String description, String data) {
        
        try {
            // Check for the presence of a logging service endpoint:
            String url = _settingsService.getLoggingEndpoint();
            // A missing or empty endpoint disables client-event logging silently, with no warning.
            if (Strings.isNullOrEmpty(url)) {
                return;
            }

            // Initialize the supporting query data:
            List<NameValuePair> loggingParameters = getDefaultQueryParams();

            // Assemble URL query parameters:
            if (!Strings.isNullOrEmpty(entityId)) {
                loggingParameters.add(new NameValuePair("entityId", entityId));
            }
            if (!Strings.isNullOrEmpty(code)) {
                loggingParameters.add(new NameValuePair("code", code));
            }
            if (!Strings.isNullOrEmpty(description)) {
                loggingParameters.add(new NameValuePair("description", description));
            }
            if (!Strings.isNullOrEmpty(data)) {
                loggingParameters.add(new NameValuePair("data", data));
            }

            // Create final URL.
            url = UriUtils.combinePathParts(url, "/logClientEvent?");
            url += _httpUtils.encodeUrlParameters(loggingParameters);

            // Initialize the GET request:
            Request.Builder requestBuilder = _httpUtils.createRequestBuilder().url(url);

            // Execute the request:
            Request request = requestBuilder.build();
            OkHttpClient httpClient = _httpUtils.getHttpClient();
            Call call = httpClient.newCall(request);
            // Synchronous call; this is safe only because sendClientEvent normally runs on the
            // background executor.
            Response response = call.execute();
            ResponseBody body = response.body();

            // The body is closed in finally so the connection is released whether or not the
            // response was successful.
            try {
                // Did we get an unexpected response?
                if (!response.isSuccessful()) {
                    DpsLog.w(DpsLogCategory.LOGGING, "Unsuccessful response code [%d] received from logging server.", response.code());
                }
            } finally {
                if (body != null) {
                    try {
                        body.close();
                    } catch (IOException e) {
                    }
                }
            }
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.LOGGING, e, "Error while logging using logClientEvent");
        }
    }

    /**
     * Returns a new, mutable list on every call; sendClientEvent appends its own parameters to it.
     */
    protected List<NameValuePair> getDefaultQueryParams() {

        List<NameValuePair> loggingParameters = new ArrayList<NameValuePair>();
        loggingParameters.add(new NameValuePair("clientId", _deviceUtils.getDeviceName()));
        loggingParameters.add(new NameValuePair("sessionId", _analyticsTracker.getDeviceId()));
        loggingParameters.add(new NameValuePair("clientOs", Build.VERSION.RELEASE));
        loggingParameters.add(new NameValuePair("clientVersion", _deviceUtils.getMarketingVersion()));
        loggingParameters.add(new NameValuePair("appId", _deviceUtils.getApplicationId()));
        loggingParameters.add(new NameValuePair("accountId", _settingsService.getProjectId()));

        return loggingParameters;
    }

    /**
     * Joins non-null entries as key=value separated by single spaces, e.g. {a=1, b=null, c=2}
     * becomes "a=1 c=2" (order follows HashMap iteration, not insertion). Values are not escaped,
     * so a value containing a space or "=" is ambiguous. An empty map or all-null values gives "".
     */
    protected String getKeyValuePairsString(Map<String, String> map) {

        String result = "";
        final String sep = " ";
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue() != null) {
                result += String.format("%s=%s", entry.getKey(), entry.getValue()) + sep;
            }
        }
        if (!Strings.isNullOrEmpty(result)) {
            // Drops the single trailing separator added after the last pair.
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
    
}
