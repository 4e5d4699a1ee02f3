/*
 * Refreshes entitlements for an element's product ids, but only when the element does not already
 * have an entitlement, and logs the start and end to the performance category. Any exception is
 * reported to the logging service as an EntitlementUpdateError for the element's id and then
 * rethrown, so the operation still fails.
 */
package br.com.galvidor.shelf.extra.operation;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.logging.LoggingService;
import br.com.galvidor.shelf.extra.model.ContentElement;

import javax.inject.Inject;

/**
 * Refreshes entitlements for an element.
 */
public class RefreshEntitlementsOperation extends Operation<OperationProgress> {

  @Inject
  EntitlementService  _entitlementService;

  @Inject
  LoggingService _loggingService;

  private final ContentElement<?>            _element;

  public RefreshEntitlementsOperation(final ContentElement<?> element) {
    super(true);
    _element = element;
  }

  @Override
  protected void doWork() throws Throwable {
    DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements: %s", DpsLog.getName(_element));
   
    try {
      // Already-entitled elements skip the service call entirely, and only the two performance log
      // lines are written.
      if (!_element.hasEntitlement()) {
        _entitlementService.refreshEntitlements(_element.getProductIds());
      }

    } catch (final Exception e) {
      _loggingService.createLogBuilder()
              .setEntityId(_element.getId())
              .setClientEvent(LoggingService.ClientEvent.EntitlementUpdateError)
              .setMessage("Error updating entitlements")
              .send();
      // Rethrown after reporting, so the closing "Done" log is reached only on success.
      throw e;
    }
    DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements Done: %s", DpsLog.getName(_element));
   
  }
}
