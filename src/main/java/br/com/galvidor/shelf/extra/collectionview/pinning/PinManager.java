package br.com.galvidor.shelf.extra.collectionview.pinning;

import android.app.Activity;
import android.net.NetworkInfo;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.analytics.CollectionEvents;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.FilteredCollection;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.operation.OperationState;
import br.com.galvidor.shelf.extra.operation.pinning.PinCollectionOperationList;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.ActivityLifecycleService;
import br.com.galvidor.shelf.extra.utils.DatabaseUtils;
import br.com.galvidor.shelf.extra.utils.ExceptionUtils;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.PreferencesService;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A class for managing the pinning of {@link FilteredCollection}s.
 * This manager keeps track of all operations and their associated {@link FilteredCollection}s. A caller is able to
 * {@link #pinCollection(br.com.galvidor.shelf.extra.model.joins.CollectionElement, br.com.galvidor.shelf.extra.model.FilteredCollection, boolean)}
 * a {@link FilteredCollection} or {@link #unpinCollection(br.com.galvidor.shelf.extra.model.FilteredCollection)} a {@link FilteredCollection}.
 * <p/>
 * A stack is used to keep track of the order in which {@link FilteredCollection}s were requested to be pinned. Only the
 * {@link Operation} at the top of the stack is run at any given time. The other {@link Operation}s in the stack
 * are paused.
 *
 */
@Singleton
public class PinManager {

    private final OperationFactory _operationFactory;
    private final BackgroundExecutor _executor;
    private final SignalFactory.SignalImpl<FilteredCollection> _operationAddedSignal;
    private final PreferencesService _preferenceService;
    private final Map<Collection, PinCollectionOperationList> _pendingPinOperationsMap = new HashMap<Collection, PinCollectionOperationList>();
    private final Stack<CollectionToPin> _pendingCollectionsStack = new Stack<CollectionToPin>();

    private final DatabaseUtils _databaseUtils;

    private final CollectionEvents _collectionEvents;

    private final ExceptionUtils _exceptionUtils;

    private final PinUtils _pinUtils;

    private final NetworkUtils _networkUtils;

    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(final PropertyChange<NetworkUtils> networkUtilsPropertyChange) {
            final NetworkInfo oldValue = (NetworkInfo) networkUtilsPropertyChange.getOldValue();
            final NetworkInfo newValue = (NetworkInfo) networkUtilsPropertyChange.getNewValue();
            // Retries only on a change from disconnected, or no network, to connected. Changes
            // between two connected networks are ignored.
            if ((oldValue == null || !oldValue.isConnected()) && newValue != null && newValue.isConnected()) {
                DpsLog.d(DpsLogCategory.PINNING, "We're back online. Retrying pinning Operation if necessary.");
                retryPinningIfNecessary();
            }
        }
    };

    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(final Activity activity) {
            // Only a resumed CollectionActivity triggers a retry; other activities are ignored.
            if (activity instanceof CollectionActivity) {
                DpsLog.d(DpsLogCategory.PINNING, "Activity resumed. Retrying pinning Operation if necessary.");
                retryPinningIfNecessary();
            }
        }
    };

    @Inject
    public PinManager(final OperationFactory operationFactory,
                      final BackgroundExecutor executor,
                      final SignalFactory signalFactory,
                      final NetworkUtils networkUtils,
                      final ActivityLifecycleService activityLifecycleService,
                      final DatabaseUtils databaseUtils,
                      final PreferencesService preferenceService,
                      final CollectionEvents collectionEvents,
                      final ExceptionUtils exceptionUtils,
                      final PinUtils pinUtils) {
        _operationFactory = operationFactory;
        _executor = executor;
        _databaseUtils = databaseUtils;
        _collectionEvents = collectionEvents;
        _exceptionUtils = exceptionUtils;
        _pinUtils = pinUtils;
        _networkUtils = networkUtils;
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
        _operationAddedSignal = signalFactory.createSignal();
        _preferenceService = preferenceService;
        // In preflight mode with no stored account, all pins are cleared and no pins are resumed.
        // Otherwise in-progress pins from a previous run are restored in the background.
        if (MainApplication.isPreflight() &&
                _preferenceService.getString("PreflightAccountInfo") == null) {
            unpinAllCollections();
        } else {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Every collection whose pin state is not NONE, sorted by lastAccessedTime.
                    // Each resumed pin is pushed on top, so the last one in this order ends up
                    // running and the others are paused.
                    final List<FilteredCollection> filteredCollectionsWithPinState = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", true);
                    DpsLog.d(DpsLogCategory.PINNING, "Found %d collection(s) that have a pin state", filteredCollectionsWithPinState.size());
                    for (final FilteredCollection collection : filteredCollectionsWithPinState) {

                        // Collections that are no longer entitled are unpinned rather than
                        // resumed. Pinned collections that are no longer in progress are left
                        // untouched.
                        if (!collection.isEntitled(true)) {
                            unpinCollection(collection);
                        } else if (collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS) ||
                                collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT)) {
                            final List<CollectionElement> collectionElements = _databaseUtils.getCollectionElementsWithContentElement(collection);
                            // Pinning needs a CollectionElement, and the first one found is used.
                            // With none, the collection keeps its in-progress state but is not put
                            // back on the stack.
                            if (!collectionElements.isEmpty()) {
                                DpsLog.d(DpsLogCategory.PINNING, "Resuming pinning of FilteredCollection %s", collection.getId());
                                // The silent flag is restored from the stored
                                // PIN_IN_PROGRESS_SILENT state, so a silent pin stays silent after
                                // restart.
                                pinCollection(collectionElements.get(0), collection, collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT));
                            } else {
                                DpsLog.e(DpsLogCategory.PINNING, "Failed to find a CollectionElement containing a PIN_IN_PROGRESS Collection. Unable to resume pinning. %s", collection.getId());
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Pause the current pinning operation.
     */
    public synchronized void pauseDownloads() {
        // Acts only on the top item, since it is the only one that runs. Lower items are already
        // paused.
        if (!_pendingCollectionsStack.isEmpty()) {
            final CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
            final PinCollectionOperationList operation = _pendingPinOperationsMap.get(collectionToPin.collection);
            if (operation == null) {
                DpsLog.w(DpsLogCategory.PINNING, "Unable to pause pin Operation. Could not locate operation for FilteredCollection %s", collectionToPin.collection.getId());
            } else {
                DpsLog.d(DpsLogCategory.PINNING, "Pausing pin manager download for FilteredCollection %s", collectionToPin.collection.getId());
                operation.pause();
            }
        } else {
            DpsLog.v(DpsLogCategory.PINNING, "Pin manager received pause request. Nothing to pause in pin manager.");
        }
    }

    /**
     * Resume the current pinning operation.
     */
    public synchronized void resumeDownloads() {
        // Resumes only the top item, so the one-running-operation rule holds.
        if (!_pendingCollectionsStack.isEmpty()) {
            final CollectionToPin collectionToPin = _pendingCollectionsStack.peek();
            final PinCollectionOperationList operation = _pendingPinOperationsMap.get(collectionToPin.collection);
            if (operation == null) {
                DpsLog.w(DpsLogCategory.PINNING, "Unable to resume pin Operation. Could not locate operation for FilteredCollection %s", collectionToPin.collection.getId());
            } else {
                DpsLog.d(DpsLogCategory.PINNING, "Resuming pin manager download for FilteredCollection %s", collectionToPin.collection.getId());
                operation.resume();
            }
        } else {
            DpsLog.v(DpsLogCategory.PINNING, "Pin manager received resume request. Nothing to resume in pin manager.");
        }
    }

    /**
     * Request the {@link FilteredCollection} {@code collection} to be <em>pinned</em>, that is to perform any
     * necessary download operations for its content.
     * <p/>
     * If there is a pin operation associated with this {@code collection} it is moved to the top of the stack and
     * resumed, or replaced by a new operation if it had failed. If there is no operation associated with this
     * {@code collection}, a new pin operation is created, pushed on top of the stack and started.
     * <p/>
     * The operation that was previously at the top of the stack is paused.
     * @param collectionElement The {@link CollectionElement} associated with {@code collection}, passed on to the
     *                          created pin operation.
     * @param collection The {@link FilteredCollection} to pin.
     * @param isSilent {@code true} if this pinning operation should be "silent", i.e. no completion or failure
     *                 notifications are shown for it.
     * @return The new {@link Operation} if a new {@link Operation} was started or the existing {@link Operation} if the
     * pin operation was found, resumed and moved to the top of the stack.
     */
    public synchronized Operation pinCollection(final CollectionElement collectionElement, final FilteredCollection collection, final boolean isSilent) {

        final String collectionId = collection.getId();
        DpsLog.i(DpsLogCategory.PINNING, "Requesting FilteredCollection become pinned: %s", collectionId);
        Operation returnedOperation = null;
        boolean createNewPinOperation = false;

        FilteredCollection collectionToPauseResume = null;

        CollectionToPin itemToMoveToTop = null;

        Operation operationToMoveToTop = null;
        // Check to see if this FilteredCollection is already in the stack.
        int index;
        // Walks from the top down and compares by reference, not equals(). A different
        // FilteredCollection instance with the same id is therefore treated as a new pin. The
        // matching index is kept for the remove(index) below.
        for (index = _pendingCollectionsStack.size() - 1; index >= 0; index--) {
            final CollectionToPin itemToCheck = _pendingCollectionsStack.get(index);
            if (itemToCheck.collection == collection) {
                itemToMoveToTop = itemToCheck;
                operationToMoveToTop = _pendingPinOperationsMap.get(itemToMoveToTop.collection);
                DpsLog.d(DpsLogCategory.PINNING, "Found matching FilteredCollection at index %d for FilteredCollection %s", index, collectionId);
                if (operationToMoveToTop == null) {
                    DpsLog.w(DpsLogCategory.PINNING, "Found a matching FilteredCollection but not a matching Operation when trying to pin FilteredCollection %s", collectionId);
                }
                break;
            }
        }

        boolean resumeNewOperation = false;
        boolean movedOperationToTop = false;
        // A stack entry with no map entry is handled as if nothing were found. A new
        // CollectionToPin is pushed, and the older entry stays where it was in the stack.
        if (itemToMoveToTop == null || operationToMoveToTop == null) {
            // Does not exist
            DpsLog.d(DpsLogCategory.PINNING, "Matching Operation was not found in the stack. Starting a new pin Operation for collection %s", collectionId);
            createNewPinOperation = true;

            itemToMoveToTop = new CollectionToPin(collectionElement, collection, isSilent);

            // Pause the top operation in the pending stack
            if (!_pendingCollectionsStack.isEmpty()) {
                collectionToPauseResume = _pendingCollectionsStack.peek().collection;
            }
            _pendingCollectionsStack.push(itemToMoveToTop);
            resumeNewOperation = true;

            // Called on every push. Monitoring is stopped only in
            // removeCollectionAndBeginNextPinInStack once the stack is empty.
            _networkUtils.monitorNetworkState(this);
        } else {
            // Check whether this pin operation is already at the top of the stack
            if (_pendingCollectionsStack.peek().collection == itemToMoveToTop.collection) {
                movedOperationToTop = true;
            }

            // This Collection is in the stack - it is considered pending.
            if (!movedOperationToTop) {
                collectionToPauseResume = _pendingCollectionsStack.peek().collection;

                // Remove by the index found above, then push, so the item moves to the top while
                // the relative order of the others is kept. Example: stack [A, B, C] with B pinned
                // again becomes [A, C, B], and C is paused.
                _pendingCollectionsStack.remove(index);
                _pendingCollectionsStack.push(itemToMoveToTop);
            }

            // The existing CollectionToPin is reused. setOperation below attaches new handlers to
            // the new operation, and the removed map entry makes the old operation's late
            // callbacks fail the identity check.
            if (operationToMoveToTop.getState() == OperationState.FAILED) {
                // A failed operation cannot be resumed, so it is replaced by a new one.
                DpsLog.d(DpsLogCategory.PINNING, "Matching Operation previously failed to pin. Creating a new Operation for collection %s", collectionId);
                // Removed before the new operation is created so that, from here on, the map never
                // points at the failed operation.
                _pendingPinOperationsMap.remove(itemToMoveToTop.collection);
                createNewPinOperation = true;
                resumeNewOperation = true;
            } else {
                DpsLog.d(DpsLogCategory.PINNING, "Resuming Operation with state %s and was not at the top of the stack for collection %s", operationToMoveToTop.getState(), collectionId);
                operationToMoveToTop.resume();
            }
        }

        // Pause the operation
        if (collectionToPauseResume != null) {
            final PinCollectionOperationList operation = _pendingPinOperationsMap.get(collectionToPauseResume);
            if (operation != null) {
                DpsLog.d(DpsLogCategory.PINNING, "Pausing pin Operation from collection %s", operation.getCollection().getId());
                operation.pause();
            } else {
                DpsLog.w(DpsLogCategory.PINNING, "We have a collection to pause but an Operation was not found for collection %s", collectionToPauseResume.getId());
            }
        }

        if (createNewPinOperation) {
            DpsLog.d(DpsLogCategory.PINNING, "Starting a new silent=%b pin Operation for collection %s", isSilent, collectionId);
            final PinCollectionOperationList newOperation = _operationFactory.createPinCollectionOperationList(collectionElement, collection, isSilent);
            final CollectionToPin pinnedItem = itemToMoveToTop;
            pinnedItem.setOperation(newOperation, new Signal.Handler<Operation<OperationProgress>>() {
                                             // On Complete
                                             @Override
                                             public void onDispatch(final Operation<OperationProgress> operation) {
                                                 synchronized (PinManager.this) {
                                                     // Identity check against the map, under the manager
                                                     // lock. A completion that arrives after
                                                     // unpinCollection cancelled this operation, or after
                                                     // a failed operation was replaced by a new one,
                                                     // finds a different entry or none at all. It then
                                                     // only logs, so a stale operation cannot pop the
                                                     // stack or raise notifications.
                                                     if (_pendingPinOperationsMap.get(collection) == operation) {
                                                         // Do not remove this operation from the stack if it failed. It
                                                         // is retried when it is the top item in the stack and the
                                                         // network comes back or a CollectionActivity is resumed, or
                                                         // resumed when the app starts again, since all in-progress pin
                                                         // operations are added to the stack on start.
                                                         final OperationState state = operation.getState();
                                                         // A FAILED operation stays in the map and on the
                                                         // stack so retryPinningIfNecessary can restart it
                                                         // later. The exception is PINNED_WITH_ERROR: that
                                                         // failure is treated as final and the entry is
                                                         // removed like a completed one. Any other state,
                                                         // including CANCELLED-like states, also removes the
                                                         // entry and advances the stack.
                                                         if (state != OperationState.FAILED || collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
                                                             DpsLog.d(DpsLogCategory.PINNING, "Pin Operation completed with state %s for collection %s", state, collectionId);
                                                             removeCollectionAndBeginNextPinInStack(collection);
                                                         } else {
                                                             DpsLog.d(DpsLogCategory.PINNING, "Pin Operation failed. Keeping Operation to retry later for collection %s", collectionId);
                                                         }

                                                         // Silent pins never notify or track analytics,
                                                         // whatever their final state. The map and stack
                                                         // bookkeeping above still applies to them.
                                                         if (!pinnedItem.isSilent) {
                                                             if (state == OperationState.COMPLETED) {
                                                                 _collectionEvents.trackDownloadCompleteByPinning(collection);
                                                                 _pinUtils.showDownloadCompletedNotification(collection);
                                                             } else if (state == OperationState.FAILED) {
                                                                 final ExceptionUtils.DownloadFailureType downloadFailureType = _exceptionUtils.getDownloadFailureType(operation.getThrowable());
                                                                 switch (downloadFailureType) {
                                                                     case NETWORK:
                                                                         _pinUtils.showDownloadFailedNoInternetNotification(collection);
                                                                         break;
                                                                     case OTHER:
                                                                         _pinUtils.showDownloadFailedContentNotFoundNotification(collection);
                                                                         _collectionEvents.trackDownloadTerminatedByError(collection);
                                                                         break;
                                                                     case FULL_DISK:
                                                                         _pinUtils.showDownloadFailedContentNotFoundNotification(collection);
                                                                         _collectionEvents.trackDownloadTerminatedByNoStorage(collection);
                                                                         break;
                                                                     default:
                                                                         DpsLog.e(DpsLogCategory.PINNING, "Unhandled failure type " + downloadFailureType);
                                                                         break;
                                                                 }
                                                             }
                                                         }
                                                     } else {
                                                         DpsLog.w(DpsLogCategory.PINNING, "Operation completed but was not found in the pending Operations map. %s", collectionId);
                                                     }
                                                     PinNotificationService.updateNotificationDisplay();
                                                 }
                                             }
                                         }, new Signal.Handler<Operation<OperationProgress>>() {
                // On State Change
                @Override
                public void onDispatch(final Operation<OperationProgress> operationProgressOperation) {
                    final OperationState state = operationProgressOperation.getState();
                    switch (state) {
                        case ACTIVE:
                            PinNotificationService.updateNotificationDisplay();
                            break;
                        default:
                            break;
                    }
                }
            }, new Signal.Handler<Operation<OperationProgress>>() {
                // On Progress
                @Override
                public void onDispatch(final Operation<OperationProgress> operationProgressOperation) {
                    PinNotificationService.updateNotificationProgress();
                }
            }
            );
            // Registered in the map before start() so a completion fired during or right after
            // start passes the map identity check in the handler.
            _pendingPinOperationsMap.put(collection, newOperation);

            // Dispatch the operation added signal
            _operationAddedSignal.dispatch(collection);

            // Set whenever createNewPinOperation is set, so every new operation is started. A
            // resumed existing operation is only resumed, never started again.
            if (resumeNewOperation) {
                try {
                    newOperation.start();
                } catch (Operation.DoubleStartException e) {
                    // start() on an operation just created by the factory is not expected to throw
                    // DoubleStartException; it is only logged.
                    DpsLog.wtf(DpsLogCategory.PINNING, "Double starting a newly created Operation."); // Impossible
                }
            }
            returnedOperation = newOperation;
        } else {
            returnedOperation = operationToMoveToTop;
        }

        return returnedOperation;
    }

    /**
     * Make the {@link FilteredCollection} no longer require being {@code pinned}.
     */
    public Operation unpinCollection(final FilteredCollection collection) {
        DpsLog.i(DpsLogCategory.PINNING, "Requesting collection become unpinned: %s", collection.getId());

        // Only the map and stack changes hold the lock. The unpin operation is obtained and
        // resumed outside it, and that step runs even when the collection had no pending pin.
        synchronized (this) {
            if (_pendingPinOperationsMap.containsKey(collection)) {
                // Stop downloading and remove the cancelled Operation from the stack.
                _pendingPinOperationsMap.get(collection).cancel();
                removeCollectionAndBeginNextPinInStack(collection);
            }
        }
        final Operation op = collection.getOrCreateUnpinOperation();
        op.resume();
        return op;
    }

    /**
     * Unpin all {@link FilteredCollection}s that have a pin state, asynchronously. In preflight mode the current
     * user's Adobe ID is stored afterwards.
     */
    public void unpinAllCollections() {
        DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing all collections");
        // Cleared before the background unpin starts. In preflight mode it is set again only after
        // every unpin has been requested and a user profile is available. If the app stops in
        // between, the next start sees null and unpins again.
        _preferenceService.setString("PreflightAccountInfo", null);

        _executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<FilteredCollection> filteredCollectionsWithPinState = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", true);
                for (FilteredCollection collection : filteredCollectionsWithPinState) {
                    // The query already excludes NONE, so this mostly guards against the state
                    // changing between the query and the loop.
                    if (!collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                        unpinCollection(collection);
                    }
                }
                if (MainApplication.isPreflight()) {
                    AdobeAuthUserProfile userProfile = AdobeUXAuthManager.getSharedAuthManager().getUserProfile();
                    if (userProfile != null) {
                        // Stores the Adobe ID of the signed-in user. A later start with a stored
                        // value skips the full unpin above.
                        _preferenceService.setString("PreflightAccountInfo", userProfile.getAdobeID());
                    }
                }
            }
        });
    }

    /**
     * Unpin all non-entitled {@link FilteredCollection}s that have a pin state, asynchronously.
     */
    public void unpinNonEntitledCollections() {
        DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing collections that are not entitled");

        _executor.execute(new Runnable() {
                              @Override
                              public void run() {
                                  final List<FilteredCollection> filteredCollectionsWithPinState = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", true);
                                  for (FilteredCollection collection : filteredCollectionsWithPinState) {
                                      // Uses the no-argument isEntitled, while the constructor
                                      // uses isEntitled(true).
                                      if (!collection.isEntitled()) {
                                          unpinCollection(collection);
                                      }
                                  }
                              }
                          }

        );
    }

    /**
     * Remove the collection from the map of pending operations and from the stack, then continue pinning the
     * collection now at the top of the stack.
     * @param collection The {@link FilteredCollection} to remove.
     */
    private synchronized void removeCollectionAndBeginNextPinInStack(final FilteredCollection collection) {
        _pendingPinOperationsMap.remove(collection);
        boolean removed = false;
        // Removes only the first matching entry, compared by reference, then stops.
        for (int i = 0; i <= _pendingCollectionsStack.size() - 1; i++) {
            final CollectionToPin itemToCheck = _pendingCollectionsStack.get(i);
            if (itemToCheck.collection == collection) {
                _pendingCollectionsStack.remove(itemToCheck);
                removed = true;
                break;
            }
        }
        // Runs whether or not the collection was found. An empty stack always ends network
        // monitoring.
        if (!_pendingCollectionsStack.isEmpty()) {
            // Resume the next Operation
            final CollectionToPin nextItemInQueue = _pendingCollectionsStack.peek();
            final Operation op = _pendingPinOperationsMap.get(nextItemInQueue.collection);
            if (op != null) {
                // Only advances the stack when the collection was actually on it. The next item is
                // already on top, so pinCollection does not reorder anything: it resumes that
                // item's operation, or recreates it if it had FAILED.
                if (removed) {
                    DpsLog.d(DpsLogCategory.PINNING, "Resuming or retrying next pin operation in the stack for collection %s", nextItemInQueue.collection.getId());
                    pinCollection(nextItemInQueue.collectionElement, nextItemInQueue.collection, nextItemInQueue.isSilent);
                } else {
                    DpsLog.d(DpsLogCategory.PINNING, "Not resuming next pin operation in the stack because the collection to remove was not found - collection %s", nextItemInQueue.collection.getId());
                }
            } else {
                DpsLog.w(DpsLogCategory.PINNING, "Next operation in the stack did not match an existing Operation - collection %s", nextItemInQueue.collection.getId());
            }
        } else {
            // Stop monitoring any network activity
            _networkUtils.stopMonitoringNetworkState(this);
            DpsLog.d(DpsLogCategory.PINNING, "Pin stack is empty. Done downloading pinned collections.");
        }
    }

    /**
     * A {@link FilteredCollection} {@link Operation} was added. This signal is dispatched when
     * {@link #pinCollection(br.com.galvidor.shelf.extra.model.joins.CollectionElement, br.com.galvidor.shelf.extra.model.FilteredCollection, boolean)}
     * results in the creation of a new {@link Operation}.
     * @return A signal that is dispatched when a {@link FilteredCollection} {@link Operation} is added.
     */
    public Signal<FilteredCollection> getOperationAddedSignal() {
        return _operationAddedSignal;
    }

    /**
     * Get the {@link PinCollectionOperationList} associated with {@code collection}.
     * @param collection A {@link FilteredCollection} that may have a currently pending {@link Operation}.
     * @return The {@link PinCollectionOperationList} associated with {@code collection} if an {@link Operation} is associated
     * with the {@link FilteredCollection} or {@code null} if there is no associated {@link Operation}.
     */
    public synchronized PinCollectionOperationList getPinOperation(final FilteredCollection collection) {
        return _pendingPinOperationsMap.get(collection);
    }

    /**
     * Get the top pin collection from the stack.
     *
     * Exclude silent collections and return null instead
     */
    public synchronized CollectionToPin getTopPinCollection() {
        // Returns null both when the stack is empty and when the top item is silent. Null does not
        // mean that nothing is pinning.
        CollectionToPin topCollection = null;
        if (!_pendingCollectionsStack.isEmpty()) {
            topCollection = _pendingCollectionsStack.peek();

            if (topCollection.isSilent) {
                topCollection = null;
            }
        }
        return topCollection;
    }

    /**
     * Get a safe clone of the collections stack. The clone will be safe for iterating over in case the original
     * stack is modified by a background thread.
     * <p/>
     * This method does not include collections that are silent.
     */
    public synchronized Stack<CollectionToPin> getPendingCollectionsClone() {
        // Shallow copy: the stack is copied, but the CollectionToPin objects are shared with the
        // live stack. Removing silent items affects only the copy.
        final Stack<CollectionToPin> pendingCollections = (Stack<CollectionToPin>) _pendingCollectionsStack.clone();
        final Iterator<CollectionToPin> iterator = pendingCollections.iterator();
        while (iterator.hasNext()) {
            final CollectionToPin collectionToPin = iterator.next();
            if (collectionToPin.isSilent) {
                iterator.remove();
            }
        }
        return pendingCollections;
    }

    /**
     * Only the top item is ever retried, and only if its operation FAILED. Failed items lower in
     * the stack wait until they reach the top.
     */
    private synchronized void retryPinningIfNecessary() {
        // If the top most pin operation failed, re-attempt to pin the top operation
        if (!_pendingCollectionsStack.isEmpty()) {
            final CollectionToPin topPin = _pendingCollectionsStack.peek();
            final Operation op = _pendingPinOperationsMap.get(topPin.collection);
            if (op != null && op.getState() == OperationState.FAILED) {
                pinCollection(topPin.collectionElement, topPin.collection, topPin.isSilent);
            }
        }
    }

    /**
     * Set of data for the stack.
     */
    static class CollectionToPin {
        /**
         * Handler references are kept alongside the operation they were added to. They are only
         * added here and never removed.
         */
        private PinCollectionOperationList _operation = null;
        private Signal.Handler<Operation<OperationProgress>> _removedHandler = null;
        private Signal.Handler<Operation<OperationProgress>> _stateChangedHandler = null;
        private Signal.Handler<Operation<OperationProgress>> _progressChangedHandler = null;
        public final CollectionElement collectionElement;
        public final FilteredCollection collection;
        /**
         * Fixed at creation. A re-pin of an existing entry with a different isSilent value keeps
         * the original one.
         */
        final boolean isSilent;

        CollectionToPin(final CollectionElement collectionElement, final FilteredCollection collection, final boolean isSilent) {
            this.collectionElement = collectionElement;
            this.collection = collection;
            this.isSilent = isSilent;
        }

        /**
         * Set the {@link PinCollectionOperationList} associated with this object and register the handlers on it.
         */
        public synchronized void setOperation(final PinCollectionOperationList operation, final Signal.Handler<Operation<OperationProgress>> removedHandler,
                                              final Signal.Handler<Operation<OperationProgress>> stateChangedHandler,
                                              final Signal.Handler<Operation<OperationProgress>> progressChangedHandler) {
            _operation = operation;
            _removedHandler = removedHandler;
            _operation.getRemovedSignal().add(_removedHandler);
            _stateChangedHandler = stateChangedHandler;
            _operation.getStateChangeSignal().add(_stateChangedHandler);
            _progressChangedHandler = progressChangedHandler;
            _operation.getProgressSignal().add(_progressChangedHandler);
        }

        /**
         * Get the {@link PinCollectionOperationList} associated with this object.
         * @return The {@link PinCollectionOperationList} associated with this object or {@code null} if it is not set.
         */
        public synchronized PinCollectionOperationList getOperation() {
            return _operation;
        }
    }
}
