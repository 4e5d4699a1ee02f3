package br.com.galvidor.shelf.extra.entitlement;

/**
 * Our response model for the refresh token request.
 */
public class AuthTokenResponse extends EntitlementResponse
{
  /**
   * The auth token the server associates with this device or user. May be null.
   */
  public String authToken = null;
}
