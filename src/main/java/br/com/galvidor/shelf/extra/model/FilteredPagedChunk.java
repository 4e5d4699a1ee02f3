/*
 * Wraps another signaling paged chunk and exposes only elements whose entity id is not mapped to
 * false in a visibility map, passing paging, loading, operation tracking and id straight to the
 * wrapped chunk. Filtered lists are built lazily on the first read or the first add signal,
 * whichever comes first. After that, a handler filters each batch the wrapped chunk adds and
 * re-dispatches it on this chunk's own signal. The two filtered lists are always locked in the
 * same order: all elements first, then viewable ones.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.exceptions.DistributionException;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;
import br.com.galvidor.shelf.extra.utils.ModificationKey;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FilteredPagedChunk implements ISignalingPagedChunk
{
  /**
   * Set once, under both list locks, so the existing elements are filtered exactly once.
   */
  private boolean _hasFiltered = false;
  /**
   * Every visible element, in the wrapped chunk's order; the viewable list below is the subset
   * whose isViewable returns true.
   */
  private LinkedList<CollectionElement> _filteredElements = new LinkedList<CollectionElement>();
  private LinkedList<CollectionElement> _filteredViewableElements = new LinkedList<CollectionElement>();
  
  private final ISignalingPagedChunk _unfilteredChunk;
  /**
   * May be null, which shows every element; an entity id missing from the map is also shown.
   */
  private final Map<String, Boolean> _visibilityMap;
  /**
   * Fires with this chunk as source and only the batch's visible elements, so listeners never see
   * hidden ones.
   */
  private final SignalFactory.SignalImpl<ChunkElementsAddedData> _elementsAddedSignal;
  
  public FilteredPagedChunk(ISignalingPagedChunk unfilteredChunk, Map<String, Boolean> visibilityMap, SignalFactory signalFactory)
  {
    _unfilteredChunk = unfilteredChunk;
    _visibilityMap = visibilityMap;
    _elementsAddedSignal = signalFactory.createSignal();
    
    // The handler is added before any filtering; elements arriving early trigger the initial pass
    // over the chunk's other elements, then are filtered through addElements.
    _unfilteredChunk.getElementsAddedSignal().add(_elementsAddedHandler);
  }
  
  // Lazily filters the elements already present in the unfiltered chunk, once.
  private void filterChunk()
  {
    synchronized(_filteredElements)
    {
      synchronized(_filteredViewableElements)
      {
        if(!_hasFiltered)
        {
          _hasFiltered = true;
          addElementsToBack(_unfilteredChunk.getElements());
        }
      }
    }
  }
  
  /**
   * Filters one batch from the wrapped chunk and returns data naming this chunk as source, keeping
   * the same location.
   */
  private ChunkElementsAddedData addElements(ChunkElementsAddedData addedData)
  {
    List<CollectionElement> filteredElements;
    
    if (addedData.locationAdded == ChunkElementsAddedData.LocationAdded.FRONT)
    {
      filteredElements = addElementsToFront(addedData.elementsAdded);
    }
    else
    {
      filteredElements = addElementsToBack(addedData.elementsAdded);
    }
    
    return new ChunkElementsAddedData(this, filteredElements, addedData.locationAdded);
  }
  
  private List<CollectionElement> addElementsToFront(List<CollectionElement> elements)
  {
    List<CollectionElement> filteredElements = new ArrayList<CollectionElement>();
    
    // Walks backwards and inserts each kept element at index 0, so order is kept: a batch [a, b]
    // goes in as b, then a, giving [a, b, ...old elements].
    for(int i = elements.size() - 1; i >= 0; --i)
    {
      CollectionElement element = elements.get(i);
      
      String entityId = element.getContentElement().getEntityId();
      
      if(_visibilityMap == null || !_visibilityMap.containsKey(entityId) || _visibilityMap.get(entityId))
      {
        filteredElements.add(0, element);
        _filteredElements.add(0, element);

        if (element.isViewable())
        {
          _filteredViewableElements.add(0, element);
        }
      }
    }
    
    return filteredElements;
  }
  
  private List<CollectionElement> addElementsToBack(List<CollectionElement> elements)
  {
    List<CollectionElement> filteredElements = new ArrayList<CollectionElement>();
    
    for(CollectionElement element : elements)
    {
      String entityId = element.getContentElement().getEntityId();
      
      // Same rule as the front path: skip only an element whose id is present and mapped to false.
      if(_visibilityMap != null && _visibilityMap.containsKey(entityId) && _visibilityMap.get(entityId) == false)
        continue;
      
      filteredElements.add(element);
      _filteredElements.add(element);
      
      if(element.isViewable())
        _filteredViewableElements.add(element);
    }
    
    return filteredElements;
  }
  

  @Override
  public boolean isEmpty()
  {
    return _unfilteredChunk.isEmpty();
  }

  @Override
  public boolean isComplete()
  {
    return _unfilteredChunk.isComplete();
  }

  @Override
  public int totalSize()
  {
    filterChunk();
    // Before the chunk is complete, further pages may still be hidden, so the wrapped total is
    // reported as is and can exceed the filtered count.
    if (isComplete())
    {
      synchronized(_filteredElements)
      {
        return _filteredElements.size();
      }
    }
    else
    {
      return _unfilteredChunk.totalSize();
    }
  }

  @Override
  public int pageSize()
  {
    return _unfilteredChunk.pageSize();
  }

  @Override
  public int currentSize()
  {
    filterChunk();
    synchronized(_filteredElements)
    {
      return _filteredElements.size();
    }
  }
  
  @Override
  public int currentViewableSize()
  {
    filterChunk();
    synchronized(_filteredViewableElements)
    {
      return _filteredViewableElements.size();
    }
  }

  @Override
  public void loadMore(ModificationKey key, LoadMoreOption loadMoreOption) throws DistributionException
  {
    _unfilteredChunk.loadMore(key, loadMoreOption);
  }

  @Override
  public int getId()
  {
    return _unfilteredChunk.getId();
  }

  @Override
  public CollectionElement getViewableElement(int index)
  {
    filterChunk();
    return _filteredViewableElements.get(index);
  }

  @Override
  public LinkedList<CollectionElement> getElements()
  {
    // Returns a copy taken under the lock, so callers can iterate while new batches are added.
    filterChunk();
    synchronized(_filteredElements)
    {
      return new LinkedList<CollectionElement>(_filteredElements);
    }
  }
  
  @Override
  public List<CollectionElement> getElementsClone()
  {
    return getElements();
  }

  @Override
  public LinkedList<CollectionElement> getViewableElements()
  {
    filterChunk();
    synchronized(_filteredViewableElements)
    {
      return new LinkedList<CollectionElement>(_filteredViewableElements);
    }
  }
  
  /**
   * Registered in the constructor. It holds both list locks for the whole dispatch, so readers
   * never see a batch half added.
   */
  private Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>()
  {
    @Override
    public void onDispatch(ChunkElementsAddedData addedData)
    {
      synchronized(_filteredElements)
      {
        synchronized(_filteredViewableElements)
        {
          // The wrapped chunk may already hold the new batch, so it is removed from the existing
          // elements before the first pass. Without this, a batch such as [c] arriving over [a, b,
          // c] would list c twice.
          if(!_hasFiltered)
          {
            _hasFiltered = true;
            List<CollectionElement> existing = new ArrayList<CollectionElement>(_unfilteredChunk.getElements());
            existing.removeAll(addedData.elementsAdded);
            addElementsToBack(existing);
          }
          // Dispatch happens while both locks are still held, so listeners run inside them.
          _elementsAddedSignal.dispatch(addElements(addedData));
        }
      }
    }
  };

  @Override
  public Signal<ChunkElementsAddedData> getElementsAddedSignal()
  {
    return _elementsAddedSignal;
  }

  @Override
  public String getPrevPage()
  {
    return _unfilteredChunk.getPrevPage();
  }

  @Override
  public String getNextPage()
  {
    return _unfilteredChunk.getNextPage();
  }

  @Override
  public Operation<?> getCurrentStateChangingOperation()
  {
    return _unfilteredChunk.getCurrentStateChangingOperation();
  }

  @Override
  public void registerOperation(Operation<?> operation)
  {
    _unfilteredChunk.registerOperation(operation);
  }

  @Override
  public void operationComplete(Operation<?> operation)
  {
    _unfilteredChunk.operationComplete(operation);
  }

  @Override
  public boolean validateKey(ModificationKey key)
  {
    return _unfilteredChunk.validateKey(key);
  }

  @Override
  public String toString()
  {
    return "[" + getClass().getSimpleName() + ":" + hashCode() + ", unfilteredChunk=" + _unfilteredChunk + "]"; 
  }
}
