/*
 * Pins one version of a collection as an ordered list of steps for OperationList to run, and
 * unpins the other versions of the same entity that carry a pin state. getItems builds the steps
 * in order: clear pin flags on those prior versions, move this collection into an in-progress pin
 * state, fetch its paged chunks, download its elements, mark it pinned, then unpin the prior
 * versions. The prior-version list is looked up once and cached, so the clearing steps and the
 * unpinning steps cover the same versions. Failures of the two download steps can move the
 * collection to PINNED_WITH_ERROR, and failures of the other steps are swallowed.
 */
package br.com.galvidor.shelf.extra.operation.pinning;

import br.com.galvidor.shelf.extra.collectionview.pinning.PinManager;
import br.com.galvidor.shelf.extra.collectionview.pinning.PinUtils;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.FilteredCollection;
import br.com.galvidor.shelf.extra.model.FilteredCollection.PinState;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationList;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.operation.exceptions.DistributionException;
import br.com.galvidor.shelf.extra.utils.DatabaseUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

// Pins a collection version and unpins its prior pinned versions.
public class PinCollectionOperationList extends OperationList {

    /**
     * Set by the injection adapter, and needed before getItems runs, since priorPinnedVersions
     * queries _databaseUtils.
     */
    @Inject DatabaseUtils _databaseUtils;
    @Inject OperationFactory _operationFactory;
    @Inject PinManager _pinManager;
    @Inject PinUtils _pinUtils;

    /**
     * Null until the first priorPinnedVersions call, then it holds the filtered list that later
     * calls reuse.
     */
    private List<FilteredCollection> _priorPinnedVersions;
    private final CollectionElement _collectionElement;
    private final FilteredCollection _collection;
    /**
     * Picks PIN_IN_PROGRESS_SILENT over PIN_IN_PROGRESS when the pin is started.
     */
    private final boolean _isSilent;

    public PinCollectionOperationList( CollectionElement collectionElement, FilteredCollection collection, boolean isSilent ) {
        _collectionElement = collectionElement;
        _collection = collection;
        _isSilent = isSilent;
    }

    public Collection getCollection() {
        return _collection;
    }

    // Prior versions will be unpinned by this operation list.
    private List<FilteredCollection> priorPinnedVersions() {
        if ( _priorPinnedVersions == null ) {
            // Queries by entity id and this version's id; entries are then removed through the
            // iterator, so the returned list must support Iterator.remove.
            _priorPinnedVersions = _databaseUtils.getOtherVersionFilteredCollections( _collection.getEntityId(), _collection.getId() );

            // Drop the versions that have no pin state set.
            Iterator<FilteredCollection> it = _priorPinnedVersions.iterator();
            while ( it.hasNext() ) {
                FilteredCollection fc = it.next();
                // Versions for which isPinStateSet(NONE) holds are dropped, and every other
                // version stays, whatever its pin state.
                if ( fc.isPinStateSet( PinState.NONE ) )
                {
                    it.remove();
                }
            }
        }

        return _priorPinnedVersions;
    }

    private List<OperationListItem> clearPinFlagsOnPriorVersions() {
        List<OperationListItem> ops = new ArrayList<>();

        for ( final FilteredCollection priorVersion : priorPinnedVersions() ) {
            ops.add( new OperationListItem() {

                @Override public boolean needsToPerformOperation() {
                    // Always needed: every version in the cached list gets its flags cleared, and
                    // the empty failure handler below means a failed clear is not acted on here.
                    return true;
                }

                @Override public Operation<OperationProgress> submitOperation() throws Exception {
                    // This operation is obtained from the version itself and resumed, while the
                    // factory-built download bucket further down is created and then started.
                    Operation op = priorVersion.getOrCreateClearPinFlagsOperation();
                    op.resume();
                    return op;
                }

                // Ignore errors.
                @Override public void onFailure( Operation op ) throws Exception {
                }
            } );
        }

        return ops;
    }


    // Unpins all prior versions.
    private List<OperationListItem> unpinPriorVersions() {
        List<OperationListItem> ops = new ArrayList<>();

        for ( final FilteredCollection priorVersion : priorPinnedVersions() ) {
            ops.add( new OperationListItem() {

                @Override public boolean needsToPerformOperation() {
                    return true;
                }

                @Override public Operation<OperationProgress> submitOperation() throws Exception {
                    // Unpinning goes through PinManager, one item per prior version, and these
                    // items sit at the very end of the list, after setPinned.
                    Operation op = _pinManager.unpinCollection( priorVersion );
                    // no waiting here
                    return op;
                }

                // Ignore errors.
                @Override public void onFailure( Operation op ) throws Exception {
                }
            } );
        }

        return ops;
    }

    @Override protected OperationListItem[] getItems() {
        OperationListItem setPinInProgress = new OperationListItem() {

            @Override public boolean needsToPerformOperation() {
                // Pinning starts from NONE or after a previous pin ended with an error.
                return _collection.isPinStateSet( PinState.NONE ) || _collection.isPinStateSet( PinState.PINNED_WITH_ERROR );
            }

            @Override public Operation<OperationProgress> submitOperation() throws Exception {
                // _isSilent selects which of the two in-progress states gets stored.
                Operation op = _collection.getOrCreateSetPinInProgressOperation( _isSilent );
                op.resume();
                return op;
            }

            // Ignore errors.
            @Override public void onFailure( Operation op ) throws Exception {
            }
        };

        OperationListItem downloadCollectionPagedChunks = new OperationListItem() {

            @Override public boolean needsToPerformOperation() {
                // This step, the element download and setPinned run only while the collection is
                // in one of the two in-progress states. So if the first step did not move it
                // there, for example because it was already PINNED, none of the three is needed.
                return _collection.isPinStateSet( PinState.PIN_IN_PROGRESS ) || _collection.isPinStateSet( PinState.PIN_IN_PROGRESS_SILENT );
            }

            @Override public Operation<OperationProgress> submitOperation() throws Exception {
                Operation op = _collection.getOrCreatePinPagedChunksOperation();
                op.resume();
                return op;
            }

            @Override public void onFailure( Operation op ) throws Exception {
                // Fail the pin process accordingly.
                PinCollectionOperationList.this.onFailure( op );
            }
        };

        OperationListItem downloadCollectionElements = new OperationListItem() {

            @Override public boolean needsToPerformOperation() {
                return _collection.isPinStateSet( PinState.PIN_IN_PROGRESS ) || _collection.isPinStateSet( PinState.PIN_IN_PROGRESS_SILENT );
            }

            @Override public Operation<OperationProgress> submitOperation() throws Exception {
                Operation op = _operationFactory.createCollectionElementsDownloadOperationBucket( _collectionElement, _collection );
                op.start();

                return op;
            }

            @Override public void onFailure( Operation op ) throws Exception {
                // Fail the pin process accordingly.
                PinCollectionOperationList.this.onFailure( op );
            }
        };

        OperationListItem setPinned = new OperationListItem() {

            @Override public boolean needsToPerformOperation() {
                return _collection.isPinStateSet( PinState.PIN_IN_PROGRESS ) || _collection.isPinStateSet( PinState.PIN_IN_PROGRESS_SILENT );
            }

            @Override public Operation<OperationProgress> submitOperation() throws Exception {
                Operation op = _collection.getOrCreateSetPinnedOperation();
                op.resume();
                return op;
            }

            // Ignore errors.
            @Override public void onFailure( Operation op ) throws Exception {
            }
        };

        // Assemble the array and return it. The last step is to unpin the prior versions.
        List<OperationListItem> operationListItems = clearPinFlagsOnPriorVersions();
        // Worked count: with two prior pinned versions the array holds 2 clear items, then this
        // version's four steps, then 2 unpin items, 8 in all; with no prior versions it holds just
        // the four.
        operationListItems.add( setPinInProgress );
        operationListItems.add( downloadCollectionPagedChunks );
        operationListItems.add( downloadCollectionElements );
        operationListItems.add( setPinned );
        // Built from the same cached list, so the versions cleared at the start are the ones
        // unpinned at the end.
        operationListItems.addAll( unpinPriorVersions() );

        return operationListItems.toArray( new OperationListItem[operationListItems.size()] );
    }

    // Marks the collection as PINNED_WITH_ERROR when an operation failed with a non-recoverable DistributionException.
    private void onFailure( Operation op ) throws Exception {
        // Only a DistributionException is examined; any other throwable, or none, leaves the pin
        // state as it is.
        Throwable throwable = op.getThrowable();
        if ( throwable instanceof DistributionException ) {
            // Set the collection to pinned with error if the exception is not recoverable.
            if ( !_pinUtils.isRecoverableException( (DistributionException)throwable ) ) {
                // Started and then waited on, so the state change is finished before this failure
                // handling returns.
                Operation operation = _collection.getOrCreateSetPinnedWithErrorOperation();
                operation.start();
                operation.waitForCompletion();
            }
        }
    }

    @Override public String getThreadDescription() {
        // Uses the collection's name, while the single pinning operations describe their thread by
        // collection id.
        return _collection.getName();
    }
}
