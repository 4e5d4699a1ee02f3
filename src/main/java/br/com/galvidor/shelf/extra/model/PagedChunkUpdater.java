/*
 * A mutable holder for a paged chunk and its load option, with public slots for the chunks merged
 * in before and after it and for the added elements.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;

import java.util.List;

public class PagedChunkUpdater {

	public ISignalingPagedChunk.LoadMoreOption loadOption;
	public ISignalingPagedChunk thisChunk;
	public ISignalingPagedChunk prevChunkMerged;
	public ISignalingPagedChunk nextChunkMerged;
	public List<CollectionElement> elementsAdded;
	
	public PagedChunkUpdater(ISignalingPagedChunk chunk, ISignalingPagedChunk.LoadMoreOption option) {
		this.loadOption= option;
    	this.thisChunk= chunk;
    	// These three stay null until a caller fills them in.
    	this.prevChunkMerged= null;
    	this.nextChunkMerged= null;
    	this.elementsAdded= null;
    }
}
