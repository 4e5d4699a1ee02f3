package br.com.galvidor.shelf.extra.entitlement;

/**
 * A product the user can buy to get access to a content element, as offered by the entitlement
 * server.
 */
public class Offer
{
  /**
   * The product id to purchase.
   */
  public String id = null;

  /**
   * Every field stays null unless the parsed answer sets it.
   */
  public String label = null;

  /**
   * May be null or empty.
   */
  public String description = null;

  /**
   * The price as shown to the user, e.g. "$1.99".
   */
  public String price = null;
}
