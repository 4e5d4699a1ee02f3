/*
 * Runs one background step that asks the entitlement service to refresh offers for a single
 * content element, logging under the performance category before and after.
 */
package br.com.galvidor.shelf.extra.operation;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.model.ContentElement;

import javax.inject.Inject;

public class RefreshOffersOperation extends Operation<OperationProgress>
{

    private final ContentElement<?> _element;
    @Inject
    EntitlementService _entitlementService;

    public RefreshOffersOperation(final ContentElement<?> element)
    {
        super(false);
        this._element = element;
    }

    @Override
    protected void doWork()
        throws Throwable
    {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Offers: %s", DpsLog.getName(_element));
        // If refreshOffers throws, the exception leaves doWork and the closing log line is not
        // written. _entitlementService is null unless members injection ran first.
        _entitlementService.refreshOffers(_element);
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Offers Done: %s", DpsLog.getName(_element));
    }
}
