package br.com.galvidor.shelf.extra.entitlement;

import java.util.ArrayList;
import java.util.List;

/**
 * Our response model for the entitlement details request.
 *
 */
public class EntitlementDetailsResponse extends EntitlementResponse
{
  /**
   * The list of ALL entitlements understood by the EntitlementService.
   */
  public List<EntitlementDescriptor> entitlements = new ArrayList<EntitlementDescriptor>();

  /**
   * Default constructor. Initializes all fields.
   */
  public EntitlementDetailsResponse()
  {
    // The entitlements list is created by its field initializer after this call returns, so it is
    // never null on a new response.
    super();
  }
}
