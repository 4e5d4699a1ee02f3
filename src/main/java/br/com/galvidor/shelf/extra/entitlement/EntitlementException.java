/*
 * Carries a ViewerExceptionCode and message for entitlement failures, and maps that code to a
 * localized user-facing message. Three codes get resource strings and every other code yields
 * null.
 */
package br.com.galvidor.shelf.extra.entitlement;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.ViewerException;
import br.com.galvidor.shelf.extra.ViewerExceptionCode;

/**
 * An {@link Exception} thrown specifically for exceptional behavior regarding Entitlements.
 *
 */
public class EntitlementException extends ViewerException
{
  private static final long serialVersionUID = 1L;

  public EntitlementException(ViewerExceptionCode errorCode, String msg)
  {
    super(errorCode, msg);
  }

  /**
   * Same as the two-argument form, but also forwards the isTemporary flag unchanged to the
   * superclass.
   */
  public EntitlementException(ViewerExceptionCode errorCode, String msg, boolean isTemporary)
  {
    super(errorCode, msg, isTemporary);
  }

  @Override
  public String getUserFacingErrorMessage()
  {
    // Stays null unless one of the cases below matches, so callers must handle a null message.
    String userMsg = null;

    // Gather the appropriate userMessage for the errorCode
    switch (getErrorCode())
    {
      case PROJECT_CONFIGURATION:
        userMsg = MainApplication.getResourceString(R.string.alert_missing_shared_secret);
        break;

      case INVALID_PURCHASE:
        userMsg = MainApplication.getResourceString(R.string.alert_invalid_purchase);
        break;

      case INVALID_CREDENTIALS:
        userMsg = MainApplication.getResourceString(R.string.authenticationFailedNotTemporary);
        break;

      // Other codes fall through, and the method returns null.
      default:
        break;
    }

    return userMsg;
  }

}
