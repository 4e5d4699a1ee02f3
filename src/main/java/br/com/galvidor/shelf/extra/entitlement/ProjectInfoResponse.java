package br.com.galvidor.shelf.extra.entitlement;

/**
 * Our response model for the project info request: how users of this project sign in, and the
 * auth token of this device if it is signed in through the web sign in.
 */
public class ProjectInfoResponse extends AuthTokenResponse
{
  /**
   * "native" (sign in through SignInWithCredentials), "web" (sign in through a web page) or
   * "none". Null is the same as "none".
   */
  public String authenticationType = null;

  /**
   * The URL of the server that answers SignInWithCredentials for native sign in.
   */
  public String serviceUrl = null;

  /**
   * The URL template of the web sign in page, with the variables uuid, bundleVersion, bundleId and
   * redirectUrl.
   */
  public String webAuthenticationUrl = null;

  /**
   * Links for the sign in screen. When the server sends none they stay null, and
   * EntitlementService returns null for them.
   */
  public String forgotPasswordUrl = null;

  public String createAccountUrl = null;
}
