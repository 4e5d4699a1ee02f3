package br.com.galvidor.shelf.extra.entitlement;

/**
 * Our response model for the sign in request.
 * @see br.com.galvidor.shelf.extra.entitlement.DirectEntitlementParser
 *
 */
public class DirectEntitlementResponse
{
  /**
   * Will contain the result code of the signInWithCredentials request. This will correspond
   * to an HTTP Response Header. If valid credentials were passed, this will be equal to
   * HttpURLConnection.HTTP_OK (200). If invalid credentials were passed, this will be equal
   * to HttpURLConnection.HTTP_NOT_FOUND (404). If another error occurred, this will be equal
   * to another HTTP Response Header error code (from
   * {@link java.net.HttpURLConnection HttpURLConnection}).
   */
  public int httpResponseCode;

  /**
   * If a unique auth token was returned by the server, this will be set to that token. Otherwise,
   * this may be set to null.
   */
  public String token;

  /**
   * Will contain an error code if the server returned an error code instead of an auth token.
   * May be set to null.
   */
  public String errorCode;

  /**
   * Default constructor. Initializes all fields.
   */
  public DirectEntitlementResponse()
  {
    super();

    // -1 is never a real HTTP status. It marks a response that no server reply filled in: blank
    // credentials, a null stream, or XML without a result element.
    httpResponseCode = -1;
    token = null;
    errorCode = null;
  }
}
