/*
 * Asks a paged chunk of collection elements to load more entries using the chosen option, as one
 * background operation.
 */
package br.com.galvidor.shelf.extra.operation.collection;

import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;

public class CollectionLoadMoreElementsOperation extends Operation<Void>
{

    private final ISignalingPagedChunk _elements;
    private final ISignalingPagedChunk.LoadMoreOption _option;

    public CollectionLoadMoreElementsOperation(ISignalingPagedChunk elements, ISignalingPagedChunk.LoadMoreOption option)
    {
        super(true);
        _elements = elements;
        _option = option;
    }

    @Override
    protected void doWork() throws Throwable
    {
        // _key is not declared here; it comes from the Operation base class and is passed through
        // unchanged.
        _elements.loadMore(_key, _option);
    }

}
