/*
 * Prefetches one card in three ordered stages: refresh a shell Collection, refresh offers, then
 * bring the first visible child element up to date. Each stage is an item whose
 * needsToPerformOperation decides whether its submitOperation is used. The items share state
 * through fields. Stage 1 records the element name and whether it is a shell, stage 2 reads that
 * shell flag, and stage 3's check stores the visible child that its submit then uses. This only
 * works if the items are evaluated in array order and each check runs before its submit. When the
 * list completes, triggerCompletion requests a shared-resource update check on the relevant parent
 * collection.
 */
package br.com.galvidor.shelf.extra.operation.prefetch;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.Card;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.joins.DynamicContentSharedResource;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationList;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.operation.OperationState;
import br.com.galvidor.shelf.extra.operation.OperationTaskType;
import br.com.galvidor.shelf.extra.operation.exceptions.OperationException;
import br.com.galvidor.shelf.extra.operation.update.CollectionSharedResourceUpdateCheckOperationCreator;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;

import java.io.FileNotFoundException;

public class PrefetchCardOperationList
extends OperationList {
    //region Private Variables
    final private Card               _card;
    final private OperationFactory   _operationFactory;
    /**
     * Computed once in the constructor so that every log line from this instance carries the same
     * number, letting interleaved prefetch logs be told apart.
     */
    final private int                _hashCode;
    /**
     * Stays false unless stage 1 finds a shell Collection. Stage 2 therefore treats the element as
     * non-shell if stage 1's check never ran.
     */
    private boolean                  _isShellCollection               = false;
    /**
     * Written by stage 3's needsToPerformOperation and read by its submitOperation. A null value
     * means no visible child was found, in which case the check returns false.
     */
    private CollectionElement        _visibleChildCollectionElement   = null;
    /**
     * Stays null until stage 1's check runs, so any log line before then prints null for the name.
     */
    private String                   _cardElementName                 = null;
    //endregion

    //region Constructor
    /**
     * A composite operation that can be used for a card prefetch
     */
    public PrefetchCardOperationList(Card card, OperationFactory operationFactory)
    {
        super();

        _card = card;
        _operationFactory = operationFactory;
        _hashCode = hashCode();
    }
    //endregion

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    protected OperationList.OperationListItem[] getItems()
    {
        // Stage 1 is needed only when the card shows a Collection that is still a shell. Any other
        // element, or a complete Collection, is logged and skipped.
        OperationList.OperationListItem refreshShellCollection = new OperationList.OperationListItem() {
            @Override
            public boolean needsToPerformOperation()
            {
                boolean returnValue = false;
                ContentElement contentElement = _card.getContentElement();
                // The name is recorded here, in the first check, because all later stage log lines
                // depend on it.
                _cardElementName = contentElement.getName();

                if (contentElement instanceof Collection) {
                    _isShellCollection = contentElement.isShell();

                    if (_isShellCollection)
                        returnValue = true;
                    else
                        DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Element is not a shell. Not refreshing.", _hashCode, _cardElementName);

                } else {
                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Element is not a Collection. Element is a %s. Not refreshing.", _hashCode, _cardElementName, contentElement.getClass().getSimpleName());
                }

                return returnValue;
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws DoubleStartException, FileNotFoundException
            {
                DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 1: Refreshing shell Collection \"%s\"", _hashCode, _cardElementName, _cardElementName);
                // The content element is fetched again from the card instead of being cached from
                // the check.
                return _card.getContentElement().refresh();
            }
        };

        // Stage 2 runs when stage 1 saw a shell, or when the element is a Collection that opens to
        // content view. For example, a non-shell Article gives opensToContentView false, so offers
        // are not refreshed.
        OperationList.OperationListItem refreshCollectionOffers = new OperationList.OperationListItem() {
            @Override
            public boolean needsToPerformOperation()
            {
                boolean returnValue = true;
                if (!_isShellCollection) {
                    ContentElement contentElement = _card.getContentElement();
                    boolean opensToContentView = (contentElement instanceof Collection && ((Collection) contentElement).getOpenTo() == Collection.OpenTo.CONTENT_VIEW);
                    if (!opensToContentView) {
                        DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 2: Not refreshing offers. We only refresh offers on shell Collections or Collections that open to content.", _hashCode, _cardElementName);
                        returnValue = false;
                    }
                }
                return returnValue;
            }

            @Override
            public Operation<OperationProgress> submitOperation()
                    throws DoubleStartException, FileNotFoundException
            {
                ContentElement contentElement = _card.getContentElement();
                DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 2: Refreshing shell Collection offers \"%s\"", _hashCode, _cardElementName, contentElement.getName());
                return contentElement.refreshOffers();
            }
        };

        // Stage 3 finds the child the card shows first and decides whether it still needs an
        // update, a download or parsing.
        OperationList.OperationListItem prefetchVisibleChildElement = new OperationList.OperationListItem() {
            @Override
            public boolean needsToPerformOperation ()
            {
                boolean returnValue = false;

                // Get the collection element visible on the card
                ContentElement contentElement = _card.getContentElement();
                if (contentElement instanceof Collection) {
                    Collection collection = (Collection)contentElement;
                    boolean opensToContentView = (collection.getOpenTo() == Collection.OpenTo.CONTENT_VIEW);

                    if (opensToContentView) {
                        // For a Collection that opens to content view, the visible child is the
                        // first viewable element of the leading chunk. A missing or empty chunk
                        // leaves it null.
                        ISignalingPagedChunk chunk = collection.getLeadingChunk();
                        _visibleChildCollectionElement = (chunk != null && !chunk.isEmpty()) ? chunk.getViewableElement(0) : null;
                    } else {
                        // For a Collection that opens elsewhere, and for any non-Collection, the
                        // card's own collection element counts as the visible child.
                        _visibleChildCollectionElement = _card.getCollectionElement();
                    }
                } else {
                    _visibleChildCollectionElement = _card.getCollectionElement();
                }

                if (_visibleChildCollectionElement != null) {
                    ContentElement nestedContentElement = _visibleChildCollectionElement.getContentElement();
                    if (nestedContentElement instanceof Article) {
                        Article childArticle = (Article)nestedContentElement;
                        // A shell, undownloaded or unparsed article needs updating
                        boolean isNotCompletelyDownloaded = (childArticle.isShell() || !childArticle.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML) || (childArticle.getManifest() == null));
                        // Any one of shell, missing manifest XML or unparsed manifest is enough to
                        // require an update, and then shared resources are not checked.
                        if (isNotCompletelyDownloaded) {
                            // We have a shell or unparsed article
                            returnValue = true;
                        } else {
                            // We have an article with a manifest.xml, so check that its resources are downloaded and parsed
                            for (DynamicContentSharedResource dcsr : childArticle.getSharedResources()) {
                                // The latest version of each shared resource is checked. The first
                                // one lacking a parsed manifest JSON or a downloaded JSON part
                                // sets the result and stops the loop. For example, with three
                                // resources where the second lacks its JSON, the loop stops after
                                // two checks and returns true.
                                SharedResource currentSharedResource = dcsr.getSharedResource().getLatest();
                                if (currentSharedResource.getManifestJson() != null && currentSharedResource.isDownloaded(SharedResource.DownloadPart.JSON)) {
                                    // This shared resource already has the manifest.json downloaded and available
                                } else {
                                    returnValue = true;
                                    break;
                                }
                            }

                            if (!returnValue) {
                                DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Article is updated and the manifest(s) are downloaded and parsed. Doing nothing. \"%s\"", _hashCode, _cardElementName, childArticle.getName());
                            }
                        }
                    } else if (nestedContentElement.isShell()) {
                        // A child that is not an Article is handled only when it is a shell, for
                        // example a shell Collection, which submitOperation then refreshes.
                        returnValue = true;
                    } else {
                        DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Not downloading anything for initial visible %s \"%s\". We only process Articles or shell Collections in this stage.", _hashCode, _cardElementName, nestedContentElement.getClass().getSimpleName(), nestedContentElement.getName());
                    }
                } else {
                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: We do not have a visible collection element. Doing nothing.", _hashCode, _cardElementName);
                }

                return returnValue;
            }

            @Override
            public Operation<OperationProgress> submitOperation ()
                    throws DoubleStartException, FileNotFoundException
            {
                Operation operation;
                // This relies on needsToPerformOperation having set _visibleChildCollectionElement
                // to a non-null value just before this call.
                ContentElement contentElement = _visibleChildCollectionElement.getContentElement();

                if (contentElement instanceof Article) {
                    Article childArticle = (Article)_visibleChildCollectionElement.getContentElement();
                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Updating, downloading manifest(s), and/or parsing manifest(s) for article \"%s\"", _hashCode, _cardElementName, childArticle.getName());
                    // Articles go through the factory's update-and-download list, which is given
                    // the child's parent collection, the join element and the article itself.
                    operation = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(_visibleChildCollectionElement.getCollection(), _visibleChildCollectionElement, childArticle, true);
                } else {
                    DpsLog.v(DpsLogCategory.PREFETCH, "%d(%s) Stage 3: Refreshing first item in the Collection. It is a shell \"%s\".", _hashCode, _cardElementName, contentElement.getName());
                    operation = contentElement.refresh();
                }
                // Unlike stages 1 and 2, this stage resumes the operation itself before returning
                // it.
                operation.resume();
                return operation;
            }
        };

        // The array order matters because stage 2 reads the shell flag that stage 1's check
        // writes.
        return new OperationList.OperationListItem[] { refreshShellCollection, refreshCollectionOffers, prefetchVisibleChildElement };
    }
    @SuppressWarnings("unchecked")
    @Override
    protected void triggerCompletion() throws OperationException
    {
        // The base completion runs first, so getState reflects the list's final state before it is
        // tested.
        super.triggerCompletion();

        // A follow-up update check is requested only when the whole list completed. Any other
        // final state skips it.
        if (getState() == OperationState.COMPLETED) {
            Collection sharedResourceParentCollection;

            ContentElement cardContentElement = _card.getContentElement();
            // The parent is chosen the same way stage 3 chose its child: a Collection that opens
            // to content view is itself the parent, and otherwise the card's collection element
            // supplies the parent.
            if ((cardContentElement instanceof Collection) && ((Collection)cardContentElement).getOpenTo() == Collection.OpenTo.CONTENT_VIEW)
                sharedResourceParentCollection = (Collection)cardContentElement;
            else
                sharedResourceParentCollection = _card.getCollectionElement().getCollection();

            // A null parent collection means there is nothing to check, so no operation is
            // requested.
            if (sharedResourceParentCollection != null) {
                _operationManager.requestOperation(OperationTaskType.COLLECTION_SHARED_RESOURCE_UPDATE_CHECK, sharedResourceParentCollection, new CollectionSharedResourceUpdateCheckOperationCreator(sharedResourceParentCollection, _operationFactory), false);
            }
        }
    }
}
