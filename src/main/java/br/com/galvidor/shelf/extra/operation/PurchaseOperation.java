/*
 * Runs a store purchase for one product and turns the result into entitlements. doWork asks the
 * purchasing service to buy on the given activity. On OK, or on ITEM_ALREADY_OWNED once a matching
 * receipt is found through getReceipts, it hands the receipt to the entitlement service, clears
 * non-entitlements and refreshes entitlements for this product. Each failure path shows a dialog
 * where it has a message, then throws so the operation ends in failure.
 */
package br.com.galvidor.shelf.extra.operation;

import android.app.AlertDialog;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.entitlement.EntitlementException;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.purchasing.PurchasingService;
import br.com.galvidor.shelf.extra.purchasing.Receipt;
import br.com.galvidor.shelf.extra.utils.DpsActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

/**
 * Initiates a purchase and refreshes entitlements
 */
public class PurchaseOperation extends Operation<Void> {

  @Inject
  EntitlementService  _entitlementService;

  @Inject
  PurchasingService _purchasingService;

  private final ContentElement<?> _element;
  private final String            _productId;
  private final DpsActivity      _activity;

  protected PurchaseOperation(final ContentElement element, final String productId, final DpsActivity activity) {
    super(true);
    _element = element;
    _productId = productId;
    _activity = activity;
  }

  @Override
  protected void doWork() throws Throwable {

    // The field is only filled by member injection, so an operation that was never injected fails
    // here instead of at the purchase call.
    if (_purchasingService == null) {
      throw new IllegalStateException("Attempting to purchase without a purchasing service");
    }
    final PurchasingService.PurchaseResponse purchaseResponse = _purchasingService.purchase(_activity, _productId);
    if(purchaseResponse == null){
      throw new IOException("Null purchase response");
    }

    PurchasingService.Response response = purchaseResponse.response;
    // Only these two responses lead to entitlement work; every other response falls to the else
    // branch and throws.
    if (response == PurchasingService.Response.ITEM_ALREADY_OWNED || response == PurchasingService.Response.OK) {
      if (response == PurchasingService.Response.ITEM_ALREADY_OWNED) {
        DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Calling getReceipts()...");

        // The first receipt whose productId equals this product is attached to the response; a
        // null receipt list or no match falls through to the no-receipt failure.
        final List<Receipt> receipts = _purchasingService.getReceipts();
        if (receipts != null) {
          for (final Receipt r : receipts) {
            if (_productId.equals(r.productId)) {
              purchaseResponse.receipt = r;
              DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", _productId);
              break;
            }
          }
        }
        if (purchaseResponse.receipt == null) {
          DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", _productId);
          alert(MainApplication.getResourceString(R.string.alert_no_receipt));
          throw new IOException(response.toString());
        }
      }

      try {
        _entitlementService.addReceipt(purchaseResponse.receipt);
      } catch (final EntitlementException e) {
        // INVALID_PURCHASE and PROJECT_CONFIGURATION show the exception's own user-facing message,
        // while other codes show a generic invalid-purchase text; the original exception is
        // rethrown either way.
        switch (e.getErrorCode()) {
          case INVALID_PURCHASE:
            // fall through
          case PROJECT_CONFIGURATION:
            alert(e.getUserFacingErrorMessage());
            break;
          default:
            alert(MainApplication.getResourceString(R.string.alert_invalid_purchase));
            break;
        }
        throw e;
      } catch (final IOException e) {
        alert(MainApplication.getResourceString(R.string.alert_invalid_purchase));
        throw e;
      }

      // refresh entitlements
      _entitlementService.clearNonEntitlements();
      // The refresh is limited to this single product id, and it runs after non-entitlements are
      // cleared.
      _entitlementService.refreshEntitlements(Arrays.asList(_productId));
    } else {
      // Show the user what went wrong.
      if (response == PurchasingService.Response.BILLING_UNAVAILABLE) {
        alert(MainApplication.getResourceString(R.string.alert_billing_unavailable));
      }

      // Every non-success response, including BILLING_UNAVAILABLE after its dialog, fails with the
      // response name as the message.
      throw new IOException(response.toString());
    }
  }

  @Override
  protected String getThreadDescription() {
    // Used as the thread description and combines the element id with the product id, e.g. "abc -
    // product#p1".
    return _element.getId() + " - product#" + _productId;
  }

  /**
   * Null messages are skipped, which covers a missing resource string or user-facing message; the
   * dialog is built on the activity's UI thread through runOnUiThread.
   */
  private void alert(final String message) {
    if (message != null) {
      _activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          new AlertDialog.Builder(_activity).setMessage(message).setPositiveButton(R.string.alert_ok, null).show();
        }
      });
    }
  }
}
