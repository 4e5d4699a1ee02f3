/*
 * Turns overlay action models into Runnable tasks and runs them. createTaskForAction maps each
 * action type to a task and recurses into groups, so a sequence or parallel group holds one child
 * task per supported action. Top-level simple actions give the target a non-blocking delegate.
 * Children of a group get a blocking delegate, so such a step ends only when the target reports
 * done or cancel. Cancellation travels as CancellationException, raised on an interrupt or a
 * cancel, and ends the enclosing sequence; parallel groups fan children out to an injected
 * background executor and wait for all of them.
 */
package br.com.galvidor.shelf.extra.content.overlays.binding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.analytics.AnalyticsTracker;
import br.com.galvidor.shelf.extra.articlemodel.BaseOverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.OnEventOverlayBinding;
import br.com.galvidor.shelf.extra.articlemodel.OpenLinkAction;
import br.com.galvidor.shelf.extra.articlemodel.OverlayAction;
import br.com.galvidor.shelf.extra.articlemodel.OverlayActionGroup;
import br.com.galvidor.shelf.extra.articlemodel.SleepOverlayAction;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.collectionview.controller.NavigationController;
import br.com.galvidor.shelf.extra.content.overlays.ButtonOverlayView;
import br.com.galvidor.shelf.extra.content.overlays.IOverlayView;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.utils.FileUtils;
import br.com.galvidor.shelf.extra.utils.SharedResourceUtils;
import br.com.galvidor.shelf.extra.utils.UriUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class OverlayActionTasks {
    /**
     * Extends the target's execution delegate with a wait and a cancel query, so SimpleActionTask
     * can block on a target and then learn how the action ended.
     */
    private interface ActionTaskDelegate extends IOverlayActionTarget.ExecutionDelegate {
        /**
         * Waits until the action is done or canceled.
         */
        public void await();

        /**
         * Tell the caller of await() that the process should terminate in a non success way.
         */
        public boolean isCanceled();
    }

    /**
     * Used for top-level actions: await returns at once and isCanceled stays false, so the caller
     * never blocks and never gets a CancellationException from the target.
     */
    private static final class NonBlockingDelegate implements ActionTaskDelegate {

        @Override
        public void done() {
        }

        @Override
        public void await() {
        }

        @Override
        public void cancel() {
            // nothing to do here.
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

    }

    /**
     * Used for actions inside a group: await blocks until the target calls done or cancel, so a
     * sequence step lasts as long as the target's work.
     */
    private static final class BlockingDelegate implements ActionTaskDelegate {
        private volatile boolean _canceled = false;
        /**
         * Count of one: the first done or cancel releases the waiter, and later calls have no
         * further effect because the count is already zero.
         */
        private final CountDownLatch _flag = new CountDownLatch(1);

        @Override
        public void done() {
            _flag.countDown();
        }

        @Override
        public void await() {
            try {
                _flag.await();
            } catch (InterruptedException e) {
                // An interrupt of the waiting thread becomes CancellationException, which ends an
                // enclosing sequence the same way a cancel does.
                throw new CancellationException();
            }
        }

        @Override
        public void cancel() {
            // The flag is set before the latch opens and inside the same lock isCanceled takes, so
            // a thread woken by cancel reads true from isCanceled.
            synchronized (this) {
                _canceled = true;
                _flag.countDown();
            }
        }

        @Override
        public synchronized boolean isCanceled() {
            return _canceled;
        }

    }

    /**
     * Maps one action model to a task by its type; the checks run in the order shown, so an object
     * matching several branches takes the first. forGroup is true for children of a group and
     * selects the blocking delegate in SimpleActionTask. Returns null, after a log line, for a
     * null action, an unsupported type, or a group whose type is neither PARALLEL nor SEQUENCE.
     */
    private static Runnable internalCreateTaskForAction(CollectionContext context,
            final BaseOverlayAction action, final IOverlayView sender, final String overlayId,
            final OnEventOverlayBinding.Type event, final boolean forGroup) {
        Runnable actionTask = null;
        if (action instanceof OverlayActionGroup) {
            OverlayActionGroup actionGroup = (OverlayActionGroup) action;
            if (actionGroup.type == OverlayActionGroup.Type.PARALLEL) {
                // A parallel group of exactly one action is unwrapped into that action's own task,
                // with forGroup passed through unchanged. A lone child of a top-level group
                // therefore runs non-blocking and skips the executor round trip.
                if (actionGroup.actions != null && actionGroup.actions.size() == 1) {
                    actionTask = internalCreateTaskForAction(
                            context,
                            actionGroup.actions.get(0), sender,
                            overlayId, event, forGroup);
                    return actionTask;
                } else {
                    actionTask = new ParallelActionTask(context, actionGroup, sender, overlayId,
                            event);
                }
            } else if (actionGroup.type == OverlayActionGroup.Type.SEQUENCE) {
                actionTask = new SequenceActionTask(context, (OverlayActionGroup) action, sender,
                        overlayId, event);
            }
        } else if (action instanceof SleepOverlayAction) {
            SleepOverlayAction sleep = (SleepOverlayAction) action;
            // A non-positive loop count counts as one pass, and the whole sleep becomes one task:
            // timeInMs 500 with loopCount 3 sleeps 1500 ms, and with loopCount 0 sleeps 500 ms.
            final int loopCount = sleep.loopCount <= 0 ? 1 : sleep.loopCount;
            actionTask = new SleepActionTask(sleep.timeInMs * loopCount);
        } else if (action instanceof OpenLinkAction) {
            actionTask = new OpenLinkActionTask((OpenLinkAction) action, sender, overlayId,
                    context.getNavigationController());
        } else if (action instanceof OverlayAction) {
            actionTask = new SimpleActionTask((OverlayAction) action, sender, event,
                    context.getOverlayBindingActionService(), forGroup);
        }
        if (actionTask == null) {
            DpsLog.d(DpsLogCategory.OVERLAYS, "Asked to create unsupported action %s",
                    action != null ? action.getClass().getName() : "null");
        }
        return actionTask;
    }

    /**
     * Public entry point; it passes forGroup false, so a top-level simple action does not wait for
     * its target to finish.
     */
    public static Runnable createTaskForAction(CollectionContext context,
            final BaseOverlayAction action, final IOverlayView sender, final String overlayId,
            final OnEventOverlayBinding.Type event) {
        return internalCreateTaskForAction(context, action, sender, overlayId, event, false);
    }

    /**
     * Runs one plain overlay action against the overlay it names, or else against the sender
     * itself.
     */
    private static class SimpleActionTask implements Runnable {
        private final OverlayBindingActionService _bindingService;
        private final OverlayAction _action;
        private final IOverlayView _sender;
        private final boolean _forGroup;
        private final OnEventOverlayBinding.Type _event;

        SimpleActionTask(final OverlayAction action, final IOverlayView sender,
                final OnEventOverlayBinding.Type event, final OverlayBindingActionService bindingService,
                final boolean forGroup) {
            _bindingService = bindingService;
            _action = action;
            _sender = sender;
            _forGroup = forGroup;
            _event = event;
        }

        @Override
        public void run() {
            final IOverlayActionTarget target = resolveTarget();
            if (target != null) {
                invokeActionOnTarget(target);
            }
            // if we don't have the target we don't do anything.
        }

        private void invokeActionOnTarget(final IOverlayActionTarget target) {
            final ActionTaskDelegate delegate;
            // Group members block until the target reports done or cancel; top-level actions go on
            // right after executeAction.
            if (_forGroup) {
                delegate = new BlockingDelegate();
            } else {
                delegate = new NonBlockingDelegate();
            }
            target.executeAction(_action, delegate, _event);
            delegate.await();
            // A cancel reported by the target surfaces as CancellationException, which stops the
            // remaining steps of an enclosing sequence.
            if (delegate.isCanceled()) {
                throw new CancellationException();
            }
        }

        private IOverlayActionTarget resolveTarget() {
            // With both a content context and a named target, the overlay is looked up by id in
            // the article behind that context, and a found view that is not an
            // IOverlayActionTarget yields null. If either is missing, the action falls back to the
            // sender when the sender is itself a target.
            if (_sender.getContentContext() != null && _action.target != null) {
                final View target = _bindingService.getOverlayById(
                        (Article) _sender.getContentContext().getDynamicContent(),
                        _action.target);
                if (target instanceof IOverlayActionTarget) {
                    return (IOverlayActionTarget) target;
                }
            } else if (_sender instanceof IOverlayActionTarget) {
                // if we don't have a target, we support only self
                // overlays.
                return (IOverlayActionTarget) _sender;
            }
            // invalid call: no action taken!
            return null;
        }

    }

    private static class SleepActionTask implements Runnable {

        private int _timeInMs;

        SleepActionTask(final int timeInMs) {
            _timeInMs = timeInMs;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(_timeInMs);
            } catch (final InterruptedException e) {
                // An interrupt while sleeping becomes CancellationException, so a cancelled
                // sequence stops here instead of finishing its remaining steps.
                throw new CancellationException();
            }
        }

    }

    /**
     * Runs its child tasks one after another on the calling thread and repeats the list according
     * to the group's loopCount.
     */
    private static class SequenceActionTask implements Runnable {
        private final OverlayActionGroup _group;
        private final List<Runnable> _tasks = new ArrayList<Runnable>();

        SequenceActionTask(CollectionContext context, final OverlayActionGroup group,
                final IOverlayView sender, final String overlayId, final OnEventOverlayBinding.Type event) {
            _group = group;
            // Children are built with forGroup true; unsupported actions yield null and are
            // dropped, so the sequence keeps only the steps it can run.
            for (final BaseOverlayAction action : _group.actions) {
                final Runnable task = internalCreateTaskForAction(context,
                        action, sender, overlayId, event, true);
                if (task != null) {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run() {
            if (!_tasks.isEmpty()) {
                try {
                    // A negative loopCount repeats until the task is cancelled or some step
                    // throws CancellationException. Zero runs nothing, and positive N runs the
                    // whole list N times.
                    if (_group.loopCount < 0) {
                        // loop until cancelled, even when no step waits for the interrupt
                        while (!Thread.currentThread().isInterrupted()) {
                            runActions();
                        }
                    } else {
                        for (int count = _group.loopCount; count > 0; count--) {
                            runActions();
                        }
                    }
                } catch (final CancellationException e) {
                    // we do not need to make anything special here.
                }
            }
            // we finished (or it was canceled)
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with sequence action %s",
                    _group.toString());
        }

        private void runActions() throws CancellationException {
            // A simple-action step returns only after its target reports done or cancel, so such
            // steps never overlap. An exception from any step skips the rest of the list.
            for (final Runnable task : _tasks) {
                task.run();
            }
        }

    }

    /**
     * Sends every task to the background executor on each loop. runActions() waits until the
     * tasks of one loop have ended, so loop iterations do not overlap.
     */
    public static class ParallelActionTask implements Runnable {

        @Inject
        BackgroundExecutor _backgroundExecutor;
        private final OverlayActionGroup _group;
        private final List<Runnable> _tasks = new ArrayList<Runnable>();

        ParallelActionTask(CollectionContext context, final OverlayActionGroup group,
                final IOverlayView sender, final String overlayId, final OnEventOverlayBinding.Type event) {
            // Injection runs first, so _backgroundExecutor is set before run dispatches anything.
            MainApplication.getApplication().getApplicationGraph().inject(this);

            _group = group;
            // Children are built the same way as in the sequence: forGroup is true and unsupported
            // actions are dropped.
            for (final BaseOverlayAction action : _group.actions) {
                final Runnable task = internalCreateTaskForAction(context, action,
                        sender, overlayId, event, true);
                if (task != null) {
                    _tasks.add(task);
                }
            }
        }

        @Override
        public void run() {
            if (!_tasks.isEmpty()) {
                try {
                    // With a negative loopCount this loops until the task is cancelled: the
                    // interrupt ends the wait in runActions. A CancellationException from a task
                    // happens on an executor thread, so this catch never sees it.
                    if (_group.loopCount < 0) {
                        // loop forever
                        while (true) {
                            runActions();
                        }
                    } else {
                        for (int count = _group.loopCount; count > 0; count--) {
                            runActions();
                        }
                    }
                } catch (final CancellationException e) {
                    // we do not need to make anything special here.
                }
            }
            // we finished (or it was canceled)
            DpsLog.d(DpsLogCategory.OVERLAYS, "Finished with parallel action %s",
                    _group.toString());
        }

        private void runActions() throws CancellationException {
            // dispatch the actions to the background executor
            final CountDownLatch ended = new CountDownLatch(_tasks.size());
            for (final Runnable task : _tasks) {
                _backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            // The count drops in finally, so a child that throws, including a
                            // cancelled one, still lets the waiting thread go on.
                            ended.countDown();
                        }
                    }
                });
            }
            try {
                ended.await();
            } catch (final InterruptedException e) {
                // An interrupt here becomes CancellationException and leaves the run loop.
                // Children already handed to the executor are not stopped by this code.
                throw new CancellationException();
            }
        }

    }

    /**
     * Opens a link action's URI. A scheme-less path is resolved against the content's
     * HTMLResources directory when the task is built, and the link is handled on the UI thread
     * when the task runs.
     */
    public static class OpenLinkActionTask implements Runnable {
        @Inject
        SharedResourceUtils _sharedResourceUtils;
        @Inject
        FileUtils _fileUtils;
        @Inject
        ThreadUtils _threadUtils;
        private final Uri _uri;
        private final IOverlayView _sender;
        private final NavigationController _navController;
        private final boolean _openInApp;
        private final boolean _requestConfirmation;
        private final String _overlayId;

        OpenLinkActionTask(final OpenLinkAction action, final IOverlayView sender,
                String overlayId, final NavigationController navController) {
            // Injection must run before the URI preprocessing below, because that step uses
            // _fileUtils and _sharedResourceUtils.
            MainApplication.getApplication().getApplicationGraph().inject(this);

            // Preprocess HTMLResources directory.
            if (action.uri != null && action.uri.getScheme() == null) {
                DynamicContentContext contentContext = sender.getContentContext();

                File dynContentDir = contentContext.getDynamicContent().getRoot();
                // HTMLResources is resolved under the parent directory of the dynamic content
                // root.
                File htmlResources = _fileUtils.appendPathToFile(dynContentDir.getParentFile(),
                        "HTMLResources");
                String origHtmlResourcePath = action.uri.getPath();
                String convertedHtmlResourcePath = origHtmlResourcePath.replaceFirst(
                        "HTMLResources", "file://" + htmlResources.getAbsolutePath());
                // The rewritten URI then goes through the shared-resource conversion for this
                // content and its shared resources.
                _uri = _sharedResourceUtils.convertSharedResourceUri(
                        contentContext.getDynamicContent(), contentContext.getSharedResources(),
                        Uri.parse(convertedHtmlResourcePath));
            } else {
                // URIs that already have a scheme, and a null URI, are kept as given; a null URI
                // is only reported when the task runs.
                _uri = action.uri;
            }

            _sender = sender;
            _navController = navController;
            _openInApp = action.openInApp;
            _requestConfirmation = action.requestConfirmation;
            _overlayId = overlayId;
        }

        @Override
        public void run() {

            // All handling is posted to the UI thread, because it may show a dialog and it drives
            // navigation.
            _threadUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    String scheme = _uri != null ? _uri.getScheme() : null;

                    if (scheme == null) {
                        DpsLog.e(DpsLogCategory.ACTIVITY,
                                "Cannot activate link because uri scheme is null.");
                    } else if (scheme.equalsIgnoreCase("navto")) {
                        // navto and goto match case-insensitively and are tracked as in-app viewer
                        // clicks. These branches and the HTTP one cast the sender to
                        // ButtonOverlayView to reach its tracker.
                        ButtonOverlayView button = (ButtonOverlayView) _sender;
                        button.getTracker().trackUrlClick(_uri.toString(),
                                AnalyticsTracker.UrlDestination.IN_APP_VIEWER);
                        _navController.handleNavToUri(_uri);
                    } else if (scheme.equalsIgnoreCase("goto")) {
                        ButtonOverlayView button = (ButtonOverlayView) _sender;
                        button.getTracker().trackUrlClick(_uri.toString(),
                                AnalyticsTracker.UrlDestination.IN_APP_VIEWER);
                        _navController.handleGoToUri(_uri);
                    } else {
                        // HTTP links are tracked as device browser clicks whatever openInApp says;
                        // other schemes are not tracked here.
                        if (UriUtils.isHttpUri(_uri)) {
                            ButtonOverlayView button = (ButtonOverlayView) _sender;
                            button.getTracker().trackUrlClick(_uri.toString(),
                                    AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER);
                        }

                        // Confirmation is asked for only when the link leaves the app. With no
                        // current activity, an error is logged and the link is not opened.
                        if (!_openInApp && _requestConfirmation) {
                            Activity activity = MainApplication.getCurrentActivity();
                            if (activity != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(R.string.openExternalLinkDialogTitle);
                                builder.setMessage(R.string.openExternalLinkDialogBody);
                                builder.setPositiveButton(R.string.yes,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                openUri();
                                            }
                                        });
                                // With no listener, No just closes the dialog and the link is not
                                // opened.
                                builder.setNegativeButton(R.string.no, null);

                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } else {
                                DpsLog.e(
                                        DpsLogCategory.ACTIVITY,
                                        "Cannot show external link dialog because the currentActivity is null");
                            }
                        } else {
                            openUri();
                        }
                    }
                }
            });
        }

        /**
         * Shared by the direct path and the dialog's Yes button, so both open the link with the
         * same content context and openInApp flag.
         */
        private void openUri() {
            _navController.handleUri(_sender.getContentContext(), _uri, _openInApp);
        }
    }
}
