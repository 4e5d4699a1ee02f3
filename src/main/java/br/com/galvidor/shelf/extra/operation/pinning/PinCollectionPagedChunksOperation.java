/*
 * Blocks until the collection's leading chunk holds all of its elements, asking for one NEXT page
 * at a time and waiting for each request to finish. Each round checks for cancel or pause, logs
 * the chunk's current and total size, and fetches a page. It then re-reads the leading chunk from
 * the collection. A failed page fetch ends the operation with that fetch's throwable.
 */
package br.com.galvidor.shelf.extra.operation.pinning;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.operation.OperationState;
import br.com.galvidor.shelf.extra.operation.collection.CollectionLoadMoreElementsOperation;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk.LoadMoreOption;

// Fetches pages of the collection until its leading chunk is complete.
public class PinCollectionPagedChunksOperation extends Operation<OperationProgress> {

    private final Collection _collection;
    private final String _collectionId;

    public PinCollectionPagedChunksOperation( Collection collection ) {
        super( false );
        // Cancel and pause are allowed, and the checkForInterruption call in the loop lets them
        // take effect once per page.
        _isCancelable = true;
        _isPausable = true;
        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override protected void doWork() throws Throwable {
        ISignalingPagedChunk leadingChunk = _collection.getLeadingChunk();
        // A chunk that is already complete skips the loop entirely, so only the final log line is
        // written.
        while ( !leadingChunk.isComplete() ) {
            this.checkForInterruption();

            DpsLog.v( DpsLogCategory.PINNING, "Chunk size %d/%d. Fetching the next page of collection %s", leadingChunk.currentSize(), leadingChunk.totalSize(), _collectionId );
            CollectionLoadMoreElementsOperation op = _collection.loadMoreElements( leadingChunk, LoadMoreOption.NEXT );
            op.waitForCompletion();

            // The page fetch may have failed.
            if ( op.getState() == OperationState.FAILED ) {
                Throwable throwable = op.getThrowable();
                // A failure with no throwable still fails this operation, through a generic
                // Exception that names the collection id.
                if ( throwable == null ) {
                    throw new Exception( "Failed to fetch the next page of collection " + _collectionId );
                }
                else {
                    throw throwable;
                }
            }

            // Re-read after each fetch so the completeness test uses the collection's current
            // leading chunk.
            leadingChunk = _collection.getLeadingChunk();
        }

        DpsLog.v( DpsLogCategory.PINNING, "Chunk size %d/%d. Finished fetching pages for collection %s", leadingChunk.currentSize(), leadingChunk.totalSize(), _collectionId );
    }

    @Override public String getThreadDescription() {
        return _collectionId;
    }
}
