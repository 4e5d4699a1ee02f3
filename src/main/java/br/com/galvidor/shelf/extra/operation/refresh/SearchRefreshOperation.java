/*
 * Refreshes a search-result collection. After the collection dependency step, an empty result is
 * reported to analytics and rejected. A non-empty result is marked as a search carrying this
 * collection's keyword before it is applied.
 */
package br.com.galvidor.shelf.extra.operation.refresh;

import br.com.galvidor.shelf.extra.ViewerExceptionCode;
import br.com.galvidor.shelf.extra.analytics.CollectionEvents;
import br.com.galvidor.shelf.extra.analytics.SearchEvents;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.vo.CollectionDescriptor;
import br.com.galvidor.shelf.extra.model.vo.EntityDescriptor;
import br.com.galvidor.shelf.extra.operation.exceptions.ModelObjectException;

public class SearchRefreshOperation extends CollectionRefreshOperation
{
    private final Collection         _collection;
    private SearchEvents _searchEvents;
    private CollectionEvents _collectionEvents;

    public SearchRefreshOperation(Collection collection, SearchEvents searchEvents, CollectionEvents collectionEvents)
    {
        super(collection);
        _collection = collection;
        _searchEvents = searchEvents;
        _collectionEvents = collectionEvents;
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable
    {
        super.processDependencies(newDesc);

        CollectionDescriptor cd = (CollectionDescriptor)newDesc;
        // A zero or negative total counts as no results. Cached collection metrics are cleared,
        // and the exception stops the descriptor from being applied, so the stored collection
        // keeps its previous contents.
        if (cd.elements.totalNumberOfItems.intValue() <= 0)
        {
            _searchEvents.trackEmptySearchViewResults();
            _collectionEvents.clearCachedCollectionMetrics();
            throw new ModelObjectException(ViewerExceptionCode.SEARCH_COLLECTION_NO_RESULTS,
                    "Elements list contain zero results", null);
        }

        ((CollectionDescriptor)newDesc).isSearch = true;
        ((CollectionDescriptor)newDesc).searchKeyword = _collection.getSearchKeyword();
    }
}
