/*
 * Contract for a paged chunk of collection elements that owns operations and announces additions
 * through a signal of ChunkElementsAddedData. It exposes the full element list and a copy of it, a
 * separate viewable list with its own size and positional access, and the previous and next page
 * strings. loadMore, keyed by a ModificationKey and a direction option, may throw
 * DistributionException.
 */
package br.com.galvidor.shelf.extra.signal.collection;

import br.com.galvidor.shelf.extra.model.ChunkElementsAddedData;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.operation.OperationOwner;
import br.com.galvidor.shelf.extra.operation.exceptions.DistributionException;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.ModificationKey;

import java.util.LinkedList;
import java.util.List;

public interface ISignalingPagedChunk extends OperationOwner {
    public enum LoadMoreOption {
        INIT, PREV, NEXT;
    };

    public Signal<ChunkElementsAddedData> getElementsAddedSignal();

    int getId();

    LinkedList<CollectionElement> getViewableElements();

    CollectionElement getViewableElement(int position);

    List<CollectionElement> getElementsClone();

    LinkedList<CollectionElement> getElements();

    String getPrevPage();

    String getNextPage();

    int currentSize();

    int totalSize();

    boolean isEmpty();

    boolean isComplete();

    int currentViewableSize();

    int pageSize();

    void loadMore(ModificationKey modificationKey, LoadMoreOption option) throws DistributionException;
}
