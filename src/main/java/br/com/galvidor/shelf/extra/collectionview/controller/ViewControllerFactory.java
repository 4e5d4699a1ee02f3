/*
 * Builds the controllers, managers and context objects of the collection view, handing each one
 * the shared services it needs. The services arrive by field injection after the no-argument
 * constructor runs, so no create method should be called before injection completes.
 * createEntityViewController picks a controller from the runtime type of a collection element's
 * content. createArticleContentViewController picks one of three content controllers from the
 * content's format. The other methods forward their arguments, plus any injected services, to a
 * single constructor, and createCollectionContext also passes the factory itself into the context
 * it builds.
 */
package br.com.galvidor.shelf.extra.collectionview.controller;

import android.support.v7.app.AppCompatActivity;

import br.com.galvidor.shelf.extra.analytics.ArticleEvents;
import br.com.galvidor.shelf.extra.analytics.BannerEvents;
import br.com.galvidor.shelf.extra.analytics.CollectionEvents;
import br.com.galvidor.shelf.extra.analytics.SearchEvents;
import br.com.galvidor.shelf.extra.analytics.metrics.ReferralMetrics;
import br.com.galvidor.shelf.extra.auth.AuthenticationModel;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.CollectionFragment;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.collectionview.paywall.MeteringDwellManager;
import br.com.galvidor.shelf.extra.collectionview.pinning.PinManager;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.content.overlays.binding.OverlayBindingActionService;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.Publication;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.download.ApplicationDownloadManager;
import br.com.galvidor.shelf.extra.operation.download.CollectionDownloadManager;
import br.com.galvidor.shelf.extra.operation.purge.PurgeManager;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.PreferencesService;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.utils.factories.ViewFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory for creating AbstractEntityViewController objects.
 */
@Singleton
public class ViewControllerFactory {

    /**
     * Injected fields are package-private and non-final so the injection adapter in this package
     * can assign them after construction. They are null until then. Each create method reads them
     * at call time, so a controller built before injection would receive nulls.
     */
    @Inject
    SignalFactory _signalFactory;

    @Inject
    ArticleViewUtils _articleViewUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    ViewFactory _viewFactory;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    CollectionEvents _collectionEvents;

    @Inject
    ArticleEvents _articleEvents;

    @Inject
    BannerEvents _bannerEvents;

    @Inject
    ReferralMetrics _referralMetrics;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    AuthenticationModel _authenticationModel;

    @Inject
    OperationFactory _operationFactory;

    @Inject
    PreferencesService _preferencesService;

    @Inject
    PurgeManager _purgeManager;

    @Inject
    SearchEvents _searchEvents;

    @Inject
    PinManager _pinManager;

    /**
     * The empty constructor only lets the injector instantiate the class; all working state comes
     * from the injected fields.
     */
    @Inject
    public ViewControllerFactory() {}

    /**
     * Creates a new AbstractEntityViewController from the given collection element and owning
     * collection context.
     *
     * @param collectionElement               the entity from which the view controller is to be created
     * @param distanceFromFocusElement        the distance of the element from the focused element
     * @param viewableElementIndex            the index of the element among the viewable elements
     * @param visibleToUser                   true if the element is visible to the user
     * @param preventInitialDownloadOperation true if we should prevent any initial download operations
     *                                        upon initialization of the element controller
     * @return a new AbstractEntityViewController
     */
    public AbstractEntityViewController createEntityViewController(
            CollectionContext collectionContext,
            CollectionElement collectionElement,
            int distanceFromFocusElement,
            int viewableElementIndex,
            boolean visibleToUser,
            boolean preventInitialDownloadOperation)
    {
        // Assigned in exactly one of the two handled branches. Any other content type throws
        // before the return, so the result is never null.
        AbstractEntityViewController elementViewController;

        // The choice of controller depends only on the runtime class of this content element, not
        // on the collection element itself. collectionElement must be non-null or this line throws
        // NullPointerException.
        ContentElement<?> element = collectionElement.getContentElement();

        // Only the article controller receives visibleToUser and the content already cast to
        // Article. The browse controller below gets neither.
        if(element instanceof Article){
            elementViewController = new ArticleViewController(collectionContext,
                                                             collectionElement,
                                                             (Article)element,
                                                             distanceFromFocusElement,
                                                             viewableElementIndex,
                                                             visibleToUser,
                                                             preventInitialDownloadOperation,
                                                             _viewFactory,
                                                             _executor,
                                                             _threadUtils,
                                                             _deviceUtils,
                                                             _signalFactory,
                                                             _articleViewUtils);
        } else if(element instanceof Collection){
            // A Collection content element yields a browse controller, which gets a wider set of
            // services, including analytics events, purge, authentication, search and pinning.
            // distanceFromFocusElement and viewableElementIndex are both int and sit next to each
            // other here and above, so swapping them would still compile.
            elementViewController = new BrowseViewController(collectionContext,
                                                             collectionElement,
                                                             distanceFromFocusElement,
                                                             viewableElementIndex,
                                                             preventInitialDownloadOperation,
                                                             _threadUtils,
                                                             _executor,
                                                             _settingsService,
                                                             _deviceUtils,
                                                             _viewFactory,
                                                             _networkUtils,
                                                             _collectionEvents,
                                                             _articleEvents,
                                                             _bannerEvents,
                                                             _signalFactory,
                                                             _purgeManager, _authenticationModel,
                                                             _searchEvents,
                                                             _pinManager);
        } else{
            // Any other content type is rejected with only its simple class name, for example
            // "Unhandled collection element type: Foo". A null content element fails both
            // instanceof tests and then throws NullPointerException at getClass() instead of this
            // exception.
            throw new IllegalArgumentException("Unhandled collection element type: " +
                                               element.getClass().getSimpleName());
        }

        return elementViewController;

    }

    /**
     * Creates a new dynamic content view controller for the specified context.
     *
     * @param collectionContext       the current collection context.
     * @param dynamicContentContext   the context with information about
     *                                the dynamic content of the entity view controller
     * @return  a new ArticleContentViewController
     */
    public AbstractArticleContentViewController createArticleContentViewController(
            CollectionContext collectionContext,
            DynamicContentContext dynamicContentContext,
            int distanceFromFocusElement,
            boolean visibleToUser)
    {
        // The dynamic content is read once and tested in a fixed order: HTML first, then a
        // fit-to-screen Article, then the PDF fit-width fallback.
        DynamicContent content = dynamicContentContext.getDynamicContent();

        AbstractArticleContentViewController contentViewController;

        // The HTML test wins over fit-to-screen, so an Article that ArticleViewUtils reports as
        // HTML gets the HTML controller even when isFitToScreen is true. Neither this branch nor
        // the PDF one receives visibleToUser.
        if(_articleViewUtils.isHtmlArticle(content)){
            contentViewController = new HtmlArticleContentViewController(collectionContext,
                                                                         dynamicContentContext,
                                                                         distanceFromFocusElement,
                                                                         _signalFactory,
                                                                         _collectionEvents,
                                                                         _articleEvents);
        }
        else if((content instanceof Article) && ((Article) content).isFitToScreen()){
            // Reached only for content that is an Article, is not HTML by the check above, and is
            // flagged fit-to-screen. This is the only content controller told whether it is
            // visible to the user.
            contentViewController = new FixedLayoutArticleContentViewController(collectionContext,
                                                                                dynamicContentContext,
                                                                                distanceFromFocusElement,
                                                                                visibleToUser,
                                                                                _signalFactory,
                                                                                _collectionEvents,
                                                                                _articleEvents);
        }
        else {
            // Fallback for all remaining content, for example a non-HTML Article whose
            // isFitToScreen is false, or any non-HTML content that is not an Article. Unlike
            // createEntityViewController, this method has no branch that rejects an unrecognized
            // type.
            contentViewController = new PdfFitWidthArticleContentViewController(collectionContext,
                                                                                dynamicContentContext,
                                                                                distanceFromFocusElement,
                                                                                _signalFactory,
                                                                                _collectionEvents,
                                                                                _articleEvents);
        }

        return contentViewController;
    }

    /**
     * Creates a new CollectionViewController for the specified context.
     */
    public CollectionViewController createCollectionViewController(CollectionActivity activity,
                                                                   HudViewController hudViewController,
                                                                   CollectionFragment collectionElementsFragment,
                                                                   LoadAt loadAt)
    {
        // Uses none of the injected services because the collection view controller gets
        // everything through its arguments. The hud controller and the fragment therefore have to
        // exist before this is called.
        return new CollectionViewController(activity,
                                            hudViewController,
                                            collectionElementsFragment,
                                            loadAt);
    }

    /**
     * Creates a new HudViewController for the specified context.
     */
    public HudViewController createHudViewController(AppCompatActivity activity) {
        // Only the activity comes from the caller and every other argument is an injected service,
        // so each call yields a new hud controller wired to the same shared services.
        return new HudViewController(activity,
                                     _threadUtils,
                                     _referralMetrics,
                                     _executor,
                                     _networkUtils,
                                     _entitlementService,
                                     _authenticationModel,
                                     _viewFactory,
                                     _preferencesService,
                                     _deviceUtils,
                                     _searchEvents);
    }

    /**
     * Creates a new CollectionContext for the specified activity.
     */
    public CollectionContext createCollectionContext(CollectionActivity collectionActivity,
                                                     HudViewController hudViewController,
                                                     CollectionElement collectionElement,
                                                     UnversionedReference<Publication> publicationReference,
                                                     CollectionElement drawerCollectionElement,
                                                     CollectionFragment collectionElementsFragment,
                                                     ApplicationDownloadManager applicationDownloadManager,
                                                     boolean isExecutingOpenTo)
    {
        // Passing this gives the context the same factory instance, so anything holding the
        // context can reach the factory's create methods. The hud controller argument comes from
        // the caller, for example one built by createHudViewController.
        return new CollectionContext(collectionActivity,
                                     hudViewController,
                                     collectionElement,
                                     publicationReference,
                                     drawerCollectionElement,
                                     collectionElementsFragment,
                                     applicationDownloadManager,
                                     this,
                                     isExecutingOpenTo);
    }

    /**
     * Creates a new OverlayBindingActionService.
     */
    public OverlayBindingActionService createOverlayBindingActionService(CollectionFragment collectionElementsFragment)
    {
        // Only the background executor is taken from the injected services; the fragment is
        // supplied by the caller.
        return new OverlayBindingActionService(_executor,
                                               collectionElementsFragment);
    }

    /**
     * Creates a new CollectionDownloadManager for the specified collection element.
     */
    public CollectionDownloadManager createCollectionDownloadManager(CollectionElement collectionElement,
                                                              CollectionScrollPositionManager collectionScrollPositionManager)
    {
        // The boolean argument is fixed at true for every manager created here. Because the scroll
        // position manager is a required argument, createCollectionScrollPositionManager has to
        // run first when both are needed.
        return new CollectionDownloadManager(collectionElement,
                                             true,
                                             collectionScrollPositionManager,
                                             _signalFactory);
    }

    /**
     * Creates a new MeteringDwellManager for the specified context.
     */
    public MeteringDwellManager createMeteringDwellManager(CollectionContext collectionContext,
                                                           CollectionScrollPositionManager positionManager)
    {
        // Needs no injected services. Both collaborators come from the caller, so the context and
        // the scroll position manager must exist before this call.
        return new MeteringDwellManager(collectionContext, positionManager);
    }

    /**
     * Builds a scroll position manager for the given default element and root collection. The mode
     * and the open-to flag are forwarded unchanged, and the signal factory is the only injected
     * service added.
     */
    public CollectionScrollPositionManager createCollectionScrollPositionManager(
            CollectionElement defaultCollectionElement,
            Collection rootCollection,
            CollectionScrollPositionManager.ScrollPositionManagerMode scrollPositionManagerMode,
            boolean isExecutingOpenTo)
    {
        return new CollectionScrollPositionManager(defaultCollectionElement,
                                                   rootCollection,
                                                   scrollPositionManagerMode,
                                                   _signalFactory,
                                                   isExecutingOpenTo);
    }
}
