/*
 * Holds what one article download needs: the collection element, the article, its viewable index,
 * the operation that does the work and the task type.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.signal.Signal;

class ArticleDownloadRequest {
    public final CollectionElement collectionElement;
    public final Article article;
    /**
     * Volatile and not final, so it can change after construction and a new value is seen by other
     * threads without a lock.
     */
    public volatile int viewableIndex;
    public final Operation<OperationProgress> operation;
    public final ArticleDownloadFutureTask.DownloadTaskType type;

    private Signal.Handler<Operation<OperationProgress>> stateChangedHandler;

    public ArticleDownloadRequest(ArticleDownloadFutureTask.DownloadTaskType type, CollectionElement collectionElement, Article article, int viewableIndex, Operation<OperationProgress> operation) {
        this.type = type;
        this.collectionElement = collectionElement;
        this.article = article;
        this.viewableIndex = viewableIndex;
        this.operation = operation;
    }

    public void setStateChangedHandler(Signal.Handler<Operation<OperationProgress>> handler) {
        // The handler can be set only once; a second call throws IllegalStateException, even when
        // it passes the same handler again.
        if (stateChangedHandler != null)
            throw new IllegalStateException("Only set the state changed handler once");

        stateChangedHandler = handler;
    }
}
