package br.com.galvidor.shelf.extra.entitlement;

import java.util.ArrayList;
import java.util.List;

/**
 * Our response model for the offers request.
 */
public class OffersResponse extends EntitlementResponse
{
  /**
   * The offers the server makes for the requested products, in the server's order.
   */
  public List<Offer> offers = new ArrayList<Offer>();
}
