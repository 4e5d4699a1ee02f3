package br.com.galvidor.shelf.extra.entitlement;

import java.util.List;

/**
 * Encapsulates all known possible data formats for an entitlement.
 *
 */
public class EntitlementDescriptor
{
  /**
   * The product ID of this authentication. Generally refers to the ID of a magazine
   * in our organizations catalogue. By default, this value will be null.
   */
  public String productId = null;

  /**
   * The list of the entitlement sources. By default, this value is null.
   */
  public List<String> sources = null;

  /**
   * The ID of the subscriber of this entitlement. By default, this value is null.
   */
  public String subscriberId = null;

  /**
   * The subscriber type of this entitlement. By default, this value is null.
   *
   * Possible values are anonymous, magazine, custom, publication and general.
   */
  public String subscriberType = null;

  /**
   * The duration of this entitlement in milliseconds.
   */
  public long duration = 0;

  /**
   * The timestamp of this entitlement in milliseconds. This value can be checked against a
   * certain time value (generally the current time) and the duration value to discover if an
   * authentication is valid or not.
   */
  public long timeStamp = 0;

  /**
   * The actual ticket for this subscription. Anything here could be valid data with regards to an
   * entitlement service implementation, so this should always be kept safe. By default, this
   * value is null.
   */
  public String accessTicket = null;

  /**
   * The signature of any critical fields within the entitlement. Often contains a hashed value of
   * productId, timeStamp and duration, signed with the entitlement private key of the supplier
   * (e.g. Replica). By default, this value is null.
   */
  public String signature = null;

  /**
   * A string indicating which key from the list of public keys is to be used for verifying the
   * signed critical elements of the response. By default, this value is null.
   */
  public String signingKeyId = null;
}
