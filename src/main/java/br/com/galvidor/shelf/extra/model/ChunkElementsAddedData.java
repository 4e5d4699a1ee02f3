package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;

import java.util.List;

/**
 * Payload of a chunk's elements-added signal: the chunk, the elements added and where they went.
 */
public class ChunkElementsAddedData {
    /**
     * Which end of the chunk's element list the added elements were placed at.
     */
    public enum LocationAdded {
        FRONT, BACK
    }

    public final ISignalingPagedChunk chunk;
    public final List<CollectionElement> elementsAdded;
    public final LocationAdded locationAdded;

    public ChunkElementsAddedData(ISignalingPagedChunk chunk, List<CollectionElement> elementsAdded, LocationAdded locationAdded) {
        this.chunk = chunk;
        // Stored as passed, so later changes to the caller's list show in this payload.
        this.elementsAdded = elementsAdded;
        this.locationAdded = locationAdded;
    }
}
