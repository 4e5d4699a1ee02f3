package br.com.galvidor.shelf.extra.entitlement;

/**
 * Base of the response models for requests to the entitlement server. Every answer is an XML
 * result element whose httpResponseCode and errorCode attributes end up here.
 */
public class EntitlementResponse
{
  /**
   * The result code of the request, as an HTTP status code (200 on success). -1 means that no
   * server answer filled in this response.
   */
  public int httpResponseCode;

  /**
   * The error code the server returned with a failed request. May be null.
   */
  public String errorCode;

  /**
   * Default constructor. Initializes all fields.
   */
  public EntitlementResponse()
  {
    // -1 marks a response no answer has filled in. addReceipt treats it like a 5xx answer and
    // throws an IOException.
    httpResponseCode = -1;
    errorCode = null;
  }
}
