package br.com.galvidor.shelf.extra.content;

import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;

/**
 * Orders load requests. A positive compareTo result means this request is more important than the
 * argument.
 */
public class LoadPriority implements Comparable<LoadPriority>
{
    private final ContentType _contentType;
    private final IContentLifecycle.LifecycleState _lifecycleState;
    private final int _subPriority;

    /**
     * Declaration order is used as the last tie-break, and earlier constants win. Reordering them
     * changes load order.
     */
    public enum ContentType {
        OVERLAY_VIEWPORT,
        TILE_VIEWPORT,
        OVERLAY,
        TILE_FOREGROUND,
        OVERLAY_BACKGROUND,
        TILE_BACKGROUND
    }

    public LoadPriority(ContentType contentType, IContentLifecycle.LifecycleState lifecycleState, int subPriority) {
        _contentType = contentType;
        _lifecycleState = lifecycleState;
        _subPriority = subPriority;
    }

    public int compareTo(LoadPriority loadPriority) {
        // A null argument ranks above this one.
        if (loadPriority == null) {
            return -1;
        }
        // Background tiles lose to every other type. Two background tiles fall through to the
        // rules below.
        if (_contentType == ContentType.TILE_BACKGROUND) {
            if (loadPriority._contentType != ContentType.TILE_BACKGROUND) {
                // if this is a background tile, and loadPriority is not, loadPriority is more important.
                return -1;
            }
        }
        else if (loadPriority._contentType == ContentType.TILE_BACKGROUND) {
            // if loadPriority is a background tile, loadPriority is less important.
            return 1;
        }
        // First priority is lifecycle state.
        if (_lifecycleState.ordinal() > loadPriority._lifecycleState.ordinal()) {
            // A higher lifecycle ordinal means lower priority.
            return -1;
        }
        else if (loadPriority._lifecycleState.ordinal() > _lifecycleState.ordinal()) {
            return 1;
        }
        // Second priority is the sub-priority within the same lifecycle state.
        int subpriorityDiff = _subPriority - loadPriority._subPriority;
        // Equal sub-priority falls back to content type. A lower ordinal gives a positive result,
        // meaning more important.
        if (subpriorityDiff == 0) {
            // Third priority is the content type.
            return loadPriority._contentType.ordinal() - _contentType.ordinal();
        } else if (subpriorityDiff > 0) {
            return 1;
        } else {
            return -1;
        }
    }

    @Override
    public String toString()
    {
        return "content type:" + _contentType + ", lifecycle state:" + _lifecycleState +
                ", sub priority:" + _subPriority;
    }

    ///
    /// Getters and setters
    ///

    public ContentType getContentType()
    {
        return _contentType;
    }

    public IContentLifecycle.LifecycleState getLifecycleState()
    {
        return _lifecycleState;
    }

    public int getSubPriority()
    {
        return _subPriority;
    }
}
