/*
 * Creates dynamic-banner update-and-download operations on demand. Each create() call asks the
 * factory for a new operation list for the stored collection, element and banner. It then hooks
 * the caller's handler to that operation's removed signal before returning it.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.DynamicBanner;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationCreator;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.signal.Signal;

public class DynamicBannerDownloadOperationCreator implements OperationCreator {
    private final Collection _collection;
    private final CollectionElement _collectionElement;
    private final DynamicBanner _banner;
    private final String _bannerName;
    private final Signal.Handler<Operation> _removedHandler;
    private final OperationFactory _operationFactory;

    public DynamicBannerDownloadOperationCreator(Collection collection,
            CollectionElement collectionElement,
            DynamicBanner banner,
            Signal.Handler<Operation> removedHandler,
            OperationFactory operationFactory) {
        _collection = collection;
        _collectionElement = collectionElement;
        _banner = banner;
        // The banner name is read once, here. getStringForLogging returns this stored copy and
        // does not call the banner again.
        _bannerName = banner.getName();
        _removedHandler = removedHandler;
        _operationFactory = operationFactory;
    }

    @Override
    public Operation create() {
        Operation op = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(_collection, _collectionElement, _banner, false);
        // The handler is added to every operation this creates, so it fires for each one that is
        // removed.
        op.getRemovedSignal().add(_removedHandler);
        return op;
    }

    @Override
    public String getStringForLogging() {
        return _bannerName;
    }
}
