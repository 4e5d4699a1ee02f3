package br.com.galvidor.shelf.extra.collectionview.controller;

import br.com.galvidor.shelf.extra.collectionview.controller.NavigationController.ScrollDescriptor;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.ChunkElementsAddedData;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.CollectionScrollPosition;
import br.com.galvidor.shelf.extra.model.IChunkList;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.Signal.Handler;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.signal.SignalFactory.SignalImpl;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Tracks one scroll position for a collection element and keeps it tied to the focus element's
 * name, so the position survives element insertions and chunk merges. In COLLECTION_FRAGMENT mode
 * it is set through the setScrollPosition methods; in PINNING mode it only follows the element.
 */
public class CollectionScrollPositionManager
{
    // ---------------------------------------
    // Instance Variables
    // ---------------------------------------
    private final CollectionElement _collectionElement;
    /**
     * Always set by the constructor, so the handlers and getters below read it without a null
     * check.
     */
    private CollectionScrollPosition _scrollPosition = null;
    private final SignalImpl<PropertyChange<CollectionScrollPositionManager>> _scrollChangedSignal;

    /**
     * Decides whether this manager writes positions (COLLECTION_FRAGMENT) or only mirrors the
     * element's changes (PINNING); the setters throw in PINNING mode.
     */
    private final ScrollPositionManagerMode _managerMode;

    // ---------------------------------------
    // Public Classes and Enums
    // ---------------------------------------
    public enum ScrollPositionManagerMode {
        COLLECTION_FRAGMENT,
        PINNING,
    }

    // ---------------------------------------
    // Constructors
    // ---------------------------------------
    public CollectionScrollPositionManager(
            final CollectionElement collectionElement,
            final Collection collection,
            final ScrollPositionManagerMode managerMode,
            final SignalFactory signalFactory,
            final boolean isExecutingOpenTo)
    {
        _collectionElement = collectionElement;
        _managerMode = managerMode;
        _scrollChangedSignal = signalFactory.createSignal();

        // Set values common to both modes
        final IChunkList chunks = collection.getChunks();
        // Registered before the initial chunk is chosen, so a merge of any chunk is seen;
        // onDestroy removes it again.
        chunks.getChunkMergedSignal().add(_chunkMergedHandler);
        ISignalingPagedChunk initialChunk = null; // The chunk that the viewable position elements defined in
        ArrayList<CollectionElement> initialViewableElements = null;
        int initialChunkPos = 0; // The index position of the current element in the initialViewableElements list
        
        // If there is a previous scroll position, use its focus element name
        String initialContentName = null;
        // The instanceof check also screens out null, so with no earlier position the name stays
        // null and the leading chunk is used.
        if (_collectionElement.getScrollPosition() instanceof CollectionScrollPosition)
        {
            initialContentName = ((CollectionScrollPosition) _collectionElement.getScrollPosition()).getFocusEntityName();
        }
        
        // If requested, reset the scroll positions of all elements in all chunks.
        if (_managerMode == ScrollPositionManagerMode.COLLECTION_FRAGMENT
                && (Collection.ReadingPosition.RESET.equals(collection.getReadingPosition())
                        || _collectionElement.getCollection() == null))
        {
            // Cleared without persisting, because the new position is stored and persisted once at
            // the end of the constructor.
            for (final ISignalingPagedChunk chunk : chunks.getChunks())
            {
                for (final CollectionElement e : chunk.getElementsClone())
                {
                    e.setScrollPosition(null, new ScrollDescriptor(this, false), false);
                }
            }

            // Ignore the scroll position if openTo is specified.
            if (!collectionElement.isTopLevelCollection() &&
                    collection != null &&
                    collection.getOpenTo() == Collection.OpenTo.CONTENT_VIEW &&
                    !isExecutingOpenTo)
            {
                // The saved focus name is dropped so the search below is skipped and the position
                // starts at the leading chunk.
                initialContentName = null;
            }
        }

        if (initialContentName != null)
        {
            // Try and find the element that matches the existing element name
            // in all the paged chunks.
            for (final ISignalingPagedChunk chunk : chunks.getChunks())
            {
                // Copied so the index found here stays valid for the list handed to the scroll
                // position, even if the chunk changes later.
                final ArrayList<CollectionElement> elements = new ArrayList<>(chunk.getViewableElements());
                for (int i = 0; i < elements.size(); i++)
                {
                    // Compares the saved name with equals, so an element with a null name does not
                    // match.
                    if (initialContentName.equals(elements.get(i).getContentElement().getName()))
                    {
                        initialChunk = chunk;
                        initialChunkPos = i;
                        initialViewableElements = elements;
                        break;
                    }
                }

                // Stops at the first chunk with a match; if names repeat, earlier chunks win.
                if (initialChunk != null)
                {
                    break;
                }
            }
        }

        // If no value was found, start at the first element of the leading chunk
        if (initialChunk == null)
        {
            DpsLog.d(
                    DpsLogCategory.VIEW_CONTROLLER,
                    "Setting scroll position to beginning for content name %s and collection %s",
                    initialContentName,
                    collection.getId());

            initialChunkPos = 0;
            // With an empty leading chunk the focus name stays as it was, often null, and index 0
            // points at no element.
            initialChunk = collection.getLeadingChunk();
            initialViewableElements = new ArrayList(initialChunk.getViewableElements());

            if (initialChunk.currentViewableSize() > 0)
            {
                initialContentName = initialChunk.getViewableElement(0).getContentElement().getName();
            }
        }
        
        // Add a listener for element insertions to make sure the scroll position remains constant
        initialChunk.getElementsAddedSignal().add(_elementsAddedHandler);

        // Set the scroll position to the correct location
        _scrollPosition = new CollectionScrollPosition(
                initialChunkPos,
                initialChunkPos,
                initialChunkPos,
                initialContentName,
                initialChunk,
                initialViewableElements);

        // If more elements became viewable since the copy was taken, recompute the position of the focus element.
        if (initialChunk.getViewableElements().size() > initialViewableElements.size())
        {
            // Viewable elements can be added between the copy and the listener registration;
            // checking the size again after registering keeps such an insertion from being missed.
            _scrollPosition = getUpdatedScrollPositionWithFocusEntityName(
                    _scrollPosition, 
                    initialChunk,
                    new ArrayList<>(initialChunk.getViewableElements()));
        }

        // Mode-specific Logic
        if (_managerMode == ScrollPositionManagerMode.PINNING)
        {
            // Listen for scroll position changes on the pinned element
            _collectionElement.getChangedSignal().add(_scrollPositionChangeHandler);
        }
        else
        {
            // Store the scroll position on the element and persist it
            _collectionElement.setScrollPosition(_scrollPosition, new ScrollDescriptor(this, false), false);
            // Only COLLECTION_FRAGMENT mode writes to the element; a pinning manager writing back
            // would feed its own change handler.
            _collectionElement.backgroundPersist();
        }
    }

    // Save the table position when an element is added to an arbitrary viewable position
    private final Handler<ChunkElementsAddedData> _elementsAddedHandler = new Handler<ChunkElementsAddedData>()
    {

        @Override
        public void onDispatch(final ChunkElementsAddedData data)
        {
            CollectionScrollPosition oldScrollPosition = null;
            // Locks on this instance like the other blocks, so they exclude each other.
            synchronized (CollectionScrollPositionManager.this)
            {
                // Update the existing scroll position to its index. This method saves the existing focus entity name and
                // returns an updated focus position for this item.
                oldScrollPosition = _scrollPosition;
                // Keeps the focus on the same named element. For example, if 3 elements are
                // inserted before the focus at index 5, the focus moves to 8 and the window keeps
                // its width.
                _scrollPosition = getUpdatedScrollPositionWithFocusEntityName(
                        oldScrollPosition,
                        data.chunk,
                        new ArrayList(data.chunk.getViewableElements()));
            }

            DpsLog.d(
                DpsLogCategory.VIEW_CONTROLLER,
                "Elements added to the chunk. Updating scroll position from %s <<< TO >>> %s.",
                oldScrollPosition,
                _scrollPosition);
            _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(
                    CollectionScrollPositionManager.this,
                    "scrollPosition",
                    oldScrollPosition,
                    _scrollPosition,
                    new ScrollDescriptor(CollectionScrollPositionManager.this, false)));

        }
    };

    // In pinning mode, follow the scroll position changes of the collection element
    private final Handler<List<PropertyChange<CollectionElement>>> _scrollPositionChangeHandler = new Handler<List<PropertyChange<CollectionElement>>>()
    {

        @Override
        public void onDispatch(final List<PropertyChange<CollectionElement>> changes)
        {
            for (final PropertyChange<CollectionElement> change : changes)
            {
                // Only scrollPosition changes matter; other property changes in the same batch are
                // skipped.
                if (!"scrollPosition".equals(change.getPropertyName()))
                {
                    continue;
                }

                final CollectionScrollPosition oldScrollPosition;
                final CollectionScrollPosition newScrollPosition = (CollectionScrollPosition) change.getNewValue();

                // Stop if the new position has no viewable elements
                if (newScrollPosition == null || newScrollPosition.getViewableElements() == null)
                {
                    // break, not continue, so any later changes in this batch are dropped as well.
                    break;
                }

                // Set the values and throw the change to make sure listeners respond
                synchronized (CollectionScrollPositionManager.this)
                {
                    oldScrollPosition = _scrollPosition;
                    _scrollPosition = newScrollPosition;
                }

                _scrollChangedSignal.dispatch(
                    new PropertyChange<CollectionScrollPositionManager>(
                        CollectionScrollPositionManager.this,
                        "scrollPosition",
                        oldScrollPosition,
                        newScrollPosition,
                        new ScrollDescriptor(CollectionScrollPositionManager.this, false)));
            }
        }
    };

    // Move the elements-added listener to the merged chunk
    private final Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Handler<PropertyChange<IChunkList>>()
    {
        @Override
        public void onDispatch(final PropertyChange<IChunkList> change)
        {
            // Switch the reference to the chunks to always use the loaded one
            final ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) change.getOldValue();
            final ISignalingPagedChunk newChunk = (ISignalingPagedChunk) change.getNewValue();

            synchronized (CollectionScrollPositionManager.this)
            {
                // Verify if the current scroll position chunk needs to be updated
                final CollectionScrollPosition oldScrollPosition = _scrollPosition;
                // The handler moves only when the merged-away chunk is the one being tracked; the
                // position is moved onto the merged chunk as well.
                if (oldScrollPosition.getChunk() == oldChunk)
                {
                    oldScrollPosition.getChunk().getElementsAddedSignal().remove(_elementsAddedHandler);
                    newChunk.getElementsAddedSignal().add(_elementsAddedHandler);
                    _scrollPosition = getUpdatedScrollPositionWithFocusEntityName(oldScrollPosition, newChunk, new ArrayList<>(newChunk.getViewableElements()));
                    return;
                }
            }

        }
    };

    // ---------------------------------------
    // Public Methods
    // ---------------------------------------
    public void setScrollPosition(CollectionScrollPosition newScrollPosition, ScrollDescriptor descriptor, boolean forceSignalDispatch, boolean forceSetToNewScrollPosition)
    {
        if (_managerMode == ScrollPositionManagerMode.PINNING)
        {
            throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
        }

        final CollectionScrollPosition oldScrollPosition;
        boolean changed = false;

        synchronized (CollectionScrollPositionManager.this)
        {
            oldScrollPosition = _scrollPosition;
            // Compares by identity: a position built on a stale list copy is moved by focus name
            // onto the current list before it is stored.
            if (!forceSetToNewScrollPosition && oldScrollPosition.getViewableElements() != newScrollPosition.getViewableElements())
            {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Attempted to set a scroll position using an old set of viewable elements.");
                newScrollPosition = getUpdatedScrollPositionWithFocusEntityName(
                        newScrollPosition,
                        oldScrollPosition.getChunk(),
                        oldScrollPosition.getViewableElements());
            }

            // If there is a change the signal must get dispatched
            if (!oldScrollPosition.equals(newScrollPosition) || forceSetToNewScrollPosition)
            {
                // Only count it as a change if the index window moved.
                changed = !oldScrollPosition.equalsIntervalIndexWindow(newScrollPosition);

                _scrollPosition = newScrollPosition;
            }
        }

        // Send this change out to signal listeners
        if (changed || forceSignalDispatch || forceSetToNewScrollPosition)
        {
            // A null descriptor is passed to the element, while the caller's descriptor goes only
            // to this manager's listeners.
            _collectionElement.setScrollPosition(newScrollPosition, null, forceSignalDispatch);
            _scrollChangedSignal.dispatch(
                new PropertyChange<CollectionScrollPositionManager>(
                    this,
                    "scrollPosition",
                    oldScrollPosition,
                    _scrollPosition,
                    descriptor));
        }
    }

    public synchronized CollectionScrollPosition getScrollPosition()
    {
        return _scrollPosition;
    }

    public void setScrollPosition(final String elementName, final ScrollDescriptor descriptor)
    {
        if (_managerMode == ScrollPositionManagerMode.PINNING)
        {
            throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
        }

        final CollectionScrollPosition oldPosition;
        final CollectionScrollPosition newPosition;
        synchronized (CollectionScrollPositionManager.this)
        {
            oldPosition = _scrollPosition;

            // Find the element with this name in the current viewable elements.
            int newPositionValue = oldPosition.getViewablePosition(elementName);
            // An unknown name leaves the position unchanged and sends no signal.
            if (newPositionValue == -1)
            {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Failed to scroll to element. Element not found %s", elementName);
                return;
            }

            // Set the scroll position to the correct location
            _scrollPosition = new CollectionScrollPosition(
                newPositionValue,
                newPositionValue,
                newPositionValue,
                elementName,
                oldPosition.getChunk(),
                oldPosition.getViewableElements());
            newPosition = _scrollPosition;
        }

        // Dispatch the signal after if the position changed
        if (oldPosition != newPosition)
        {
            _collectionElement.setScrollPosition(newPosition, null, false);
            _scrollChangedSignal.dispatch(
                new PropertyChange<CollectionScrollPositionManager>(
                        CollectionScrollPositionManager.this,
                        "scrollPosition",
                        oldPosition,
                        newPosition,
                        descriptor));
        }
    }

    public void setScrollPosition(final CollectionElement element, final ScrollDescriptor descriptor, boolean forceSignalDispatch)
    {
        if (_managerMode == ScrollPositionManagerMode.PINNING)
        {
            throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
        }

        // If there is a name use that, if not use the index
        final String elementName = element.getContentElement().getName();
        // With no name, the element's own index is used, and the position gets a null focus name;
        // a later insertion then resets it to 0.
        if (elementName == null)
        {
            // Set the exact scroll position value
            final int position = element.getIndex();
            final CollectionScrollPosition scrollPosition;
            synchronized (CollectionScrollPositionManager.this)
            {
                // Set the scroll position to the correct location
                final CollectionScrollPosition oldPosition = _scrollPosition;
                scrollPosition = new CollectionScrollPosition(
                        position,
                        position,
                        position,
                        null,
                        oldPosition.getChunk(),
                        oldPosition.getViewableElements());
            }
            // Not forced, so a stale list copy is moved onto the current list before it is stored.
            setScrollPosition(scrollPosition, descriptor, forceSignalDispatch, false);
        }
        else
        {
            setScrollPosition(elementName,descriptor);
        }
    }

    public Signal<PropertyChange<CollectionScrollPositionManager>> getPositionChangedSignal()
    {
        return _scrollChangedSignal;
    }

    // ---------------------------------------
    // Protected Methods
    // ---------------------------------------
    protected CollectionScrollPosition getUpdatedScrollPositionWithFocusEntityName(
            final CollectionScrollPosition previousPosition,
            final ISignalingPagedChunk newChunk,
            final List<CollectionElement> newViewableElements)
    {
        CollectionScrollPosition updatedPosition = null;

        final String focusEntityName = previousPosition.getFocusEntityName();
        // With no name there is nothing to track, so the window falls back to index 0.
        if (focusEntityName == null)
        {
            DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Previous scroll position did not contain a content element id. Resetting scroll position.");
            updatedPosition = new CollectionScrollPosition(0, 0, 0, null, newChunk, newViewableElements);
        }
        else
        {
            // The previous scroll position contained a focus element name. Use that.
            final int focusIndex = getViewablePosition(focusEntityName, newViewableElements);
            // A name not found gives -1 and also falls back to index 0, dropping the focus name.
            if (focusIndex < 0 || focusIndex >= newViewableElements.size())
            {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Viewable position is outside the bounds of the chunk. Resetting scroll position.");
                final int CENTER_INDEX = 0;
                updatedPosition = new CollectionScrollPosition(CENTER_INDEX, CENTER_INDEX, CENTER_INDEX, null, newChunk, newViewableElements);
            }
            else
            {
                // Keeps the window's offsets around the focus. For example, with left 2, focus 4,
                // right 7 and the focus moving to 10, the new window is 8 to 13; the left edge can
                // go below 0 when the focus lands near the start.
                final int leftDelta = previousPosition.getFocusIndex() - previousPosition.getLeftIndex();
                final int rightDelta = previousPosition.getRightIndex() - previousPosition.getFocusIndex();
                updatedPosition = new CollectionScrollPosition(
                            focusIndex - leftDelta,
                            focusIndex + rightDelta,
                            focusIndex,
                            previousPosition.getFocusEntityName(),
                            newChunk,
                            newViewableElements);
            }
        }

        return updatedPosition;
    }

    /**
     * Returns the position of an element with a given name in a list of elements.
     *
     * @param elementName The name of the element to find the position of.
     * @param viewableElements The elements to search.
     * @return A position of 0 or greater if found, -1 otherwise.
     */
    protected int getViewablePosition(final String elementName, final List<CollectionElement> viewableElements)
    {
        int pos = 0;
        for (final CollectionElement element : viewableElements)
        {
            // Compares each element's name null-safely, so a null element name does not throw.
            if (Objects.equals(element.getContentElement().getName(), elementName))
            {
                return pos;
            }
            pos++;
        }

        // Element was not found, return Not Found.
        return -1;
    }

    public synchronized void onDestroy()
    {
        ((Collection) _collectionElement.getContentElement()).getChunks().getChunkMergedSignal().remove(_chunkMergedHandler);
        if (_managerMode == ScrollPositionManagerMode.PINNING)
        {
            _collectionElement.getChangedSignal().remove(_scrollPositionChangeHandler);
        }
        // Removes from the chunk of the current position, which a merge moves along with the
        // handler.
        _scrollPosition.getChunk().getElementsAddedSignal().remove(_elementsAddedHandler);
    }
}
