/*
 * Resolves the element a load-at points to and keeps a sliding set of entity view controllers in
 * step with the collection's scroll position. The constructor injects, builds the collection view,
 * subscribes to the memory signals and calls load(), which runs the resolve steps on the
 * background executor and blocks on each operation while the splash screen shows it. A non-null
 * result goes to the main thread, where the collection context is built and its position-changed
 * signal hooked up. From then on, position changes, page size changes and memory signals all post
 * one shared runnable, and it rebuilds the controller window. _isLoading, _isDestroyed and
 * _pendingDescriptor cross threads; the controller map, focus element and splash view are touched
 * on the main thread only.
 */
package br.com.galvidor.shelf.extra.collectionview.controller;

import android.view.View;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.auth.AuthenticationModel;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.CollectionFragment;
import br.com.galvidor.shelf.extra.collectionview.pinning.PinManager;
import br.com.galvidor.shelf.extra.collectionview.view.CollectionView;
import br.com.galvidor.shelf.extra.collectionview.view.SplashScreenView;
import br.com.galvidor.shelf.extra.content.MediaPlaybackManager;
import br.com.galvidor.shelf.extra.content.MemoryManager;
import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.CollectionScrollPosition;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.Publication;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationManager;
import br.com.galvidor.shelf.extra.operation.OperationState;
import br.com.galvidor.shelf.extra.operation.download.ApplicationDownloadManager;
import br.com.galvidor.shelf.extra.placeholder.peekaboo.PeekabooManager;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.utils.factories.ViewFactory;
import br.com.galvidor.shelf.extra.webview.DpsCordovaWebViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Shows the elements of one collection, side by side in a {@link CollectionView}, for a
 * {@link CollectionFragment}.
 * <p>
 * It first works out, in the background, the element its load-at points to: it refreshes a
 * publication or collection never loaded, and for a navto target finds the target in its
 * collection, fetches it when the collection does not have it, or takes it from the local cache
 * when offline. A splash screen shows these steps and their failure; its retry button starts them
 * again. Then it builds the collection context and keeps an entity view controller for each
 * element within two places of the focused one, telling each its distance, size, visibility and
 * lifecycle state (within the window's room and the memory budget). Neighbours wait to load their
 * content until the focused element has its own. Swipes on the collection view move the focus.
 */
public class CollectionViewController implements CollectionView.PageListener {

    /** The locations of the horizontal window, in loading priority order. */
    private Dimension _dimension;
    /**
     * updateLifecycle walks these in this order, so the element in view claims window room and
     * memory first, then near before far and right before left. When room or budget runs out, the
     * later entries here are the first set to OUTSIDE.
     */
    private static final WindowLocation[] WINDOW_LOCATIONS = {
            WindowLocation.IN_VIEW, WindowLocation.NEAR_RIGHT, WindowLocation.NEAR_LEFT,
            WindowLocation.FAR_RIGHT, WindowLocation.FAR_LEFT };
    /**
     * The window holds the focused element and up to two on each side, so at most five controllers
     * exist at once. The same radius sets how close to either end of the loaded elements the focus
     * must come before another page is requested.
     */
    private static final int WINDOW_RADIUS = 2;

    /**
     * Runs the resolve step and the load-more requests off the main thread.
     */
    @Inject
    BackgroundExecutor _executor;
    @Inject
    EntityFactory _entityFactory;
    @Inject
    ViewFactory _viewFactory;
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    MemoryManager _memoryManager;
    /**
     * Moves work between threads: results and splash updates go to the main thread, and every
     * controller update is posted through it.
     */
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    MediaPlaybackManager _mediaManager;
    @Inject
    PeekabooManager _peekabooManager;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    CollectionViewUtils _collectionViewUtils;
    @Inject
    ApplicationDownloadManager _applicationDownloadManager;
    @Inject
    AuthenticationModel _authenticationModel;
    @Inject
    DpsCordovaWebViewFactory _webViewFactory;
    @Inject
    PinManager _pinManager;
    @Inject
    OperationManager _operationManager;
    @Inject
    OperationFactory _operationFactory;

    private final CollectionActivity _activity;
    private final HudViewController _hudViewController;
    private final CollectionFragment _fragment;
    /**
     * Never reassigned. loadTarget copies its type into a local so the parent step can switch to a
     * find without changing it.
     */
    private final LoadAt _loadAt;
    /**
     * Built once in the constructor and hosts the splash screen and the view of each live entity
     * controller; its page callbacks come back to this object.
     */
    private final CollectionView _collectionView;

    /**
     * Non-null only between showSplashScreen and hideSplashScreen; runnables from the background
     * thread check for null, since the splash may be gone by the time they run.
     */
    private SplashScreenView _splashScreenView = null;
    /**
     * Null until a resolve succeeds. While it is null, updateControllers and onPageSelected do
     * nothing, and the memory handler starts load() again instead of posting an update.
     */
    private CollectionContext _collectionContext = null;
    /**
     * After each updateControllers pass, this holds exactly the controllers for the elements in
     * the current window; any controller that leaves it is unloaded and its view removed.
     */
    private final Map<CollectionElement, AbstractEntityViewController> _controllers = new HashMap<CollectionElement, AbstractEntityViewController>();
    /**
     * Compared by reference, both to detect a focus change and to tell whether a finished-loading
     * controller is the focused one.
     */
    private CollectionElement _focusElement = null;

    /**
     * Only one resolve runs at a time: a retry while one is in flight is dropped. The flag is
     * cleared in a finally, so a failed resolve can be retried.
     */
    private final AtomicBoolean _isLoading = new AtomicBoolean(false);
    /**
     * Volatile because the background resolve and posted runnables read it. Once set in onDestroy,
     * it is never cleared.
     */
    private volatile boolean _isDestroyed = false;
    /**
     * Passed from the position-changed handler to the update runnable. A newer descriptor
     * overwrites one the runnable has not yet taken. The runnable clears it, so a later update
     * that did not come from navigation does not reuse it.
     */
    private volatile NavigationController.ScrollDescriptor _pendingDescriptor = null;

    /** What the background load found. */
    private static class LoadResult {
        final CollectionElement element;
        final UnversionedReference<Publication> publication;
        final CollectionElement drawerElement;
        /**
         * True when a restored element is shown again or the load-at names a child target; it is
         * passed on to the collection context.
         */
        final boolean isExecutingOpenTo;

        LoadResult(CollectionElement element, UnversionedReference<Publication> publication, CollectionElement drawerElement, boolean isExecutingOpenTo) {
            this.element = element;
            this.publication = publication;
            this.drawerElement = drawerElement;
            this.isExecutingOpenTo = isExecutingOpenTo;
        }
    }

    public CollectionViewController(CollectionActivity activity, HudViewController hudViewController,
                                    CollectionFragment fragment, LoadAt loadAt) {
        // Injection must come first: the view factory, memory manager and executor used below are
        // injected fields.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _activity = activity;
        _hudViewController = hudViewController;
        _fragment = fragment;
        _loadAt = loadAt;

        _collectionView = _viewFactory.createCollectionFragmentLayout(activity);
        _collectionView.setPageListener(this);

        // One handler serves both signals. Before a context exists it retries the load; after that
        // it re-runs the controller update. onDestroy removes it from both.
        _memoryManager.getInvalidateReservedMemorySignal().add(_memoryInvalidatedHandler);
        _memoryManager.getOutOfMemorySignal().add(_memoryInvalidatedHandler);

        // Comes last, so the collection view and the handlers exist before any background result
        // is posted back.
        load();
    }

    public View getView() {
        return _collectionView;
    }

    public CollectionContext getCollectionContext() {
        return _collectionContext;
    }

    /**
     * Unloads every entity controller and the context. Main thread only.
     */
    public void onDestroy() {
        // Set first, so that any runnable already queued (result delivery, update,
        // finished-loading) returns without touching state released below.
        _isDestroyed = true;
        _memoryManager.getInvalidateReservedMemorySignal().remove(_memoryInvalidatedHandler);
        _memoryManager.getOutOfMemorySignal().remove(_memoryInvalidatedHandler);
        // Drops an update that is still queued, so it cannot run against the cleared controller
        // map.
        _threadUtils.removeUiThreadRunnable(_updateControllersRunnable);
        if (_splashScreenView != null) {
            _splashScreenView.setOperation(null, null);
        }
        for (AbstractEntityViewController controller : _controllers.values()) {
            // Each controller is told the fragment is gone before it unloads. unloadController
            // does not change the map, so iterating and then clearing is enough.
            controller.setFragmentAdded(false);
            unloadController(controller);
        }
        _controllers.clear();
        if (_collectionContext != null) {
            // Unsubscribing before the context is destroyed keeps a last position change from
            // posting another update.
            _collectionContext.getScrollPositionManager().getPositionChangedSignal().remove(_positionChangedHandler);
            _collectionContext.onDestroy();
        }
    }

    /* +++ LOADING +++ */

    private void load() {
        // Only the caller that flips false to true starts work; others return at once.
        if (_isLoading.compareAndSet(false, true)) {
            // The splash is in place before the background task runs, so the first operation's
            // progress has a view to show on.
            showSplashScreen();
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final LoadResult result = resolveCollectionElement();
                        // A null result means a step failed. The splash stays up showing that
                        // failure, and its retry can call load() again.
                        if (result != null) {
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onCollectionElementResolved(result);
                                }
                            });
                        }
                    } catch (Throwable t) {
                        // Catching Throwable keeps an unexpected failure from escaping the
                        // executor. The finally below still clears the loading flag.
                        DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, t, "Failed to load %s", _loadAt);
                    } finally {
                        _isLoading.set(false);
                    }
                }
            });
        }
    }

    /**
     * Background thread. Returns null when a step failed; the splash screen, or for a preview with
     * nothing in it the preview hint, shows why.
     */
    private LoadResult resolveCollectionElement() {
        // A fragment coming back from the back stack shows the element it showed before, at its
        // saved position.
        CollectionElement element = _fragment.getCollectionElement();
        // An element restored from the back stack counts as an open-to, so the context opens at
        // the position saved with it.
        boolean isExecutingOpenTo = element != null;

        if (element == null) {
            if (_loadAt.getType() == LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT) {
                Publication publication = MainApplication.getPublication().getCurrent();
                // For top-level content, a shell publication must refresh before any element can
                // be found in it; if the refresh fails, resolving stops.
                if (Boolean.TRUE.equals(publication.isShell()) && !runOperation(publication.refresh())) {
                    return null;
                }
            }
            element = _collectionViewUtils.getCollectionElementFromLoadAt(_loadAt);
            LoadAt.Type type = _loadAt.getType();
            // A child target is searched for only by these three load types. Other types use the
            // element from the load-at as it is.
            if (element != null && _loadAt.getChildTarget() != null && (type == LoadAt.Type.LOAD_VIA_FIND_ELEMENT
                    || type == LoadAt.Type.LOAD_VIA_GET_ENTITY || type == LoadAt.Type.LOAD_VIA_LOCAL_CACHE)) {
                element = loadTarget(element);
            }
            // Reached only when nothing was restored; here open-to depends only on whether a child
            // target was given.
            isExecutingOpenTo = _loadAt.getChildTarget() != null;
            if (element == null) {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "No collection element for %s", _loadAt);
                // Only the two preview types show the no-content hint. For others the splash keeps
                // its state.
                if (type == LoadAt.Type.LOAD_VIA_SIDELOADING || type == LoadAt.Type.LOAD_VIA_PHONEGAP_SERVER) {
                    showNoPreviewContent();
                }
                return null;
            }
        }

        // A collection never loaded is fetched before it is shown.
        ContentElement<?> content = element.getContentElement();
        if (content instanceof Collection && Boolean.TRUE.equals(content.isShell())) {
            UnversionedReference<ContentElement> reference = element.getUnversionedReference();
            // A reference set to auto-update is checked for a newer version; otherwise the shell
            // content is simply refreshed. Either way the element's content must complete before
            // it is shown.
            Operation<?> operation = reference != null && (reference.shouldForceAutoUpdate() || reference.shouldTryAutoUpdate())
                    ? reference.checkForUpdate() : content.refresh();
            if (!runOperation(operation)) {
                return null;
            }
        }

        UnversionedReference<Publication> publication = _collectionViewUtils.getPublicationFromLoadAt(_loadAt);
        if (publication == null) {
            // A load-at that names no publication falls back to the application's current one.
            publication = MainApplication.getPublication();
        }
        CollectionElement drawerElement = _collectionViewUtils.getTopLevelCollectionElementFromLoadAt(_loadAt);
        // A sideloaded or local-server preview is its own top-level content: each resolve makes a
        // new one, and the publication keeps the first.
        LoadAt.Type type = _loadAt.getType();
        // For example, a sideloaded load-at with no top-level element of its own skips the
        // publication's top-level content and ends up using the shown element itself as the drawer
        // element.
        if (drawerElement == null && type != LoadAt.Type.LOAD_VIA_SIDELOADING && type != LoadAt.Type.LOAD_VIA_PHONEGAP_SERVER) {
            drawerElement = publication.getCurrent().getTopLevelContent();
        }
        if (drawerElement == null) {
            drawerElement = element;
        }
        return new LoadResult(element, publication, drawerElement, isExecutingOpenTo);
    }

    /**
     * Background thread. Loads the load-at's target into the container and returns the element to
     * show: the container focused on the target, or the target collection itself when it opens to
     * its content.
     */
    private CollectionElement loadTarget(CollectionElement container) {
        LoadAt.Target parent = _loadAt.getParentTarget();
        LoadAt.Target child = _loadAt.getChildTarget();
        LoadAt.Type type = _loadAt.getType();

        // A parent collection that is fetched comes first; the child is then found inside it.
        if (type != LoadAt.Type.LOAD_VIA_FIND_ELEMENT && parent != null && parent != child) {
            container = loadInto(container, type, parent);
            if (container == null) {
                return null;
            }
            type = LoadAt.Type.LOAD_VIA_FIND_ELEMENT;
        }

        CollectionElement found = loadInto(container, type, child);
        // Only a find can fall back. A failed fetch or cache load ends the resolve with null.
        if (found == null && type == LoadAt.Type.LOAD_VIA_FIND_ELEMENT) {
            // Not in the collection: fetch the target itself, or take it from the cache offline.
            LoadAt.Type fallback = _networkUtils.isOnline() ? LoadAt.Type.LOAD_VIA_GET_ENTITY : LoadAt.Type.LOAD_VIA_LOCAL_CACHE;
            // The fallback builds a fresh load-at carrying only the child target, so the element
            // it yields stands apart from the original container.
            container = _collectionViewUtils.getCollectionElementFromLoadAt(new LoadAt(fallback, -1, null, child, null, null));
            found = container == null ? null : loadInto(container, fallback, child);
        }
        if (found == null) {
            return null;
        }

        NavigationController.setNamedAnchor(child, found);
        // A target that opens to its own content becomes the element shown. Otherwise the
        // container is shown, scrolled to the target by name without animation, with this
        // controller as the caller.
        if (NavigationController.opensToContentView(child, found)) {
            return found;
        }
        container.setScrollPosition(new CollectionScrollPosition(found.getContentElement().getName()),
                new NavigationController.ScrollDescriptor(this, false), false);
        return container;
    }

    private CollectionElement loadInto(CollectionElement container, LoadAt.Type type, LoadAt.Target target) {
        Collection collection = (Collection) container.getContentElement();
        // A find first checks the elements already loaded; other types go straight to the async
        // load. After a completed load, the collection is searched again. A failed load leaves the
        // result null.
        CollectionElement found = type == LoadAt.Type.LOAD_VIA_FIND_ELEMENT ? NavigationController.findElement(collection, target) : null;
        if (found == null && runOperation(collection.loadAtAsync(collection, new LoadAtTarget(type, target)))) {
            found = NavigationController.findElement(collection, target);
        }
        return found;
    }

    /**
     * Background thread. Shows the operation on the splash screen and waits for it.
     *
     * @return true if it completed
     */
    private boolean runOperation(final Operation<?> operation) {
        // A missing operation counts as a failed step.
        if (operation == null) {
            return false;
        }
        // The splash must be updated on the main thread; this thread only waits.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_splashScreenView != null) {
                    _splashScreenView.setOperation(operation, null);
                }
            }
        });
        try {
            // Blocks the background thread until the operation ends. An exception is only logged:
            // success is judged by the final state alone, so a thrown but completed operation
            // still counts.
            operation.waitForCompletion();
        } catch (Exception e) {
            DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, e, "Operation failed while loading %s", _loadAt);
        }
        return operation.getState() == OperationState.COMPLETED;
    }

    /**
     * A preview (local content server or folder) with no article list: nothing is loading any
     * more, and the preview hint says there is no content.
     */
    private void showNoPreviewContent() {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The hint is shown while the splash still exists, then the splash goes.
                // _isLoading is cleared separately, by the background task's finally.
                if (!_isDestroyed && _splashScreenView != null) {
                    _splashScreenView.showPreviewHintDialog();
                    hideSplashScreen();
                }
            }
        });
    }

    private void onCollectionElementResolved(LoadResult result) {
        // The fragment may have been torn down while the resolve ran.
        if (_isDestroyed) {
            return;
        }
        // Stored on the fragment so that a view rebuilt from the back stack skips resolving and
        // shows this element again.
        _fragment.setCollectionElement(result.element);
        _collectionContext = _controllerFactory.createCollectionContext(_activity, _hudViewController, result.element,
                result.publication, result.drawerElement, _fragment, _applicationDownloadManager, result.isExecutingOpenTo);
        _collectionContext.getScrollPositionManager().getPositionChangedSignal().add(_positionChangedHandler);
        _collectionView.setPagingEnabled(isHorizontalNavigationEnabled(_collectionContext.getCollection()));

        // Order matters: the splash leaves, then the fragment passes the context to the activity
        // if it is the focused fragment, then the first update runs with no descriptor, so the
        // first page is set without animation.
        hideSplashScreen();
        _fragment.onCollectionContextCreated(_collectionContext);
        updateControllers(null);
    }

    private static boolean isHorizontalNavigationEnabled(Collection collection) {
        try {
            return collection.isHorizontalNavigationEnabled();
        } catch (NullPointerException e) {
            // Collections made on the device (sideloaded, search) carry no such setting.
            return true;
        }
    }

    private void showSplashScreen() {
        if (_splashScreenView == null) {
            _splashScreenView = _viewFactory.createSplashScreenView(_activity, _collectionView);
            _collectionView.addView(_splashScreenView);
        }
    }

    private void hideSplashScreen() {
        if (_splashScreenView != null) {
            _splashScreenView.setOperation(null, null);
            _collectionView.removeView(_splashScreenView);
            _splashScreenView = null;
        }
    }

    /* +++ ENTITY CONTROLLERS +++ */

    private final Runnable _updateControllersRunnable = new Runnable() {
        @Override
        public void run() {
            // Takes the descriptor and clears it in one step, so each descriptor drives at most
            // one update.
            NavigationController.ScrollDescriptor descriptor = _pendingDescriptor;
            _pendingDescriptor = null;
            updateControllers(descriptor);
        }
    };

    /**
     * Main thread. Brings the entity controllers in line with the current scroll position.
     */
    private void updateControllers(NavigationController.ScrollDescriptor descriptor) {
        // Updates posted before the resolve finished, or after destruction, do nothing.
        if (_collectionContext == null || _isDestroyed) {
            return;
        }
        CollectionScrollPosition position = _collectionContext.getScrollPositionManager().getScrollPosition();
        List<CollectionElement> elements = position.getViewableElements();
        if (elements == null) {
            return;
        }
        int count = elements.size();
        // Clamps the focus into range. With 5 elements and a stored focus of 7, it becomes 4. With
        // no elements, min gives -1, max raises it to 0, the window below is empty and every
        // controller is unloaded.
        int focusIndex = Math.max(0, Math.min(count - 1, position.getFocusIndex()));
        _collectionView.setPageCount(count);

        Map<CollectionElement, Integer> window = new LinkedHashMap<CollectionElement, Integer>();
        // Insertion order follows index. For focus 4 of 10 elements the window is indices 2 to 6;
        // for focus 0 it is 0 to 2.
        for (int i = Math.max(0, focusIndex - WINDOW_RADIUS); i <= Math.min(count - 1, focusIndex + WINDOW_RADIUS); i++) {
            window.put(elements.get(i), i);
        }
        // Removing through the iterator lets controllers outside the window leave the map while it
        // is being walked.
        for (Iterator<Map.Entry<CollectionElement, AbstractEntityViewController>> it = _controllers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<CollectionElement, AbstractEntityViewController> entry = it.next();
            if (!window.containsKey(entry.getKey())) {
                it.remove();
                unloadController(entry.getValue());
            }
        }

        CollectionElement focusElement = count > 0 ? elements.get(focusIndex) : null;
        boolean focusChanged = focusElement != _focusElement;
        if (focusChanged) {
            // The controller losing focus has its article scale reset before the focus moves on.
            AbstractEntityViewController previous = _focusElement == null ? null : _controllers.get(_focusElement);
            if (previous != null) {
                previous.setArticleScaleToDefault();
            }
            _focusElement = focusElement;
            _mediaManager.onFocusEntityChanged();
        }

        AbstractEntityViewController focusController = null;
        // Must be worked out before the focused controller is created below, or the new controller
        // could not be told apart from an existing one.
        boolean focusCreated = focusElement != null && !_controllers.containsKey(focusElement);
        if (focusElement != null) {
            focusController = _controllers.get(focusElement);
            if (focusController == null) {
                // The focused controller is created before its neighbours, with distance zero and
                // loading allowed, so its content starts first.
                focusController = createController(focusElement, focusIndex, 0, false);
            }
        }
        // Neighbours load their content only once the focused element has its own.
        boolean preventNeighbourLoading = focusController != null && !isReady(focusController);

        // Before layout the width is zero. No dimensions are handed out in that pass, and a later
        // size change posts another update.
        Dimension dimension = _collectionView.getWidth() > 0
                ? new Dimension(_collectionView.getWidth(), _collectionView.getHeight()) : null;
        // Content controllers reset their views' layout params on every call, so each controller
        // gets the dimensions once, and again only when its slot or the collection view's size changes.
        boolean dimensionChanged = dimension != null && !dimension.equals(_dimension);
        // Storing null as well means the first non-zero size after a zero one counts as a change.
        _dimension = dimension;
        for (Map.Entry<CollectionElement, Integer> entry : window.entrySet()) {
            int index = entry.getValue();
            int distance = Math.abs(index - focusIndex);
            AbstractEntityViewController controller = _controllers.get(entry.getKey());
            boolean created = controller == null;
            if (created) {
                controller = createController(entry.getKey(), index, distance, preventNeighbourLoading);
            }
            // A controller gets new dimensions when it is new, when the view's size changed, when
            // it is the newly created focus, or when its element moved to another slot.
            if (dimension != null && (created || dimensionChanged || (focusCreated && controller == focusController)
                    || controller.getViewableElementIndex() != index)) {
                controller.setMaxDimensions(dimension, index);
            }
            controller.setDistanceFromFocusCollectionElement(distance, distance == 0);
            if (distance != 0) {
                // Neighbours get the prevent flag again on every pass, so it stays set until the
                // focused controller is ready.
                controller.setPreventContentLoading(preventNeighbourLoading);
                if (focusChanged) {
                    // The offset is signed. With focus 5, the element at 3 gets -2 and the one at
                    // 6 gets 1.
                    controller.updateFlattenedArticlePosition(index - focusIndex);
                }
            }
        }

        updateLifecycle(elements, focusIndex);
        // Animates only when the descriptor asks for it and the move did not come from the
        // collection view itself, whose swipe has already moved the page.
        _collectionView.setCurrentPage(focusIndex, descriptor != null && descriptor.animate && descriptor.caller != _collectionView);
        // Page visibility is refreshed right after paging, since slots may have changed.
        onPagesScrolled();
        loadMoreElementsIfNeeded(position.getChunk(), focusIndex, count);
    }

    private AbstractEntityViewController createController(CollectionElement element, int index, int distance, boolean preventLoading) {
        AbstractEntityViewController controller = _controllerFactory.createEntityViewController(_collectionContext, element,
                distance, index, distance == 0, distance != 0 && preventLoading);
        _controllers.put(element, controller);
        _collectionView.addView(controller.getView());
        controller.getFinishedLoadingSignal().add(_finishedLoadingHandler);
        return controller;
    }

    private void unloadController(AbstractEntityViewController controller) {
        // The handler is removed before unloading, so a late finished-loading signal from a
        // departing controller is not heard.
        controller.getFinishedLoadingSignal().remove(_finishedLoadingHandler);
        _collectionView.removeView(controller.getView());
        controller.unloadController();
    }

    private static boolean isReady(AbstractEntityViewController controller) {
        // A controller counts as ready once either its download or its load has finished.
        return controller.hasFinishedDownloading() || controller.hasFinishedLoading();
    }

    /**
     * Gives each controller in the window its lifecycle state. A location is loaded only while it
     * is enabled, while the window still has room for the entity, and while the memory budget
     * takes it; the element in view is always loaded.
     */
    private void updateLifecycle(List<CollectionElement> elements, int focusIndex) {
        // An update that arrives while a memory pass is running changes no states; the next update
        // recomputes them.
        if (_memoryManager.isMemoryPassActive()) {
            return;
        }
        // States are collected during the pass and applied only after it ends, so
        // setContentLifecycle runs outside the memory pass.
        Map<AbstractEntityViewController, WindowLocation> locations = new LinkedHashMap<AbstractEntityViewController, WindowLocation>();
        Map<AbstractEntityViewController, IContentLifecycle.LifecycleState> states = new HashMap<AbstractEntityViewController, IContentLifecycle.LifecycleState>();
        int capacity = WindowSize.getWindowCapacity();
        int usedLocations = 0;

        _memoryManager.startMemoryPass();
        try {
            for (WindowLocation location : WINDOW_LOCATIONS) {
                int index = focusIndex + location.getDistanceFromInView();
                AbstractEntityViewController controller = index >= 0 && index < elements.size() ? _controllers.get(elements.get(index)) : null;
                if (controller == null) {
                    continue;
                }
                controller.onLifecycleUpdateStarting();
                WindowSize windowSize = controller.getWindowSize();
                // Each pass starts from a fresh window size that the controller fills in again.
                windowSize.reset();
                controller.updateWindowSize(windowSize);

                boolean inView = location == WindowLocation.IN_VIEW;
                IContentLifecycle.LifecycleState state = location.isEnabled() ? location.getLifecycleState() : IContentLifecycle.LifecycleState.OUTSIDE;
                // The element in view skips the room check. Example: capacity 3, in view using 1
                // and near right using 2 leaves 3 used, so a near-left entity using 1 gives 4 and
                // is set to OUTSIDE.
                if (!inView && usedLocations + windowSize.getConsumedLocations() > capacity) {
                    state = IContentLifecycle.LifecycleState.OUTSIDE;
                }
                if (state != IContentLifecycle.LifecycleState.OUTSIDE) {
                    try {
                        // A refused memory estimate sends neighbours OUTSIDE, but the element in
                        // view keeps its state.
                        if (!controller.addMemoryEstimate(location) && !inView) {
                            state = IContentLifecycle.LifecycleState.OUTSIDE;
                        }
                    } catch (IllegalStateException e) {
                        // The element in view already took the whole budget.
                        state = IContentLifecycle.LifecycleState.OUTSIDE;
                    }
                    usedLocations += windowSize.getConsumedLocations();
                }
                locations.put(controller, location);
                states.put(controller, state);
            }
        } finally {
            // The pass is ended even when a controller throws, so the memory manager is not left
            // mid-pass.
            _memoryManager.endMemoryPass();
        }

        for (Map.Entry<AbstractEntityViewController, WindowLocation> entry : locations.entrySet()) {
            entry.getKey().setContentLifecycle(entry.getValue(), states.get(entry.getKey()));
        }
    }

    /**
     * Asks for the next (or previous) page of elements when the focus nears the end (or the start)
     * of the loaded ones.
     */
    private void loadMoreElementsIfNeeded(final ISignalingPagedChunk chunk, int focusIndex, int count) {
        if (chunk == null) {
            return;
        }
        final ISignalingPagedChunk.LoadMoreOption option;
        // With 20 loaded elements, a focus of 17 or more asks for the next page (17 is 20 - 1 -
        // 2). A focus of 2 or less asks for the previous page. Next wins when both apply.
        if (focusIndex >= count - 1 - WINDOW_RADIUS && chunk.getNextPage() != null) {
            option = ISignalingPagedChunk.LoadMoreOption.NEXT;
        } else if (focusIndex <= WINDOW_RADIUS && chunk.getPrevPage() != null) {
            option = ISignalingPagedChunk.LoadMoreOption.PREV;
        } else {
            return;
        }
        // The collection is read here on the main thread, so the background task does not touch
        // the context.
        final Collection collection = _collectionContext.getCollection();
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                collection.loadMoreElements(chunk, option);
            }
        });
    }

    /* +++ COLLECTION VIEW CALLBACKS +++ */

    @Override
    public void onPageSelected(int pageIndex) {
        if (_collectionContext == null) {
            return;
        }
        List<CollectionElement> elements = _collectionContext.getScrollPositionManager().getScrollPosition().getViewableElements();
        if (elements != null && pageIndex >= 0 && pageIndex < elements.size()) {
            // Names the collection view as caller so that, when this descriptor reaches
            // updateControllers, setCurrentPage does not animate a page the swipe already moved.
            _collectionContext.getScrollPositionManager().setScrollPosition(elements.get(pageIndex),
                    new NavigationController.ScrollDescriptor(_collectionView, false), false);
        }
    }

    /**
     * Tells each controller whether any part of its page is on screen.
     */
    @Override
    public void onPagesScrolled() {
        int width = _collectionView.getWidth();
        // Before layout no page position can be worked out.
        if (width == 0) {
            return;
        }
        int scrollX = _collectionView.getScrollX();
        // Page i spans i*width up to (i+1)*width. With width 1000 and scrollX 1500, pages 1 and 2
        // overlap the screen and page 0 does not. The loop walks a copy of the controllers, so a
        // callback may change the map without breaking it.
        for (AbstractEntityViewController controller : new ArrayList<AbstractEntityViewController>(_controllers.values())) {
            int left = controller.getViewableElementIndex() * width;
            controller.setImmediateVisibility(left < scrollX + width && left + width > scrollX);
        }
    }

    @Override
    public void onPageSizeChanged() {
        // A size change reuses the shared update, which finds the new dimensions and hands them
        // out.
        _threadUtils.postOnUiThread(_updateControllersRunnable, 0, true);
    }

    /* +++ SIGNAL HANDLERS +++ */

    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _positionChangedHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> change) {
            // Only navigation origins carry a descriptor; other changes post an update that has
            // none.
            if (change.getOrigin() instanceof NavigationController.ScrollDescriptor) {
                _pendingDescriptor = (NavigationController.ScrollDescriptor) change.getOrigin();
            }
            _threadUtils.postOnUiThread(_updateControllersRunnable, 0, true);
        }
    };

    private final Signal.Handler<AbstractEntityViewController> _finishedLoadingHandler = new Signal.Handler<AbstractEntityViewController>() {
        @Override
        public void onDispatch(final AbstractEntityViewController controller) {
            // The signal may fire off the main thread, and the controller map belongs to the main
            // thread.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The focused element is ready: its neighbours may load now.
                    if (!_isDestroyed && controller.getCollectionElement() == _focusElement) {
                        for (AbstractEntityViewController other : _controllers.values()) {
                            if (other != controller) {
                                other.setPreventContentLoading(false);
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * A retry (or freed memory) loads again what failed: the collection itself, or the content of
     * its elements.
     */
    private final Signal.Handler<Void> _memoryInvalidatedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            if (_isDestroyed) {
                return;
            }
            if (_collectionContext == null) {
                // No context yet means the resolve failed or is still running; load() starts a new
                // one only if none is in flight.
                load();
            } else {
                _threadUtils.postOnUiThread(_updateControllersRunnable, 0, true);
            }
        }
    };
}
