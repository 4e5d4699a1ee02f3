/*
 * Refreshes a collection through the fetch in EntityRefreshOperation. Before the parsed descriptor
 * is applied, it passes the descriptor to the injected dependency helper.
 */
package br.com.galvidor.shelf.extra.operation.refresh;

import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.vo.CollectionDescriptor;
import br.com.galvidor.shelf.extra.model.vo.EntityDescriptor;
import br.com.galvidor.shelf.extra.operation.helpers.CollectionDependencyHelper;

import javax.inject.Inject;

public class CollectionRefreshOperation extends EntityRefreshOperation
{
    @Inject
    CollectionDependencyHelper _helper;

    private final   Collection  _collection;

    public CollectionRefreshOperation(Collection collection)
    {
        super(collection);
        _collection = collection;
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable
    {
        CollectionDescriptor cd = (CollectionDescriptor)newDesc;

        // The last flag is true when the descriptor has no content visibility map, whether the
        // response object itself or its map is null.
        _helper.updateDependencies((CollectionDescriptor)newDesc, false,
            cd.contentVisibilityResponse == null || cd.contentVisibilityResponse.contentVisibilityMap == null);
    }
}
