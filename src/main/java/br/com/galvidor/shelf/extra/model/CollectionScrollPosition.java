package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;

import com.google.common.base.Objects;

import java.util.List;

/**
 * Position within a collection: a window of viewable element indexes (left to right) around the
 * focused element, plus the focused element's name. Only the indexes and the name are stored; the
 * chunk and the viewable elements list are runtime references and are null after a database load.
 */
public class CollectionScrollPosition extends ScrollPosition {
    /**
     * Only the four non-transient fields are serialized.
     */
    private static final long serialVersionUID = 1L;

    private final int _leftIndex;
    private final int _rightIndex;
    private final int _focusIndex;
    private final String _focusEntityName;
    /**
     * Transient: both references are null after deserialization.
     */
    private final transient ISignalingPagedChunk _chunk;
    private final transient List<CollectionElement> _viewableElements;

    /**
     * A position known only by the name of the focused element.
     */
    public CollectionScrollPosition(String focusEntityName) {
        // The window and focus are all 0; only the name carries meaning.
        this(0, 0, 0, focusEntityName, null, null);
    }

    public CollectionScrollPosition(int leftIndex, int rightIndex, int focusIndex, String focusEntityName,
                                    ISignalingPagedChunk chunk, List<CollectionElement> viewableElements) {
        _leftIndex = leftIndex;
        _rightIndex = rightIndex;
        _focusIndex = focusIndex;
        _focusEntityName = focusEntityName;
        _chunk = chunk;
        _viewableElements = viewableElements;
    }

    public int getLeftIndex() {
        return _leftIndex;
    }

    public int getRightIndex() {
        return _rightIndex;
    }

    public int getFocusIndex() {
        return _focusIndex;
    }

    public String getFocusEntityName() {
        return _focusEntityName;
    }

    public ISignalingPagedChunk getChunk() {
        return _chunk;
    }

    public List<CollectionElement> getViewableElements() {
        return _viewableElements;
    }

    /**
     * Index of the element with the given name in the viewable elements, or -1.
     */
    public int getViewablePosition(String elementName) {
        // A null list or a null name gives -1.
        if (_viewableElements != null && elementName != null) {
            for (int i = 0; i < _viewableElements.size(); i++) {
                // Elements without a content element are skipped; with duplicate names the first
                // match wins.
                ContentElement<?> content = _viewableElements.get(i).getContentElement();
                if (content != null && elementName.equals(content.getName())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Same window, focus and name, over the same chunk and the same viewable elements list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class match, so a subclass instance never equals a CollectionScrollPosition.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        CollectionScrollPosition other = (CollectionScrollPosition) o;
        // Chunk and list are compared by identity. Equal indexes and name over another list
        // instance are unequal, and a deserialized position only equals one whose references are
        // also null.
        return _leftIndex == other._leftIndex
                && _rightIndex == other._rightIndex
                && _focusIndex == other._focusIndex
                && Objects.equal(_focusEntityName, other._focusEntityName)
                && _chunk == other._chunk
                && _viewableElements == other._viewableElements;
    }

    @Override
    public int hashCode() {
        // Leaves out chunk and list, which stays consistent with equals because equal positions
        // always share indexes and name.
        return Objects.hashCode(_leftIndex, _rightIndex, _focusIndex, _focusEntityName);
    }

    @Override
    public boolean equalsIntervalIndexWindow(ScrollPosition scrollPosition) {
        // Unlike equals, this accepts subclasses and ignores the name and references.
        if (!(scrollPosition instanceof CollectionScrollPosition)) {
            return false;
        }
        CollectionScrollPosition other = (CollectionScrollPosition) scrollPosition;
        return _leftIndex == other._leftIndex
                && _rightIndex == other._rightIndex
                && _focusIndex == other._focusIndex;
    }

    @Override
    public String toString() {
        return "[" + getClass().getSimpleName() + " left=" + _leftIndex + " focus=" + _focusIndex
                + " right=" + _rightIndex + " name=" + _focusEntityName + "]";
    }
}
