/*
 * Coordinates downloads across the application by keeping a stack of entity download managers, of
 * which only the top one is listened to. While that top manager reports pending downloads, the
 * shared handler blocks low-priority operations and pauses pinned downloads, and it lifts both
 * when the report turns false. Pushing a manager pauses the one below it with an emergency
 * blocker, and popping the top resumes the one below and re-syncs with its state. Separately, a
 * set of views waiting on Glide keeps low-priority operations blocked until the set is empty.
 * Stack changes must happen on the main thread.
 */
package br.com.galvidor.shelf.extra.operation.download;

import android.view.View;

import br.com.galvidor.shelf.extra.collectionview.pinning.PinManager;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.operation.OperationManager;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.concurrent.CalledFromWrongThreadException;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApplicationDownloadManager {

    /**
     * Only the top manager has the handler attached; each manager below it holds a blocker keyed
     * by this object.
     */
    private final Stack<AbstractEntityDownloadManager> _fragmentDownloadManagers = new Stack<>();
    /**
     * Last state seen by the handler; starting false means the first true dispatch registers the
     * blocker.
     */
    private boolean _cachingWindowHasPendingDownloads = false;

    private final ThreadUtils _threadUtils;
    private final PinManager _pinManager;
    private final OperationManager _operationManager;

    /**
     * Guarded by its own monitor; this object stays registered as a low-priority blocker while the
     * set is not empty.
     */
    private final Set<View> _pendingGlideViews = new HashSet<>();

    @Inject
    public ApplicationDownloadManager(ThreadUtils threadUtils, PinManager pinManager, OperationManager operationManager) {
        _threadUtils = threadUtils;
        _pinManager = pinManager;
        _operationManager = operationManager;
    }

    public void addFragmentDownloadManager(AbstractEntityDownloadManager manager) {
        if (!_threadUtils.isMainThread())
            throw new CalledFromWrongThreadException("Must add fragment download managers on the main thread. Not thread safe.");

        // The current top is paused before the new manager is pushed, and its signal is detached
        // so its later changes no longer drive the handler.
        if (!_fragmentDownloadManagers.empty()) {
            AbstractEntityDownloadManager parent = _fragmentDownloadManagers.peek();

            DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Pausing fragment level download manager for entity %s", parent.getEntity().getId());

            parent.addDownloadBlocker(this, true);
            parent.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);
        }

        DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Adding fragment level download manager for entity %s", manager.getEntity().getId());

        _fragmentDownloadManagers.push(manager);
        manager.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);
        // The signal fires only on changes, so the new top's current state is applied at once;
        // without this a manager that was already pending would not block anything.
        _cachingWindowHasDownloadsHandler.onDispatch(manager.hasPendingDownloads());
    }

    public void removeFragmentDownloadManager(AbstractEntityDownloadManager manager) {
        if (!_threadUtils.isMainThread())
            throw new CalledFromWrongThreadException("Must remove fragment download managers on the main thread. Not thread safe.");

        // Removing from an empty stack only logs an error.
        if (_fragmentDownloadManagers.empty()) {
            DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager when there are none to remove.");
        }
        else if (_fragmentDownloadManagers.peek() == manager) {
            _fragmentDownloadManagers.pop();
            manager.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);

            DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Removing fragment level download manager for entity %s", manager.getEntity().getId());

            if (!_fragmentDownloadManagers.empty()) {
                AbstractEntityDownloadManager parent = _fragmentDownloadManagers.peek();
                parent.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);
                _cachingWindowHasDownloadsHandler.onDispatch(parent.hasPendingDownloads());

                DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Resuming fragment level download manager for entity %s", parent.getEntity().getId());

                parent.removeDownloadBlocker(this);
            }
            else {
                // With no managers left the window is treated as idle, which unblocks operations
                // and resumes pins if they had been paused.
                _cachingWindowHasDownloadsHandler.onDispatch(false);
            }
        }
        else {
            // A manager below the top is dropped from the stack without touching the current top
            // or the handler.
            if (_fragmentDownloadManagers.remove(manager)) {
                DpsLog.w(DpsLogCategory.ENTITY_DOWNLOAD, "Removed a download manager that was not at the top of the download manager stack.");
            }
            else {
                DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager that was not in the download manager stack.");
            }
        }
    }

    /**
     * Acts only when the value changes: true registers this handler as a low-priority blocker and
     * pauses the pin manager, false unregisters it and resumes. The value is unboxed, so it must
     * not be null.
     */
    private final Signal.Handler<Boolean> _cachingWindowHasDownloadsHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(Boolean aBoolean) {
            // Locks on the handler object, since dispatches can arrive from signals as well as
            // from the stack methods.
            synchronized (_cachingWindowHasDownloadsHandler) {
                if (_cachingWindowHasPendingDownloads != aBoolean) {
                    _cachingWindowHasPendingDownloads = aBoolean;

                    DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Caching window has pending article downloads: %b", _cachingWindowHasPendingDownloads);

                    if (_cachingWindowHasPendingDownloads) {
                        _operationManager.registerBlockerOnLowPriorityOperations(_cachingWindowHasDownloadsHandler);
                        _pinManager.pauseDownloads();
                    }
                    else {
                        _operationManager.unregisterBlockerOnLowPriorityOperations(_cachingWindowHasDownloadsHandler);
                        _pinManager.resumeDownloads();
                    }
                }
            }
        }
    };

    /**
     * Add a view to pause low priority operation manager operations until the view has been completely loaded by Glide.
     *
     * @param pendingView View that has a Glide load operation pending
     */
    public void registerPendingGlideView(View pendingView) {
        synchronized (_pendingGlideViews) {
            // Example: the first view makes the size 1 and registers the blocker; a second view
            // makes it 2 and does nothing more; adding a view already in the set changes nothing.
            // The blocker key is this object, separate from the handler key, so both causes can
            // block at once.
            if (_pendingGlideViews.add(pendingView)) {
                if (_pendingGlideViews.size() == 1)
                    _operationManager.registerBlockerOnLowPriorityOperations(this);
            }
        }
    }

    /**
     * Remove a view once its Glide operation has completed.
     *
     * @param completedView View that has finished loading via Glide
     */
    public void unregisterPendingGlideView(View completedView) {
        synchronized (_pendingGlideViews) {
            // Removing a view not in the set does nothing; removing the last one lifts the
            // blocker.
            if (_pendingGlideViews.remove(completedView)) {
                if (_pendingGlideViews.isEmpty())
                    _operationManager.unregisterBlockerOnLowPriorityOperations(this);
            }
        }
    }
}
