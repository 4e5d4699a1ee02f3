/*
 * A FutureTask that runs one article download request: calling it resumes the request's operation,
 * waits for it to finish and yields that same operation. clone builds a new task around the same
 * request, because a FutureTask runs only once.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationProgress;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ArticleDownloadFutureTask extends FutureTask<Operation<OperationProgress>> implements Cloneable {
    /**
     * The request whose operation this task resumes and returns.
     */
    public final ArticleDownloadRequest request;

    private ArticleDownloadFutureTask(ArticleDownloadRequest request, Callable<Operation<OperationProgress>> callable) {
        super(callable);

        this.request = request;
    }

    @Override
    public String toString() {
        // Example: article id "a1", chunk id 3 and viewable index 2 give "[article:a1,
        // articleIndex:3.2, type:ARTICLE]".
        StringBuilder description = new StringBuilder();
        description.append("[");
        description.append("article:");
        description.append(request.article.getId());
        description.append(", ");
        description.append("articleIndex:");
        description.append(request.collectionElement.getChunkId());
        description.append(".");
        description.append(request.viewableIndex);
        description.append(", ");
        description.append("type:");
        description.append(request.type);
        description.append("]");

        return description.toString();
    }

    public static ArticleDownloadFutureTask create(final ArticleDownloadRequest request) {
        Callable<Operation<OperationProgress>> callable = new Callable<Operation<OperationProgress>>() {
            @Override
            public Operation<OperationProgress> call() throws Exception {
                // If the wait is interrupted, the operation is still returned, possibly
                // unfinished, rather than failing the task.
                try {
                    request.operation.resume();
                    request.operation.waitForCompletion();
                }
                catch (InterruptedException e) {
                    // interrupted: return the operation in its current state
                }

                return request.operation;
            }
        };

        return new ArticleDownloadFutureTask(request, callable);
    }

    @Override
    public ArticleDownloadFutureTask clone() {
        // Does not call super.clone: it creates a fresh task that has not run yet, but that task
        // shares the same request and operation.
        return create(request);
    }

    /**
     * ARTICLE is the only task type.
     */
    public enum DownloadTaskType {
        ARTICLE
    }
}
