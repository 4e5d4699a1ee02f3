package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.collectionview.controller.CollectionScrollPositionManager;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.CollectionScrollPosition;
import br.com.galvidor.shelf.extra.model.Entity;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.TaskQueue;
import br.com.galvidor.shelf.extra.utils.concurrent.TaskScheduler;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * <p>{@code CollectionDownloadManager} is a {@link AbstractEntityDownloadManager} which is responsible for
 * managing the article downloads related to a {@link Collection}.</p>
 *
 * <p>Downloads are prioritized based on the downloads proximity to the focus index of the
 * {@link CollectionScrollPositionManager} and the downloads {@link ArticleDownloadRequest#type}.</p>
 * <p/>
 * <p>Articles to download are queued when {@link #requestArticleDownload(Collection, CollectionElement, Article,
 * int, boolean)} is called, which creates an {@link Operation} for the {@link Article}.</p>
 *
 * <p>The article operations are executed via a {@link TaskScheduler}, which forwards download tasks to the
 * BackgroundExecutor based on the current priority of the tasks.</p>
 *
 * @see AbstractEntityDownloadManager
 */
public class CollectionDownloadManager extends AbstractEntityDownloadManager implements TaskQueue<ArticleDownloadFutureTask> {
    @Inject
    BackgroundExecutor _executor;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    ThreadUtils _threadUtils;

    /**
     * Keyed by collection element, so a second request for the same element reuses the pending
     * operation instead of creating a new download.
     */
    private final Map<CollectionElement, ArticleDownloadFutureTask> _pendingArticleTasks = new ConcurrentHashMap<>();
    /**
     * Filled by cancelDownloadRequest and drained only by the reprioritize runnable, so a cancel
     * takes effect after the 400 ms dwell rather than at once.
     */
    private final Map<CollectionElement, ArticleDownloadFutureTask> _operationTasksToCancel = new ConcurrentHashMap<>();
    /**
     * Keyed by viewable index, so two tasks with the same index cannot coexist; a later put
     * replaces the earlier task in the queue.
     */
    private final TreeMap<Integer, ArticleDownloadFutureTask> _operationTree = new TreeMap<>();
    private final CollectionElement _collectionElement;
    private final boolean _allowImmediateReprioritization;
    private final CollectionScrollPositionManager _scrollPositionManager;
    private final TaskScheduler<ArticleDownloadFutureTask> _downloadScheduler;

    /**
     * Volatile because the scroll handler writes it while scheduler threads read it in the
     * priority methods.
     */
    private volatile CollectionScrollPosition _scrollPosition = null;

    /**
     * Guarded by its own monitor, not by this, so blocker changes do not wait on the queue lock.
     */
    private final Set<Object> _downloadBlockers = new HashSet<>();

    /**
     * Constructs a new CollectionDownloadManager instance for the {@code collection} and provided
     * {@link CollectionScrollPositionManager}.
     *
     * @param collectionElement     The {@link CollectionElement} for the {@link Collection} being managed.
     * @param operationPauseAllowed Indicates whether running {@link Operation Operations} may be paused and
     *                              reprioritized when they are superseded by operations of higher priority.
     * @param scrollPositionManager The {@link CollectionScrollPositionManager} corresponding to the
     *                              CollectionContentView for which the download manager is being constructed.
     * @param signalFactory         A {@link SignalFactory} instance for binding a {@link Signal}.
     */
    public CollectionDownloadManager(CollectionElement collectionElement,
                                     boolean operationPauseAllowed,
                                     CollectionScrollPositionManager scrollPositionManager,
                                     SignalFactory signalFactory) {
        super(signalFactory);
        // Injection has to run before the scheduler is built, since the scheduler is handed the
        // injected executor.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _collectionElement = collectionElement;
        _allowImmediateReprioritization = operationPauseAllowed;
        _scrollPosition = scrollPositionManager.getScrollPosition();
        // A concurrency of 1 means one article downloads at a time, which keeps the priority order
        // in the tree meaningful.
        _downloadScheduler = new TaskScheduler<>(_executor, this, 1);
        _scrollPositionManager = scrollPositionManager;

        // we listen for scroll position changes so that we can reprioritize downloads in the download scheduler
        _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
    }

    /**
     * Adds a download blocker which will pause the download task scheduler. This method should be called when something
     * should block downloads.
     *
     * @param blocker                  The object being registered that will be blocking downloads until
     *                                 removeDownloadBlocker() is called.
     * @param cancelActiveDownloadTask If true, the download task scheduler will cancel its active task.
     */
    @Override
    public void addDownloadBlocker(Object blocker, boolean cancelActiveDownloadTask) {
        synchronized (_downloadBlockers) {
            // Only the first blocker pauses the scheduler and stops listening for scrolls; later
            // blockers just join the set.
            if (_downloadBlockers.isEmpty()) {
                _scrollPositionManager.getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
                _downloadScheduler.pause();
            }

            _downloadBlockers.add(blocker);
        }

        if (cancelActiveDownloadTask) {
            // Read the running set before clearing it, so the operations can still be cancelled
            // once the scheduler forgets them.
            Set<ArticleDownloadFutureTask> activeTasks = _downloadScheduler.getRunningTasks();
            // Clear the scheduler's running tasks before canceling the op.
            _downloadScheduler.clearRunningTasks();
            for (ArticleDownloadFutureTask task : activeTasks) {
                task.request.operation.cancel();
            }
        }
    }

    /**
     * Removes a download blocker. If there are no remaining download blockers, the download scheduler is resumed.
     *
     * @param blocker The object being removed that was previously preventing downloads from occurring when
     *                registered via the addDownloadBlocker() method.
     */
    @Override
    public void removeDownloadBlocker(Object blocker) {
        synchronized (_downloadBlockers) {
            // Removing an unknown blocker is harmless, but if the set is empty afterward the
            // handler is added and the scheduler resumed again.
            _downloadBlockers.remove(blocker);
            if (_downloadBlockers.isEmpty()) {
                _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
                _downloadScheduler.resume();
            }
        }
    }

    /**
     * Gets the {@link Collection} instance that is being managed by this download manager instance.
     *
     * @return The content element of the {@link CollectionElement} assigned when the manager was constructed.
     */
    @Override
    Entity getEntity() {
        return _collectionElement.getContentElement();
    }

    /**
     * Any non-empty pending map counts as pending, including tasks that are already running and no
     * longer in the tree.
     */
    private synchronized void updateHasPendingDownloads() {
        setHasPendingDownloads(!_pendingArticleTasks.isEmpty());
    }

    /**
     * Adds the provided download task to the download operation tree.
     *
     * @param article The article task to queue for download.
     * @return true, in order to satisfy the {@link TaskQueue} interface.
     */
    @Override
    public synchronized boolean add(ArticleDownloadFutureTask article) {
        ArticleDownloadRequest request = article.request;
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Adding download for article:%s", request.article.getId());
        // The tree key is the index at the time the task is queued; updateDownloadPriority
        // rewrites both the key and the request's index.
        _operationTree.put(request.viewableIndex, article);
        return true;
    }

    /**
     * Re-indexes the queued downloads against the current scroll position.
     */
    public synchronized void updateDownloadPriority() {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Re-indexing download priorities");

        // Pausing stops poll from reading the tree while it is cleared and rebuilt.
        _downloadScheduler.pause();
        // Iterate over a copy, because the live tree is cleared and refilled inside the loop.
        TreeMap<Integer, ArticleDownloadFutureTask> tree = (TreeMap<Integer, ArticleDownloadFutureTask>) _operationTree.clone();
        _operationTree.clear();
        CollectionScrollPosition scrollPosition =  _scrollPositionManager.getScrollPosition();

        for (Map.Entry<Integer, ArticleDownloadFutureTask> entry : tree.entrySet()) {
            ArticleDownloadFutureTask task = entry.getValue();
            String articleName = task.request.article.getName();
            // If two articles now map to the same viewable position, the later one overwrites the
            // earlier in the rebuilt tree.
            int articleIndex = scrollPosition.getViewablePosition(articleName);

            DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Updating download viewable index from %d to %d for article %s", task.request.viewableIndex, articleIndex, articleName);

            task.request.viewableIndex = articleIndex;
            _operationTree.put(articleIndex, task);
        }

        // only resume when nothing is blocking downloads
        if (_downloadBlockers.isEmpty()) {
            // Reading the blocker set here happens outside its own lock.
            _downloadScheduler.resume();
        }
    }

    /**
     * Cancels all operations held in the internal queue and clears the queue.
     */
    public void purgeAndDestroy() {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Purging article download queue.");
        // Blocking with this as the key pauses the scheduler and cancels the running task before
        // the queue is cleared; the blocker is never removed here.
        addDownloadBlocker(this, true);
        synchronized (this) {
            _operationTree.clear();
            _operationTasksToCancel.clear();
            for (ArticleDownloadFutureTask task : _pendingArticleTasks.values()) {
                // Cancelling fires each state handler, which removes the entry from the pending
                // map; ConcurrentHashMap allows that during this loop.
                task.request.operation.cancel();
            }
        }
    }

    /**
     * Implementation of the {@link TaskQueue} poll method that returns the highest priority download task from
     * the queue, and removes the task from the operation tree, otherwise returns null if there are not more items
     * to download.
     *
     * @return The next {@link ArticleDownloadFutureTask} in the queue, or null if none exists.
     */
    @Override
    public synchronized ArticleDownloadFutureTask poll() {
        ArticleDownloadFutureTask nextItem;

        Map.Entry<Integer, ArticleDownloadFutureTask> startEntry = getHighestPriorityEntry();
        if (startEntry == null) {
            DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Start entry was null. No items remaining to download.");
            nextItem = null;
        } else {
            nextItem = startEntry.getValue();
            DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Next task article:%s, type:%s, index:%d", nextItem.request.article.getId(), nextItem.request.type, startEntry.getKey());
            // Remove by key, so the task leaves the queue once it is handed to the scheduler to
            // run.
            _operationTree.remove(startEntry.getKey());
        }

        return nextItem;
    }

    /**
     * Determines whether {@code task} is of a higher priority than any of {@code otherTasks}, based on the distance
     * from the focus index and then the task type. Note: as with other comparison methods, if a task being compared
     * has a priority equal to another task, it is considered "not higher priority".
     *
     * @param task       An {@link ArticleDownloadFutureTask} task instance
     * @param otherTasks The other {@link ArticleDownloadFutureTask} instances
     *                   to compare to {@code task}.
     * @return True if {@code task} has higher priority than at least one of {@code otherTasks},
     *         otherwise false.
     */
    private boolean isTaskHigherPriority(ArticleDownloadFutureTask task, Set<ArticleDownloadFutureTask> otherTasks) {
        // Distance is compared first and the type ordinal breaks ties; a tie on both does not
        // count as higher.
        boolean result = false;

        int taskDistance = getTaskDistance(task);
        for (ArticleDownloadFutureTask other : otherTasks) {
            int otherDistance = getTaskDistance(other);
            if (taskDistance < otherDistance) {
                result = true;
                break;
            }
            else if (taskDistance == otherDistance) {
                // A lower ordinal means higher priority, matching the tie-break in
                // getHighestPriorityEntry.
                if (task.request.type.ordinal() < other.request.type.ordinal()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    private int getTaskDistance(ArticleDownloadFutureTask task) {
        int articleDistance;
        // Uses the cached scroll position, which can differ from the index the tree was rebuilt
        // against. Example: focus 10 and index 7 give a distance of 3.
        articleDistance = Math.abs(_scrollPosition.getFocusIndex() - task.request.viewableIndex);
        return articleDistance;
    }

    /**
     * Finds the {@link Map.Entry} in the operation tree which has the highest priority download
     * based on the current focus index and the task type. If the nearest items on both sides have the
     * same distance and type, the item toward the end of the collection takes first-priority.
     *
     * @return The next entry to start, or null if none exists.
     */
    private synchronized Map.Entry<Integer, ArticleDownloadFutureTask> getHighestPriorityEntry() {
        final int articleFocusIndex = _scrollPosition.getFocusIndex();
        // The nearest entry at or after the focus becomes the right side, and the next lower key
        // becomes the left side.
        Map.Entry<Integer, ArticleDownloadFutureTask> startEntry = getHighestPriorityEntry(_operationTree, articleFocusIndex);

        if (startEntry != null) {
            int startIndex = startEntry.getKey();
            DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "getHighestPriorityEntry focusIndex:%d:, startIndex:%d", articleFocusIndex, startIndex);

            Map.Entry<Integer, ArticleDownloadFutureTask> right = startEntry;
            Map.Entry<Integer, ArticleDownloadFutureTask> left = _operationTree.lowerEntry(startIndex);
            Map.Entry<Integer, ArticleDownloadFutureTask> nearestRight = null;
            Map.Entry<Integer, ArticleDownloadFutureTask> nearestLeft = null;
            int distanceRight = Integer.MAX_VALUE;
            int distanceLeft = Integer.MAX_VALUE;
            boolean doneSearchingRight = right == null;
            boolean doneSearchingLeft = left == null;
            // Only ARTICLE tasks exist, so each side settles after one step and the loop runs
            // once; any other type throws.
            while (!doneSearchingRight || !doneSearchingLeft) {
                DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "doneSearchingRight:%b, nearestRight:%s, right:%s, doneSearchingLeft:%b, nearestLeft:%s, left:%s", doneSearchingRight, nearestRight, right, doneSearchingLeft, nearestLeft, left);

                if (!doneSearchingRight) {
                    ArticleDownloadFutureTask.DownloadTaskType type = right.getValue().request.type;
                    switch (type) {
                        case ARTICLE:
                            int articleDistance = Math.abs(right.getKey() - articleFocusIndex);
                            // The less-or-equal test lets the first candidate always replace the
                            // MAX_VALUE starting distance.
                            if (articleDistance <= distanceRight) {
                                distanceRight = articleDistance;
                                nearestRight = right;
                            }
                            doneSearchingRight = true;
                            DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Right type was an article download. articleDistance:%d", articleDistance);
                            break;

                        default:
                            throw new IllegalStateException("Unhandled task type: " + type);
                    }
                }

                if (doneSearchingLeft) {
                    continue;
                }

                ArticleDownloadFutureTask.DownloadTaskType type = left.getValue().request.type;
                switch (type) {
                    case ARTICLE:
                        int articleDistance = Math.abs(left.getKey() - articleFocusIndex);
                        if (articleDistance <= distanceLeft) {
                            distanceLeft = articleDistance;
                            nearestLeft = left;
                        }
                        doneSearchingLeft = true;
                        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Left type was an article download. articleDistance:%d", articleDistance);
                        break;
                    default:
                        throw new IllegalStateException("Unhandled task type: " + type);
                }
            }

            // The right side is never null here because it starts from a non-null entry, so the
            // throw below only guards that rule.
            if (nearestRight == null || nearestLeft == null) {
                if (nearestRight == null) {
                    if (nearestLeft != null) {
                        startEntry = nearestLeft;
                    }
                    else
                    {
                        throw new IllegalStateException("If we have a starting entry, we should always have a task to return. Otherwise, the download operation tree should be empty.");
                    }
                }
            } else {
                // distances are equal, so we favor the item with the lower type ordinal
                if (distanceRight == distanceLeft) {
                    // On an equal distance the right entry wins unless its type ordinal is
                    // strictly greater, so the higher index is favored.
                    if (nearestRight.getValue().request.type.ordinal() > nearestLeft.getValue().request.type.ordinal()) {
                        startEntry = nearestLeft;
                    } else {
                        startEntry = nearestRight;
                    }
                } else {
                    startEntry = distanceRight < distanceLeft ? nearestRight : nearestLeft;
                }
            }
        }

        return startEntry;
    }

    private Map.Entry<Integer, ArticleDownloadFutureTask> getHighestPriorityEntry(TreeMap<Integer, ArticleDownloadFutureTask> tree, int index) {
        Map.Entry<Integer, ArticleDownloadFutureTask> startEntry;
        Map.Entry<Integer, ArticleDownloadFutureTask> ceiling = tree.ceilingEntry(index);
        Map.Entry<Integer, ArticleDownloadFutureTask> floor = tree.floorEntry(index);

        if (ceiling == null || floor == null) {
            if (ceiling != null) {
                startEntry = ceiling;
            } else if (floor != null) {
                startEntry = floor;
            } else {
                startEntry = null;
            }
        } else {
            int ceilingDiff = Math.abs(ceiling.getKey() - index);
            int floorDiff = Math.abs(floor.getKey() - index);
            // A tie goes to the ceiling. Example: focus 5 with keys 3 and 7 gives 2 - 2 = 0, so
            // the entry at 7 is chosen. An exact match is both floor and ceiling.
            startEntry = ceilingDiff - floorDiff <= 0 ? ceiling : floor;
        }
        return startEntry;
    }

    /**
     * <p>Entry point for manual downloads of {@link Article} instances, which are queued to be downloaded
     * based on the item's index and the current scroll position of the CollectionContentView.</p>
     *
     * @param collection        The {@link Collection} being downloaded.
     * @param collectionElement The {@link CollectionElement} instance.
     * @param article           The {@link Article} which needs to be downloaded.
     * @param viewableIndex     The viewable index of the article in the collection.
     * @param rebuild           Whether to check for a content update before downloading.
     * @return The {@link Operation} associated with the download.
     */
    public Operation requestArticleDownload(final Collection collection,
                                            final CollectionElement collectionElement,
                                            final Article article,
                                            final int viewableIndex,
                                            final boolean rebuild) {
        // A negative index is rejected because the tree keys and distance calculations assume
        // viewable positions start at 0.
        if (viewableIndex < 0) {
            throw new IllegalArgumentException("Viewable index was " + viewableIndex + " for article " + article.getName());
        }

        Operation operation;
        // This is a fast path outside the build step; the result is checked again under the lock
        // after the new operation is made.
        Operation<OperationProgress> pendingOperation = getPendingOperation(collectionElement);
        if (pendingOperation != null) {
            operation = pendingOperation;
        }
        else {
            DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Requested download and parse for index: %d, article: %s", viewableIndex, article.getId());
            Operation<OperationProgress> newOperation;
            if (rebuild) {
                newOperation = _operationFactory.createDynamicContentUpdateAndDownloadOperationList(collection, collectionElement, article, false);
            } else {
                newOperation = _operationFactory.createDynamicContentDownloadAndParseOperationBucket(article, collectionElement, false);
            }

            final ArticleDownloadRequest request = new ArticleDownloadRequest(ArticleDownloadFutureTask.DownloadTaskType.ARTICLE, collectionElement, article, viewableIndex, newOperation);
            final ArticleDownloadFutureTask task = ArticleDownloadFutureTask.create(request);
            final Signal.Handler<Operation<OperationProgress>> stateChangedHandler = new Signal.Handler<Operation<OperationProgress>>() {
                @Override
                public void onDispatch(Operation<OperationProgress> operation) {
                    // Any terminal state clears the task from both the pending map and the queue,
                    // so it can be requested again later. The signal comes on the executor, maybe
                    // after a retry has put a new task for the element: only this request's go.
                    switch (operation.getState()) {
                        case COMPLETED:
                        case FAILED:
                        case CANCELLED:
                            synchronized (CollectionDownloadManager.this) {
                                if (_pendingArticleTasks.get(collectionElement) == task) {
                                    _pendingArticleTasks.remove(collectionElement);
                                }
                                // Remove by the request's current index, which
                                // updateDownloadPriority may have changed since the task was
                                // queued.
                                if (_operationTree.containsKey(request.viewableIndex) && _operationTree.get(request.viewableIndex).request == request) {
                                    _operationTree.remove(request.viewableIndex);
                                }
                                updateHasPendingDownloads();
                            }
                            break;
                        case PAUSED:
                            DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Download operation was paused for article: %s", article.getId());
                            // A paused task is cancelled and a clone is scheduled again, which
                            // puts it back into the tree through add.
                            task.cancel(true);
                            _downloadScheduler.schedule(task.clone());
                            break;
                    }
                }
            };

            request.setStateChangedHandler(stateChangedHandler);
            newOperation.getStateChangeSignal().add(stateChangedHandler);

            synchronized (CollectionDownloadManager.this) {
                // Another thread may have registered the same element while the operation was
                // being built; if so, that operation wins and this one is cancelled.
                pendingOperation = getPendingOperation(collectionElement);
                if (pendingOperation != null) {
                    newOperation.cancel();
                    return pendingOperation;
                } else {
                    _pendingArticleTasks.put(collectionElement, task);
                    operation = request.operation;
                    updateHasPendingDownloads();
                }
            }

            _downloadScheduler.schedule(task);
            // The 400 ms delay batches bursts of requests into one reprioritization pass on the UI
            // thread.
            _threadUtils.postOnUiThread(_reprioritizeRunnable, 400, true);
        }

        return operation;
    }

    private synchronized Operation<OperationProgress> getPendingOperation(CollectionElement collectionElement) {
        // containsKey followed by get is only consistent because both calls run under this lock.
        // A finished operation is no longer pending, though its state handler may not have run
        // yet: a retry right after a failure gets a new download, not the failed one.
        return _pendingArticleTasks.containsKey(collectionElement) && !_pendingArticleTasks.get(collectionElement).request.operation.isDone()
                ? _pendingArticleTasks.get(collectionElement).request.operation : null;
    }

    /**
     * Marks the pending article download for {@code collectionElement} to be cancelled on the next
     * reprioritization.
     *
     * @param collectionElement The {@link CollectionElement} to cancel.
     */
    public synchronized void cancelDownloadRequest(CollectionElement collectionElement) {
        ArticleDownloadFutureTask task = _pendingArticleTasks.get(collectionElement);
        if (task != null && task.request.type == ArticleDownloadFutureTask.DownloadTaskType.ARTICLE) {
            // Only ARTICLE tasks are marked; the cancel happens in the reprioritize runnable, and
            // only when immediate reprioritization is allowed.
            _operationTasksToCancel.put(collectionElement, _pendingArticleTasks.get(collectionElement));
        }
    }

    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> data) {
            if ("scrollPosition".equals(data.getPropertyName())) {
                CollectionScrollPosition oldScrollPosition = (CollectionScrollPosition) data.getOldValue();
                _scrollPosition = (CollectionScrollPosition) data.getNewValue();

                // reprioritize the download queue when the focus index changes
                if (oldScrollPosition.getFocusIndex() != _scrollPosition.getFocusIndex()) {
                    _threadUtils.postOnUiThread(_reprioritizeRunnable, 400, true);
                }
            }
        }
    };

    private final Runnable _reprioritizeRunnable = new Runnable() {
        @Override
        public void run() {
            // When pausing is not allowed, this does nothing, so marked cancellations are never
            // applied and running tasks finish first.
            if (_allowImmediateReprioritization) {
                //pause the scheduler and prevent tasks from being polled
                _downloadScheduler.pause();

                Set<ArticleDownloadFutureTask> runningTasks;
                ArticleDownloadFutureTask highestPriorityTask;

                synchronized (CollectionDownloadManager.this) {
                    for (ArticleDownloadFutureTask article : _operationTasksToCancel.values()) {
                        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Cancelling article operation list task after dwell %s", article.request.article);
                        article.request.operation.cancel();
                        // Removal is by the request's index, so a different task that later took
                        // that key would also be removed.
                        _operationTree.remove(article.request.viewableIndex);
                    }
                    _operationTasksToCancel.clear();
                }

                runningTasks = _downloadScheduler.getRunningTasks();
                Map.Entry<Integer, ArticleDownloadFutureTask> taskEntry = getHighestPriorityEntry();

                highestPriorityTask = taskEntry == null ? null : taskEntry.getValue();

                // then interrupt the running downloads if a queued task has higher priority
                if (highestPriorityTask != null && !runningTasks.isEmpty()) {
                    // This is true if the best queued task beats any one running task.
                    if (isTaskHigherPriority(highestPriorityTask, runningTasks)) {
                        // clear the task scheduler's queue so that we can poll the current highest priority download from the operation tree.
                        // new download requests will end up being queued to the operation tree until we resume the task scheduler.
                        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Clearing download task queue so we can reprioritize. We will pause the currently running operation.");
                        // Clear first so that the PAUSED handler's reschedule and the next poll
                        // are not held up by the old running entries.
                        _downloadScheduler.clearRunningTasks();

                        for (ArticleDownloadFutureTask task : runningTasks) {
                            // pause the active download task.
                            // this will result in the task being cancelled and added back to the scheduler queue.
                            task.request.operation.pause();
                        }
                    } else {
                        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Not reprioritizing download operations. Highest priority task did not change.");
                    }
                } else {
                    DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Not reprioritizing download operations. Nothing to reprioritize.");
                }

                // only resume when nothing is blocking downloads
                if (_downloadBlockers.isEmpty()) {
                    _downloadScheduler.resume();
                }
            }
        }
    };
}
