/*
 * Builds the prefetch operation for a card, but only when the card's content element is an Article
 * or a Collection. The operation is delegated to OperationFactory. Any other element type is
 * logged and produces null, so callers must handle a null operation.
 */
package br.com.galvidor.shelf.extra.operation.prefetch;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.Card;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationCreator;
import br.com.galvidor.shelf.extra.operation.OperationFactory;

public class PrefetchOperationCreator implements OperationCreator {

    //region Private Variables
    private final Card _card;
    private final String _cardName;
    private final OperationFactory _operationFactory;
    //endregion

    //region Constructor
    public PrefetchOperationCreator (OperationFactory operationFactory, Card card) {
        _operationFactory = operationFactory;
        _card = card;
        // The name is captured at construction, which requires the card to have a content element
        // at that point. Later changes to that element are not reflected in the logs.
        _cardName = _card.getContentElement().getName();
    }
    //endregion

    //region Overrides of OperationCreator
    @Override
    public String getStringForLogging ()
    {
        return _cardName;
    }

    @Override
    public Operation create ()
    {
        // This stays null for element types other than Article or Collection, meaning no prefetch
        // takes place.
        Operation operation = null;

        ContentElement elementToRefresh = _card.getContentElement();
        if (elementToRefresh instanceof Article || elementToRefresh instanceof Collection) {
            DpsLog.v(DpsLogCategory.PREFETCH, "Building operation to prefetch card \"%s\"", _cardName);
            operation = _operationFactory.createPrefetchCardOperationsList(_card);
        }
        else
            DpsLog.v(DpsLogCategory.PREFETCH, "Not prefetching content for %s card \"%s\"", elementToRefresh.getClass().getSimpleName(), _cardName);

        return operation;
    }
    //endregion
}
