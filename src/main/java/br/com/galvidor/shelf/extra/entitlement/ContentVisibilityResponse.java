package br.com.galvidor.shelf.extra.entitlement;

import java.util.HashMap;

/**
 * Our response model for generic content visibility request (PaperClip, etc).
 *
 */
public class ContentVisibilityResponse extends EntitlementResponse
{
  /**
   * If our response was successful (HTTP Response Code 200), this will contain the timestamp
   * of when our response was generated (in seconds since the Unix epoch). May be set to 0 if
   * the response failed.
   */
  public long timestamp;

  /**
   * If our response was successful (HTTP Response Code 200), this will contain the requested
   * duration of time, in seconds, for which this response be recognized as valid.
   * Defaults to -1 (i.e. not specified).
   */
  public long duration;

  /**
   * If our response was successful (HTTP Response Code 200), this will contain a SHA1
   * hexadecimal hash value representing the sign-in credentials of the user. May be set
   * to null or full of zeros to clear the credentials on the server.
   */
  public String hash;

  /**
   * If our response was successful (HTTP Response Code 200), this will contain a map of each
   * content item for which we are requesting entitlement visibility, to a boolean indicating
   * whether or not the user should be able to "see" that item.
   */
  public HashMap<String, Boolean> contentVisibilityMap;

  /**
   * Default constructor. Initializes all fields.
   */
  public ContentVisibilityResponse()
  {
    super();

    timestamp = 0;
    // -1 means "not specified", which keeps it apart from a real duration of 0 seconds.
    duration = -1;
    hash = null;
    // This is left null, unlike the set in ArticlePreviewResponse, so a caller must check for null
    // before reading it.
    contentVisibilityMap = null;
  }
}
