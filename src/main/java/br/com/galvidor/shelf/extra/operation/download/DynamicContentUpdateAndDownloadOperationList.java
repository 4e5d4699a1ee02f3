/*
 * Brings one piece of dynamic content up to date, then makes sure it and its shared resources are
 * downloaded and parsed. The first item refreshes shell content, or Articles that ArticleViewUtils
 * reports as needing an update. The second item starts a
 * DynamicContentDownloadAndParseOperationBucket for the same content. Both items rely on injected
 * fields, so injection must finish before their checks run.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.collectionview.controller.ArticleViewUtils;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.joins.DynamicContentSharedResource;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationList;
import br.com.galvidor.shelf.extra.operation.OperationProgress;

import java.io.FileNotFoundException;

import javax.inject.Inject;

public class DynamicContentUpdateAndDownloadOperationList extends OperationList
{
    @Inject OperationFactory _operationFactory;
    @Inject ArticleViewUtils _articleViewUtils;

    private final Collection _collection;
    private final CollectionElement _collectionElement;
    private final DynamicContent<?> _dynamicContent;
    private final boolean _isPrefetch;

    public DynamicContentUpdateAndDownloadOperationList(Collection collection, CollectionElement collectionElement, DynamicContent dynamicContent, boolean isPrefetch)
    {
        _collection = collection;
        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        _isPrefetch = isPrefetch;
    }

    @Override
    protected OperationListItem[] getItems()
    {
        OperationListItem update = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // Shell content always needs the update. Other content needs it only if it is an
                // Article and ArticleViewUtils says so for this collection, so non-Article content
                // that is not a shell skips the update.
                boolean needsOperation = _dynamicContent.isShell() || (_dynamicContent instanceof Article && _articleViewUtils.needsUpdateOperation((Article) _dynamicContent, _collection));
                return needsOperation;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException
            {
                Operation op = _operationFactory.createDynamicContentUpdateOperationList(_dynamicContent, _collection);
                op.start();
                return op;
            }
        };

        OperationListItem downloadAndParse = new OperationListItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                boolean needsOperation = false;
                // A prefetch of content the user is not entitled to leaves needsOperation false.
                // Entitled prefetches and all normal requests fall through to the install checks.
                if(_isPrefetch && !_dynamicContent.isEntitled())
                {
                    // Prefetch is supposed to download only the user's stuff
                }
                else if(!_dynamicContent.isInstalled() || !_dynamicContent.isParsed())
                {
                    needsOperation = true;
                }
                else
                {
                    // Content that is installed and parsed still needs the bucket if any shared
                    // resource's current version is not installed. The loop stops at the first
                    // such resource, and an empty list leaves the item skipped.
                    for(DynamicContentSharedResource dcsr : _dynamicContent.getSharedResources())
                    {
                        SharedResource sr = dcsr.getSharedResource().getCurrent();
                        if(!sr.isInstalled())
                        {
                            needsOperation = true;
                            break;
                        }
                    }
                }

                return needsOperation;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException
            {
                // The bucket is built with the same element and prefetch flag. It then repeats its
                // own need checks for the content and for its shared resources.
                Operation op = _operationFactory.createDynamicContentDownloadAndParseOperationBucket(_dynamicContent, _collectionElement, _isPrefetch);
                op.start();
                return op;
            }
        };

        return new OperationListItem[] {
                update,
                downloadAndParse
        };
    }
}
