/*
 * ArticleViewController shows one article of a collection and decides what the article's view
 * contains: a splash screen while an update or download runs, a paywall when the user is not
 * entitled, or a content controller once the article and its shared resources are installed. The
 * constructor injects dependencies, blocks purging of the article, subscribes to article,
 * authentication and entitlement signals, and runs the first display pass. Most signal handlers
 * only post _updateArticleContentRunnable to the UI thread, which reruns updateArticleDisplay. The
 * handlers for removed operations clear the held operation under the controller's lock so that a
 * later pass can start a new one. Once a content controller exists, most lifecycle and layout
 * calls are forwarded to it, and unloadController undoes every registration.
 */
package br.com.galvidor.shelf.extra.collectionview.controller;

import android.content.res.Resources;
import android.view.View;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.analytics.CollectionEvents;
import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.articlemodel.LayoutType;
import br.com.galvidor.shelf.extra.auth.AuthenticationModel;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.collectionview.view.ArticleView;
import br.com.galvidor.shelf.extra.collectionview.view.EntityView;
import br.com.galvidor.shelf.extra.collectionview.view.SplashScreenView;
import br.com.galvidor.shelf.extra.content.MemoryManager;
import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.DynamicSizedImageHref;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.model.enums.AccessState;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.vo.ManifestJsonDescriptor;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationBucket;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationList;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.operation.OperationState;
import br.com.galvidor.shelf.extra.operation.download.DynamicContentDownloadAndParseOperationBucket;
import br.com.galvidor.shelf.extra.operation.purge.PurgeManager;
import br.com.galvidor.shelf.extra.placeholder.peekaboo.PeekabooManager;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.PerformanceLogger;
import br.com.galvidor.shelf.extra.utils.SharedResourceUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.CalledFromWrongThreadException;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class ArticleViewController extends AbstractEntityViewController {
    /**
     * Splash text per operation state: ACTIVE and COMPLETED both show the downloading string and
     * PAUSED shows the paused string. It is built once, from application resources, when the class
     * is first used, so the application context must exist by then.
     */
    private static final HashMap<OperationState, String> _splashScreenDownloadingTextMap;
    static {
        Resources resources = MainApplication.getAppContext().getResources();
        String downloading = resources.getString(R.string.downloading);
        _splashScreenDownloadingTextMap = new HashMap<>();
        _splashScreenDownloadingTextMap.put(OperationState.ACTIVE, downloading);
        _splashScreenDownloadingTextMap.put(OperationState.COMPLETED, downloading);
        _splashScreenDownloadingTextMap.put(OperationState.PAUSED, resources.getString(R.string.download_paused));

    }
    @Inject ViewControllerFactory _controllerFactory;
    @Inject MemoryManager _memoryManager;
    @Inject PurgeManager _purgeManager;
    @Inject PeekabooManager _peekabooManager;
    @Inject OperationFactory _operationFactory;
    @Inject NetworkUtils _networkUtils;
    @Inject EntitlementService _entitlementService;
    @Inject CollectionEvents _collectionEvents;
    @Inject SharedResourceUtils _sharedResourceUtils;
    /**
     * Shared resources the article content needs, each with a purge blocker held by this
     * controller. The field is null until the resources are loaded and is guarded by
     * synchronized(this).
     */
    private List<SharedResource> _sharedResources = null;
    /**
     * Non-null once the content is shown. While it is set, updateArticleDisplay does nothing and
     * hasFinishedDownloading returns true.
     */
    private AbstractArticleContentViewController _contentController = null;
    private int _distanceFromFocusElement = Integer.MAX_VALUE;
    private boolean _visibleToUser = false;
    private OperationList _articleUpdateOperation = null;
    private OperationBucket _downloadAndParseOperation = null;
    /**
     * Volatile because operation and signal handlers write it, while updateArticleDisplay reads it
     * on the main thread. The constructor replaces the initial value.
     */
    private volatile boolean _needsArticleUpdate = true;
    /**
     * Reruns the display decision. Only when that pass created a content controller is the memory
     * manager told that lifecycle windows changed.
     */
    private final Runnable _updateArticleContentRunnable = new Runnable() {
        @Override
        public void run() {
            if (updateArticleDisplay()) {
                _memoryManager.onLifecycleWindowsInvalidated();
            }
        }
    };
    /**
     * Runs when the update operation is removed. On COMPLETED it clears _needsArticleUpdate and
     * reposts the display pass, so that pass skips the update branch unless the article is still a
     * shell. On FAILED it shows the error on the splash screen if one exists.
     */
    private final Signal.Handler<Operation<OperationProgress>> _articleUpdateRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {
            OperationState state = operation.getState();
            if (state == OperationState.COMPLETED) {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Article (%s) is updated.", _article.getId());
                _needsArticleUpdate = false;
                _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
            } else if (state == OperationState.FAILED) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getSplashScreenView() != null) {
                            getSplashScreenView().setThrowable(operation.getThrowable());
                        }
                    }
                });
            }


            synchronized (ArticleViewController.this) {
                // Only a finished operation is dropped. Once the field is null,
                // updateArticleDisplay may start a new update.
                if (_articleUpdateOperation != null && _articleUpdateOperation.isDone()) {
                    _articleUpdateOperation.getRemovedSignal().remove(_articleUpdateRemovedHandler);
                    _articleUpdateOperation = null;
                }
            }
        }
    };
    /**
     * Also called directly from downloadAndParseArticle right after a request. This handles an
     * operation that is already finished when it is returned; for one still running, neither state
     * branch matches and nothing is done.
     */
    private final Signal.Handler<Operation<OperationProgress>> _downloadAndParseRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {
            OperationState state = operation.getState();

            // Set to false when the held operation is not done or was already cleared, for example
            // by cancelDownloadAndParse; onFinishedDownloading is then skipped.
            boolean operationDone = true;
            if (state == OperationState.COMPLETED) {
                DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download completed: %s", DpsLog.getName(_article));
                DpsLog.d(DpsLogCategory.CONTENT_PROCESSING, "Article (%s) is parsed and installed.", _article.getId());
                if (MainApplication.isPerformance()) {
                    PerformanceLogger.endTimeStamp("ARTICLE_DOWNLOAD", "Article download for " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
                }

                // A destroyed controller takes no purge blockers and posts no display update.
                if (!_isDestroyed) {
                    synchronized (ArticleViewController.this) {
                        // Only the first completion fills the list. If updateArticleDisplay
                        // already loaded the installed resources, the operation's set is ignored,
                        // so no blocker is registered twice.
                        if (_sharedResources == null) {
                            _sharedResources = new ArrayList<>();

                            // Relies on the removed operation being a
                            // DynamicContentDownloadAndParseOperationBucket; any other type throws
                            // ClassCastException here.
                            Map<String, SharedResource> sharedResources = ((DynamicContentDownloadAndParseOperationBucket)operation).getSharedResources();
                            for (SharedResource sharedResource : sharedResources.values()) {
                                _sharedResources.add(sharedResource);
                                // Keeps each shared resource from being purged until
                                // unloadController unregisters it.
                                _purgeManager.registerPurgeBlocker(sharedResource, ArticleViewController.this, false);
                            }
                        } else {
                            DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "Shared resources were not null for article \"%s\"", _article.getId());
                        }
                    }
                    _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                }
            } else if (state == OperationState.FAILED) {
                DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download failed: %s", DpsLog.getName(_article));
                if (MainApplication.isPerformance()) {
                    PerformanceLogger.endTimeStamp("ARTICLE_DOWNLOAD", "Article download for " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
                }

                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getSplashScreenView() != null) {
                            getSplashScreenView().setThrowable(operation.getThrowable());
                        }
                    }
                });
            }

            synchronized (ArticleViewController.this) {
                // Example: a request returns an ACTIVE bucket. The direct dispatch finds it not
                // done, so the field is kept, operationDone becomes false, and
                // onFinishedDownloading waits for the real removal.
                if (_downloadAndParseOperation != null && _downloadAndParseOperation.isDone() ) {
                    _downloadAndParseOperation.getRemovedSignal().remove(_downloadAndParseRemovedHandler);
                    _downloadAndParseOperation = null;
                } else {
                    operationDone = false;
                }
            }

            if (operationDone) {
                onFinishedDownloading();
            }
        }
    };
    @SuppressWarnings("Convert2Diamond")
    private final Signal.Handler<Boolean> _articleContentReadyToDisplayHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(Boolean isReady) {
            // Unboxed on the calling thread, so a null Boolean throws NullPointerException here.
            final boolean articleReady = isReady;
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // ready when the content reports it, or when there is no splash screen to wait for
                    if (articleReady || getSplashScreenView() == null) {
                        // Marking the element ready is what makes hasFinishedLoading return true.
                        getCollectionElement().setReady(true);
                        DpsLog.i(DpsLogCategory.PERFORMANCE, "Article Rendered: %s", _article.getTitle());
                        if (MainApplication.isPerformance()) {
                            PerformanceLogger.timeStamp("ARTICLE_RENDER", "Render of " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
                        }
                        hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);
                        _collectionContext.getMeteringDwellManager().registerDisplayedElement(_collectionElement);
                        // Unsubscribes after the first ready dispatch, so later signals do not
                        // hide the splash or finish loading again.
                        _contentController.removeReadyToDisplayHandler(_articleContentReadyToDisplayHandler);
                        onFinishedLoading();
                    }
                }
            });
        }
    };
    @SuppressWarnings("Convert2Diamond")
    private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> changes) {
            for (PropertyChange<Article> articlePropertyChange : changes) {
                if ("accessState".equals(articlePropertyChange.getPropertyName())) {
                    _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                }
            }
        }
    };
    @SuppressWarnings("Convert2Diamond")
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            for (PropertyChange<AuthenticationModel> authModelPropertyChange : data) {
                if ("isSignedIn".equals(authModelPropertyChange.getPropertyName())) {
                    _collectionEvents.updateMetrics(_collectionContext.getCollection());
                    if (_authenticationModel.isSignedIn() && _article.getAccessState() != AccessState.FREE) {
                        _needsArticleUpdate = true;
                        _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                    }
                } else if ("hasAuthentication".equals(authModelPropertyChange.getPropertyName())) {
                    _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                }
            }
        }
    };
    @SuppressWarnings("Convert2Diamond")
    private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {
        @Override
        public void onDispatch(List<String> data) {
            List<String> productIds = new ArrayList<>(_article.getProductIds());
            productIds.addAll(_collectionElement.getCollection().getProductIds());
            if (!Collections.disjoint(data, productIds)) {
                _needsArticleUpdate = true;
                _collectionEvents.updateMetrics(_collectionContext.getCollection());
                _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
            }
        }
    };
    private final Signal.Handler<Boolean> _previewsDepletedHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(final Boolean previewsDepleted) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Acts only when previews are exhausted and this article cannot be previewed;
                    // a null Boolean would throw on unboxing in this UI runnable.
                    if (previewsDepleted && !_article.canPreview()) {
                        // cancel any downloads that are still going on
                        cancelDownloadAndParse();

                        if (_contentController != null) {
                            View contentView = _contentController.getView();
                            // The content view is removed and the controller unloaded and dropped,
                            // so later calls see no content, as before it loaded.
                            _articleView.removeView(contentView);

                            _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
                            _contentController.unloadController();
                            _contentController = null;
                            // The memory accounting changes because this element now has no
                            // content controller.
                            _memoryManager.onLifecycleWindowsInvalidated();
                        }
                    }

                }
            });
        }
    };

    private final Article _article;
    private final ArticleView _articleView;

    /**
     * The check runs after the superclass constructor and applies to collectionElement; a null
     * article fails at its first dereference below.
     */
    ArticleViewController(CollectionContext collectionContext, CollectionElement collectionElement, Article article,
                          int distanceFromFocusCollectionElement, int viewableElementIndex, boolean visibleToUser,
                          boolean preventLoadingContent, ViewFactory viewFactory, BackgroundExecutor backgroundExecutor,
                          ThreadUtils threadUtils, DeviceUtils deviceUtils, SignalFactory signalFactory,
                          ArticleViewUtils articleViewUtils) {
        super(collectionContext, collectionElement, article, distanceFromFocusCollectionElement, viewableElementIndex,
            preventLoadingContent, viewFactory, backgroundExecutor, threadUtils, deviceUtils, signalFactory);
        if (collectionElement == null) {
            throw new IllegalArgumentException("Article must not be null");
        }

        // Injection has to come first, because the lines below use the injected managers and
        // services.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _article = article;
        _distanceFromFocusElement = distanceFromFocusCollectionElement;
        _visibleToUser = visibleToUser;
        _articleView = _viewFactory.createArticleView(_collectionContext.getActivity());

        // Blocks purging of the article for this controller's lifetime; released in
        // unloadController.
        _purgeManager.registerPurgeBlocker(_article, this, false);
        _article.getChangedSignal().add(_articleChangeHandler);
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
        // Decides before the first display pass whether the article must be refreshed from the
        // server side.
        _needsArticleUpdate = articleViewUtils.needsUpdateOperation(_article, _collectionElement.getCollection());
        _entitlementService.getPreviewsDepletedSignal().add(_previewsDepletedHandler);
        _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);
        // Runs the first pass at once. It throws CalledFromWrongThreadException off the main
        // thread, so the constructor must run on the main thread.
        updateArticleDisplay();
    }

    @Override
    public void setMaxDimensions(Dimension dimensions, int viewableElementIndex) {
        super.setMaxDimensions(dimensions, viewableElementIndex);
        if (_contentController != null) {
            // Passes the superclass's _maxDimension field, not the argument, to the content
            // controller.
            _contentController.setMaxDimensions(_maxDimension, viewableElementIndex);
        }
    }
    /**
     * Returns true only when this call created a content controller. It does nothing once a
     * controller exists or the controller is destroyed. The order is: update operation, then
     * paywall, then show installed content, then request a download.
     */
    boolean updateArticleDisplay() {
        boolean updatedArticleDisplay = false;
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must update display on main thread");
        }
        if (_contentController == null && !_isDestroyed) {
            boolean isOnline = _networkUtils.isOnline();
            // Example: an update is needed but the device is offline, so the pass falls through
            // and shows the currently stored article data.
            if (_article.isShell() || (_needsArticleUpdate && isOnline)) {
                // A held update operation is still in flight, so this pass changes nothing and
                // returns false.
                if (_articleUpdateOperation == null) {
                    showSplashScreen(true);
                    _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
                    _articleUpdateOperation = _operationFactory.createDynamicContentUpdateOperationList(_article, _collectionElement.getCollection());

                    if (getSplashScreenView() != null) {
                        getSplashScreenView().setOperation(_articleUpdateOperation, null);
                    }
                    _articleUpdateOperation.getRemovedSignal().add(_articleUpdateRemovedHandler);
                    try {
                        _articleUpdateOperation.start(_backgroundExecutor);
                    } catch (Operation.DoubleStartException e) {
                        DpsLog.wtf(DpsLogCategory.ARTICLE_UPDATE, e, "We just created this Operation, it should not be possible to double start it.");
                    }
                }
            } else {
                AccessState accessState = _article.getAccessState();
                // The article is treated as entitled when either the collection or the article
                // itself is entitled; both checks are told whether the device is offline.
                boolean collectionEntitledForArticle = _collectionElement.getCollection().isEntitled(!_networkUtils.isOnline()) || _article.isEntitled(!_networkUtils.isOnline());
                // Paywall only for PROTECTED, or METERED with no preview left, and only when not
                // entitled. Example: METERED with canPreview true and not entitled still shows
                // content.
                if (!collectionEntitledForArticle && (accessState == AccessState.PROTECTED ||
                        (accessState == AccessState.METERED && !_article.canPreview()))) {
                    showPaywall();
                    _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
                } else {
                    hidePaywall();
                    ManifestJsonDescriptor manifestJson = _article.getManifestJson();

                    // Being installed is not enough; the shared resource objects must also be
                    // downloaded.
                    boolean alreadyInstalled = (_article.isInstalled() && _article.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS));
                    // Content also needs a manifest, unless the article is sideloaded, and must be
                    // parsed.
                    boolean showController = alreadyInstalled && (manifestJson != null || _article.isSideloaded()) && _article.isParsed();

                    if (showController && !_preventContentLoading) {
                        synchronized (this) {
                            // Resources kept from an earlier completed download are reused as they
                            // are.
                            if (_sharedResources == null) {
                                _sharedResources = _sharedResourceUtils.getInstalledSharedResources(manifestJson, this, isOnline, _purgeManager);
                                // A null result means the resources are not available locally, so
                                // the article is treated as not installed: the splash is shown and
                                // a download requested.
                                if (_sharedResources == null) {
                                    alreadyInstalled = false;
                                    showController = false;
                                }
                            }
                        }

                        if (showController) {
                            // TODO inject this factory
                            DynamicContentContext contentContext = new DynamicContentContext(_collectionElement, _article, _sharedResources);
                            _contentController = _controllerFactory.createArticleContentViewController(_collectionContext, contentContext, _distanceFromFocusElement, _visibleToUser);
                            // Only HTML content calls showSplashScreen(false) here; other
                            // controller types leave the splash state as it is.
                            if (_contentController instanceof HtmlArticleContentViewController) {
                                showSplashScreen(false);
                            }
                            _contentController.addReadyToDisplayHandler(_articleContentReadyToDisplayHandler);
                            // Replays the current readiness, since the content may already be
                            // ready before the handler was added.
                            _articleContentReadyToDisplayHandler.onDispatch(_contentController.isReadyToDisplay());
                            _contentController.setMaxDimensions(_maxDimension, getViewableElementIndex());
                            _articleView.addView(_contentController.getView(), 0); // Add this as the bottom view so that the splash screen stays on top.
                            updatedArticleDisplay = true;
                        }
                    }

                    // Reached also when content loading is prevented, but downloadAndParseArticle
                    // then returns at once. The splash appears only when the article is not yet
                    // installed.
                    if (!showController) {
                        if (!alreadyInstalled) {
                            showSplashScreen(true);
                        }
                        downloadAndParseArticle();
                    }
                }
            }
        }
        return updatedArticleDisplay;
    }

    /**
     * Does nothing while content loading is prevented or an unfinished request is already held. The
     * performance timestamp still starts on every call that is not prevented.
     */
    private void downloadAndParseArticle() {
        if (!_preventContentLoading) {
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download started: %s", DpsLog.getName(_article));
            if (MainApplication.isPerformance()) {
                PerformanceLogger.startTimeStamp("ARTICLE_DOWNLOAD", "Article download for " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
            }
            synchronized (this) {
                // A finished operation whose removal handler has not cleared it yet is replaced, so a
                // retry right after a failure is not lost.
                if (_downloadAndParseOperation == null || _downloadAndParseOperation.isDone()) {
                    _downloadAndParseOperation = (OperationBucket) _collectionContext.getCollectionDownloadManager().requestArticleDownload(_collectionContext.getCollection(), _collectionElement, _article, getViewableElementIndex(), false);
                    // The dwell registration is dropped while a download is pending; the ready
                    // handler registers the element again.
                    _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
                    if (getSplashScreenView() != null) {
                        getSplashScreenView().setOperation(_downloadAndParseOperation, _splashScreenDownloadingTextMap);
                    }

                    _downloadAndParseOperation.getRemovedSignal().add(_downloadAndParseRemovedHandler);
                    // Dispatched once at once, so an operation that is already finished completes
                    // here instead of waiting for a removal that may already have happened.
                    _downloadAndParseRemovedHandler.onDispatch(_downloadAndParseOperation);
                }
            }
        }
    }

    /**
     * Removes the handler before cancelling, so a cancelled request never runs the completion path
     * or onFinishedDownloading. It cancels only an unfinished request and does nothing when none
     * is held.
     */
    private void cancelDownloadAndParse() {
        synchronized (this) {
            if (_downloadAndParseOperation != null) {
                _downloadAndParseOperation.getRemovedSignal().remove(_downloadAndParseRemovedHandler);
                if (!_downloadAndParseOperation.isDone()) {
                    _collectionContext.getCollectionDownloadManager().cancelDownloadRequest(_collectionElement);
                }
                _downloadAndParseOperation = null;
            }
        }
    }

    /**
     * Releases everything the constructor and the download step registered: signal handlers, the
     * dwell registration, any download, the content controller and the purge blockers on the
     * article and every shared resource.
     */
    @Override
    public void unloadController() {
        // Handlers are removed and the download is cancelled before the purge blockers are
        // released, so no late completion registers new blockers.
        super.unloadController();
        CollectionElement collectionElement = getCollectionElement();
        if (collectionElement != null) {
            collectionElement.setReady(false);
        }

        _article.getChangedSignal().remove(_articleChangeHandler);
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _entitlementService.getPreviewsDepletedSignal().remove(_previewsDepletedHandler);
        _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
        _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
        cancelDownloadAndParse();
        if (_contentController != null) {
            _contentController.unloadController();
        }
        _purgeManager.unregisterPurgeBlocker(_article, this, false, true);
        synchronized (this) {
            if (_sharedResources != null) {
                for (SharedResource sharedResource : _sharedResources) {
                    _purgeManager.unregisterPurgeBlocker(sharedResource, this, false, true);
                }
                // Resetting the field keeps the same blockers from being unregistered twice.
                _sharedResources = null;
            }
        }
    }

    @Override
    void setDistanceFromFocusCollectionElement(int distanceFromFocusCollectionElement, boolean visibleToUser) {
        super.setDistanceFromFocusCollectionElement(distanceFromFocusCollectionElement, visibleToUser);
        _distanceFromFocusElement = distanceFromFocusCollectionElement;
        _visibleToUser = visibleToUser;
        if (_contentController != null) {
            _contentController.setDistanceFromFocusArticle(distanceFromFocusCollectionElement, visibleToUser);
        } else {
            // Without content, a display pass is posted so the new distance and visibility apply
            // when the content controller is created.
            _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
        }
    }

    @Override
    public void setFragmentAdded(boolean added) {
        super.setFragmentAdded(added);
        if (_contentController != null) {
            _contentController.setFragmentAdded(added);
        }
    }

    @Override
    void updateFlattenedArticlePosition(int desiredOffset) {
        // Only horizontal layouts with a nonzero offset move the position: -1 picks the LAST
        // boundary, +1 the FIRST. Zero does nothing.
        if (desiredOffset != 0 && _article.getLayoutPolicy() == LayoutType.HORIZONTAL) {
            NavigationController navController = _collectionContext.getNavigationController();
            NavigationController.ArticleBoundary boundary = desiredOffset < 0 ? NavigationController.ArticleBoundary.LAST : NavigationController.ArticleBoundary.FIRST;
            navController.setArticlePosition(_collectionElement, boundary);
        }
    }

    @Override
    void setImmediateVisibility(boolean visibileToUser) {
        super.setImmediateVisibility(visibileToUser);
        // The call is forwarded only when visibility actually changes.
        if (_visibleToUser != visibileToUser) {
            _visibleToUser = visibileToUser;
            if (_contentController != null) {
                _contentController.setImmediateVisibility(visibileToUser);
            }
        }
    }

    @Override
    void onLifecycleUpdateStarting() {
        if (_contentController != null) {
            _contentController.onLifecycleUpdateStarting();
        }
    }

    @Override
    void updateWindowSize(WindowSize maxSize) {
        if (_contentController == null) {
            // With no content, the article still takes one vertical slice of the window.
            maxSize.consumeVerticalSlice();
        } else {
            _contentController.updateWindowSize(maxSize);
        }
    }

    @Override
    boolean addMemoryEstimate(WindowLocation location) {
        // Returns true when there is no content controller; otherwise the content controller
        // decides.
        return _contentController == null || _contentController.addMemoryEstimate(location);
    }

    @Override
    void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state) {
        if (_contentController != null) {
            _contentController.setContentLifecycle(location, state);
        }
    }

    @Override
    boolean hasFinishedDownloading() {
        // Downloading counts as finished only once content is shown, not when the operation ends.
        return _contentController != null;
    }

    @Override
    boolean hasFinishedLoading() {
        // True only after the ready handler has marked the element.
        return _collectionElement != null && _collectionElement.isReady();
    }

    @Override
    void setPreventContentLoading(boolean prevent) {
        boolean previousValue = _preventContentLoading;
        super.setPreventContentLoading(prevent);
        // Only the change from prevented to allowed reposts the display pass. Example: true to
        // false posts once, while false to true or no change posts nothing.
        if (previousValue && !prevent) {
            _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
        }
    }

    @Override
    protected String getSplashScreenTitle() {
        return _article.getTitle();
    }

    @Override
    protected String getPaywallTitle() {
        return _article.getTitle();
    }

    @Override
    protected String getAuthor() {
        return _article.getAuthor();
    }
    @Override
    protected DynamicSizedImageHref getThumbnailUrl() {
        return _article.getDynamicThumbnailHref();
    }
    @Override
    public EntityView getView() {
        // Returns the view created in the constructor, whatever content it currently holds.
        return _articleView;
    }

    @Override
    public void setArticleScaleToDefault() {
        if (_contentController != null) {
            _contentController.setContentScaleToDefault();
        }
    }
}
