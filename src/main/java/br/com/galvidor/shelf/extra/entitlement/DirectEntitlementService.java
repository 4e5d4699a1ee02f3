package br.com.galvidor.shelf.extra.entitlement;

import br.com.galvidor.shelf.extra.analytics.AnalyticsTracker;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.HttpUtils;
import br.com.galvidor.shelf.extra.utils.NameValuePair;

import com.google.common.base.Strings;
import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A class for requesting an Auth Token from the Direct entitlement server.
 *
 */
@Singleton
public class DirectEntitlementService
{
  protected static final MediaType CONTENT_TYPE_XML = MediaType.parse("application/xml");

  /**
   * By using field injection with the @Inject annotation, Dagger will automatically
   * inject a value for this field. No need to use 'new' operator.
   */
  @Inject
  HttpUtils _httpUtils;

  @Inject
  SettingsService _settingsService;

  @Inject
  DeviceUtils _deviceUtils;

  @Inject
  DirectEntitlementParser _xmlParser;

  @Inject
  AnalyticsTracker _analyticsTracker;

  /**
   * By using constructor injection with the @Inject annotation, Dagger will automatically
   * inject all of the fields for us. No need to use 'new' operator.
   */
  @Inject
  public DirectEntitlementService()
  {
  }

  /**
   * Get the auth token from the Direct entitlement server. Never returns null.
   *
   * @param serverUrl the URL for the server to contact.
   * @param email the email the server should identify this user by.
   * @param password the password the server should use to authenticate this user.
   * @param appId the application id sent along with the request.
   *
   * @return the {@link DirectEntitlementResponse} containing the result from the server.
   *         Never returns null.
   *
   * @throws IOException if there was any unexpected problem during the HTTP communication.
   */
  public DirectEntitlementResponse getToken(String serverUrl, String email, String password, String appId)
      throws IOException
  {
    DirectEntitlementResponse response = null;

    // Blank credentials return at once with httpResponseCode -1, and no network request is made.
    if (Strings.isNullOrEmpty(email) || Strings.isNullOrEmpty(password))
    {
      DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");

      // We couldn't authenticate, no auth token. Return empty response.
      return new DirectEntitlementResponse();
    }

    // Create our XML payload for posting.
    String payload = _xmlParser.createCredentialsPayload(email, password);

    // These three values go in the query string. The credentials travel only in the XML body.
    List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
    queryParams.add(new NameValuePair("appId", appId));
    queryParams.add(new NameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
    queryParams.add(new NameValuePair("uuid", _analyticsTracker.getDeviceId()));

    Request request;
    // serverUrl is used as given, so a trailing slash produces "//SignInWithCredentials".
    Request.Builder builder = _httpUtils.createRequestBuilder()
        .url(serverUrl + "/SignInWithCredentials?" + _httpUtils.encodeUrlParameters(queryParams))
        .post(RequestBody.create(CONTENT_TYPE_XML, payload))
        .addHeader("Accept", CONTENT_TYPE_XML.toString());

    if (builder instanceof Request.Builder)
      request = OkHttp2Instrumentation.build(builder);
    else
      request = builder.build();

    OkHttpClient client = _httpUtils.getHttpClient();

    Call call;
    if (client instanceof OkHttpClient)
      call = OkHttp2Instrumentation.newCall((OkHttpClient)client, request);
    else
      call = client.newCall(request);

    // execute() blocks until the server answers, so this method must not run on the Android main
    // thread.
    Response okResponse = call.execute();

    ResponseBody body = okResponse.body();
    try
    {
      // isSuccessful() covers every 2xx code. In that case the status comes from the XML result
      // element rather than from the HTTP reply.
      if (okResponse.isSuccessful())
      {
        response = _xmlParser.parseSignInResponse(body.byteStream());
      }
      else
      {
        DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", okResponse.code());

        // An error occurred, so create an empty DirectEntitlementParser response
        response = new DirectEntitlementResponse();
        // Copying the HTTP code lets callers tell, e.g., 404 from 500, even though there is no
        // body to parse.
        response.httpResponseCode = okResponse.code();
      }
    }
    finally
    {
      // The body is closed even when parsing throws. A failure on close is dropped, so it cannot
      // replace the parse result or the original exception.
      if (body != null)
        try { body.close(); } catch (IOException e) { }
    }

    // If response is null then we couldn't authenticate, no auth token. Return empty response.
    if (response == null)
      response = new DirectEntitlementResponse();

    return response;
  }
}
