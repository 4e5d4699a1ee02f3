package br.com.galvidor.shelf.extra.utils;

import java.util.Iterator;
import java.util.List;

/**
 * Simple iterator class, useful for traversing issues and articles
 * Basic functionality includes:
 * <li>Wrapping around or not around</li>
 * <li>Traversing outward with either side first</li>
 * <li>Traversing a list in the usual forward direction</li>
 */
public class DpsIterator<T> implements Iterator<T>
{
    //Define the traversal behavior
    public enum TraversalType 
    {
        /**
         * Each outward step alternates sides; this type takes the higher side first.
         */
        OUTWARD_HIGH_INDEX_FIRST, //Go to higher index & then go outwards
        OUTWARD_LOW_INDEX_FIRST, //Go to lower index & then go outwards
    }

    /*
     * PRIVATE MEMBERS
     */
    private int _currentIndex          = 0;
    /**
     * Indices from first to last inclusive are returned in ascending order before outward
     * traversal begins.
     */
    private final int _firstInitialIndex; //starting position
    private final int _lastInitialIndex; //starting position
    private int _backwardCounter       = 0;
    private int _forwardCounter        = 0;
    /**
     * Also caps traversal: once every item outside the initial range is reached, next sets the index to -1.
     */
    private int _numIterations         = 0; //number of outward steps taken
    private final List<T> _list;
    private final TraversalType _traversalType;
    private final boolean _wrapsAround;

    /*
     * CONSTRUCTORS
     */
    /**
     * Main Constructor for DpsIterator
     *
     * @param list List of items to iterate over
     * @param initialIndex initial starting index to use
     * @param recursive true if iterator should wrap around or not
     * @param traversalType The traversal behavior for finding the next adjacent element 
     */
    public DpsIterator(List<T> list, int initialIndex, TraversalType traversalType, final boolean recursive)
    {
        this(list, initialIndex, initialIndex, traversalType, recursive);
    }

    private DpsIterator(List<T> list, int firstInitialIndex, int lastInitialIndex, TraversalType traversalType, final boolean recursive)
    {
        if(list == null)
            throw new IllegalArgumentException("List must not be null");

        // An empty list skips index checks, and hasNext then returns false at once.
        if(!list.isEmpty())
        {
            if(firstInitialIndex < 0 || firstInitialIndex >= list.size())
                throw new IllegalArgumentException("First index " + firstInitialIndex + " is not contained within the list size " + list.size());

            if(lastInitialIndex < 0 || lastInitialIndex >= list.size())
                throw new IllegalArgumentException("Last index " + lastInitialIndex + " is not contained within the list size " + list.size());

            if(lastInitialIndex < firstInitialIndex )
                throw new IllegalArgumentException("Last index " + lastInitialIndex + " must be greater than or equal to first index " + firstInitialIndex);
        }

        this._firstInitialIndex = firstInitialIndex;
        this._lastInitialIndex = lastInitialIndex;
        this._list = list;
        // Starts at the first index; the backward counter begins there and the forward counter at
        // the last.
        this._currentIndex = this._backwardCounter = this._firstInitialIndex;
        this._forwardCounter = this._lastInitialIndex;
        this._traversalType = traversalType;
        this._wrapsAround = recursive;
    }

    /*
     * PUBLIC METHODS
     */
    //Returns true while the current index is within the bounds of the list
    public boolean hasNext()
    {
        boolean result = this._currentIndex >= 0 && this._currentIndex < this._list.size();
        return result;
    }

    public T next()
    {
        // Throws if called when hasNext is false, because the index is then out of range.
        T result = _list.get(_currentIndex);

        // Walks the initial range upward; the last index itself falls through to the outward step.
        if(_currentIndex >= _firstInitialIndex && _currentIndex < this._lastInitialIndex)
        {
            ++_currentIndex;
        }
        else
        {
            switch (this._traversalType) 
            {
                case OUTWARD_LOW_INDEX_FIRST:
                case OUTWARD_HIGH_INDEX_FIRST:
                    // Example: size 5, start 2, low first, no wrap gives 2,1,3,0,4; when the
                    // counter reaches the remaining item count, the index becomes -1.
                    _currentIndex = _numIterations >= _list.size() - 1 - (_lastInitialIndex - _firstInitialIndex) ? -1 :getNextIndex();
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported traversal type: " + this._traversalType);
            }
        }

        return result;
    }

    /**
     * Get the index of the next item in the list. If there is no next item, the index will be -1.
     *
     * @return the index
     */
    public int getIndexOfNextItem()
    {
        return this.hasNext() ? this._currentIndex : -1;
    }

    /**
     * Removal of an element is not implemented
     */
    public void remove()
    {
        throw new UnsupportedOperationException("Remove is not implemented.");
    }

    /*
     * PRIVATE METHODS
     */
    private int getNextIndex()
    {
        int nextIndex = 0;
        switch(this._traversalType) 
        {
            case OUTWARD_LOW_INDEX_FIRST:
                // Post-increment: even counts move backward, odd counts move forward.
                if(_numIterations++ % 2 == 0)
                {
                    nextIndex = --_backwardCounter;
                }
                else
                {
                    nextIndex = ++_forwardCounter;
                }
                break;
            case OUTWARD_HIGH_INDEX_FIRST:   //Note that for both types most of the logic is the same.  The difference is the order that backwardCounter and forwardCounter are checked
                if(_numIterations++ % 2 == 0)
                {
                    nextIndex = ++_forwardCounter;
                }
                else
                {
                    nextIndex = --_backwardCounter;
                }
                break;
            default:
                throw new UnsupportedOperationException("Unsupported traversal type: " + this._traversalType);
        }
        
        //Wrap around if the index leaves the list bounds,
        //otherwise continue on the other side.
        if(nextIndex < 0) 
        {
            // Example: size 5, nextIndex -1 wraps to 4.
            if(_wrapsAround)
            {
                nextIndex = nextIndex + _list.size(); //wrap to the end
            }
            else
            {
                // Without wrapping, one side is exhausted, so the step goes to the other side. The
                // result can still fall out of range, which ends hasNext.
                nextIndex = ++_forwardCounter; //Continue forward instead
            }
        }
        else if(nextIndex >= _list.size()) 
        {
            if (_wrapsAround)
            {
                // Example: size 5, nextIndex 5 wraps to 0.
                nextIndex = nextIndex % _list.size(); //wrap to the start
            }
            else
            {
                nextIndex = --_backwardCounter; //Continue backward instead
            }
        }

        return nextIndex;
    }
}
