/*
 * Holds the mutable per-item state that PeekabooView reads when drawing its debug panel. That
 * state covers the item's controller and position, its lifecycle, and whether and how its download
 * ran.
 */
package br.com.galvidor.shelf.extra.placeholder.peekaboo;

import br.com.galvidor.shelf.extra.collectionview.controller.AbstractEntityViewController;
import br.com.galvidor.shelf.extra.collectionview.controller.WindowLocation;
import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationProgress;

public class PeekabooInfo {

    public AbstractEntityViewController viewController;
    public int currentCollectionSize;
    public WindowLocation location;
    public IContentLifecycle.LifecycleState state;

    // downloadInfo:
    public boolean downloaded;
    public Long downloadStartTime;
    public Long downloadDuration;
    
    public Operation<OperationProgress> operation;

    /**
     * The start time and duration begin at 0L rather than null, and PeekabooView shows "DL_Dur:
     * N/A" while the duration is still 0.
     */
    public PeekabooInfo() {
        viewController = null;
        currentCollectionSize = 0;
        downloaded = false;
        downloadStartTime = 0L;
        downloadDuration = 0L;
        operation = null;
        location = null;
        state = null;
    }

}
