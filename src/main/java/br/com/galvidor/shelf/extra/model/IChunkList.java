/*
 * Declares a list of paged chunks that signals when chunks are added, removed or merged. It
 * exposes a leading chunk, loads a chunk at a target, and applies updates through a
 * PagedChunkUpdater.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.collectionview.controller.LoadAtTarget;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;

import java.util.List;

public interface IChunkList
{
  Signal<ISignalingPagedChunk> getChunkAddedSignal();
  
  Signal<ISignalingPagedChunk> getChunkRemovedSignal();
  
  Signal<PropertyChange<IChunkList>> getChunkMergedSignal();
  
  List<ISignalingPagedChunk> getChunks();
  
  ISignalingPagedChunk getLeadingChunk();
  
  ISignalingPagedChunk loadAt(LoadAtTarget loadAt) throws Throwable;
  
  void handleUpdate(PagedChunkUpdater updater);
  
  void mergeChunkIfOverlapped(PagedChunkUpdater updater);
}
