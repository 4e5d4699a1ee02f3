/*
 * Declares the Dagger 1 module that supplies application-wide objects. These are the
 * MainApplication under several types, the application's graph, Resources, an ORMLite database
 * helper, a scheduled thread pool, an HTTP client, a JSON factory, and the authentication and
 * purchasing services. Several providers read the MainApplication stored by the one-argument
 * constructor, so the module should be built with it before the graph serves requests. Providers
 * marked @Singleton run on the first request and their result is shared within the graph; the
 * others run on every request. The annotation also lists the classes the graph may members-inject
 * and those whose static fields it fills.
 */
package br.com.galvidor.shelf.extra;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import br.com.galvidor.shelf.extra.analytics.AnalyticsAppEvents;
import br.com.galvidor.shelf.extra.analytics.AnalyticsTracker;
import br.com.galvidor.shelf.extra.analytics.ArticleEvents;
import br.com.galvidor.shelf.extra.analytics.BannerEvents;
import br.com.galvidor.shelf.extra.analytics.CollectionEvents;
import br.com.galvidor.shelf.extra.analytics.OverlayTracker;
import br.com.galvidor.shelf.extra.analytics.SearchEvents;
import br.com.galvidor.shelf.extra.analytics.VideoOverlayTracker;
import br.com.galvidor.shelf.extra.analytics.metrics.ReferralMetrics;
import br.com.galvidor.shelf.extra.articlemodel.parser.ArticleXmlReader;
import br.com.galvidor.shelf.extra.articlemodel.parser.DynamicContentManifestXmlReader;
import br.com.galvidor.shelf.extra.articlemodel.parser.FolioXmlReader;
import br.com.galvidor.shelf.extra.articlemodel.parser.ManifestJsonParser;
import br.com.galvidor.shelf.extra.articlemodel.parser.ManifestJsonReader;
import br.com.galvidor.shelf.extra.auth.AuthProgressDialogFactory;
import br.com.galvidor.shelf.extra.auth.AuthenticationHandler;
import br.com.galvidor.shelf.extra.auth.AuthenticationHandlerFactory;
import br.com.galvidor.shelf.extra.auth.AuthenticationProvider;
import br.com.galvidor.shelf.extra.auth.NativeAuthenticationFragment;
import br.com.galvidor.shelf.extra.auth.WebViewAuthenticationFragment;
import br.com.galvidor.shelf.extra.browseview.view.BrowseView;
import br.com.galvidor.shelf.extra.browseview.view.HtmlCardView;
import br.com.galvidor.shelf.extra.browseview.view.HtmlCardWebView;
import br.com.galvidor.shelf.extra.browseview.view.ImageCardView;
import br.com.galvidor.shelf.extra.browseview.view.UpdatePill;
import br.com.galvidor.shelf.extra.collectionview.CollectionActivity;
import br.com.galvidor.shelf.extra.collectionview.CollectionFragment;
import br.com.galvidor.shelf.extra.collectionview.controller.ArticleViewController;
import br.com.galvidor.shelf.extra.collectionview.controller.ArticleViewUtils;
import br.com.galvidor.shelf.extra.collectionview.controller.BrowseViewController;
import br.com.galvidor.shelf.extra.collectionview.controller.CollectionViewController;
import br.com.galvidor.shelf.extra.collectionview.controller.CollectionViewUtils;
import br.com.galvidor.shelf.extra.collectionview.controller.FixedLayoutArticleContentViewController;
import br.com.galvidor.shelf.extra.collectionview.controller.HtmlArticleContentViewController;
import br.com.galvidor.shelf.extra.collectionview.controller.NavigationController;
import br.com.galvidor.shelf.extra.collectionview.controller.PdfFitWidthArticleContentViewController;
import br.com.galvidor.shelf.extra.collectionview.controller.ViewControllerFactory;
import br.com.galvidor.shelf.extra.collectionview.drawer.DrawerItemHolder;
import br.com.galvidor.shelf.extra.collectionview.drawer.DrawerView;
import br.com.galvidor.shelf.extra.collectionview.gesture.DpsGestureDetector;
import br.com.galvidor.shelf.extra.collectionview.gesture.DpsGestureListener;
import br.com.galvidor.shelf.extra.collectionview.model.VideoOverlayViewModel;
import br.com.galvidor.shelf.extra.collectionview.paywall.MeteringDwellManager;
import br.com.galvidor.shelf.extra.collectionview.paywall.PaywallDialogFragment;
import br.com.galvidor.shelf.extra.collectionview.pinning.PinCollectionDialogFragment;
import br.com.galvidor.shelf.extra.collectionview.pinning.PinManager;
import br.com.galvidor.shelf.extra.collectionview.pinning.PinNotificationService;
import br.com.galvidor.shelf.extra.collectionview.pinning.PinUtils;
import br.com.galvidor.shelf.extra.collectionview.view.InvalidateLifecycleButton;
import br.com.galvidor.shelf.extra.collectionview.view.OperationProgressBar;
import br.com.galvidor.shelf.extra.collectionview.view.OperationProgressWheel;
import br.com.galvidor.shelf.extra.collectionview.view.SplashScreenView;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.content.AssetView;
import br.com.galvidor.shelf.extra.content.ContentFactory;
import br.com.galvidor.shelf.extra.content.CrossfadeView;
import br.com.galvidor.shelf.extra.content.HtmlAssetView;
import br.com.galvidor.shelf.extra.content.MediaPlaybackManager;
import br.com.galvidor.shelf.extra.content.MemoryManager;
import br.com.galvidor.shelf.extra.content.PdfAssetView;
import br.com.galvidor.shelf.extra.content.RendererFactory;
import br.com.galvidor.shelf.extra.content.ScrollView2D;
import br.com.galvidor.shelf.extra.content.delegates.ContentLifecycleDelegateFactory;
import br.com.galvidor.shelf.extra.content.overlays.AnimatorSetFactory;
import br.com.galvidor.shelf.extra.content.overlays.BackgroundAudioService;
import br.com.galvidor.shelf.extra.content.overlays.ButtonOverlayView;
import br.com.galvidor.shelf.extra.content.overlays.CrossfadeOverlayView;
import br.com.galvidor.shelf.extra.content.overlays.CustomVideoControls;
import br.com.galvidor.shelf.extra.content.overlays.CustomVideoView;
import br.com.galvidor.shelf.extra.content.overlays.FullscreenCustomVideoControls;
import br.com.galvidor.shelf.extra.content.overlays.FullscreenVideoActivity;
import br.com.galvidor.shelf.extra.content.overlays.ImageOverlayView;
import br.com.galvidor.shelf.extra.content.overlays.ImagePanOverlayView;
import br.com.galvidor.shelf.extra.content.overlays.ImageSequenceOverlayView;
import br.com.galvidor.shelf.extra.content.overlays.MultiStateOverlayView;
import br.com.galvidor.shelf.extra.content.overlays.ScrollableFrameOverlayView;
import br.com.galvidor.shelf.extra.content.overlays.SlideshowAnimator;
import br.com.galvidor.shelf.extra.content.overlays.VideoOverlayView;
import br.com.galvidor.shelf.extra.content.overlays.binding.BindingsFactory;
import br.com.galvidor.shelf.extra.content.overlays.binding.OverlayActionTasks;
import br.com.galvidor.shelf.extra.content.overlays.binding.OverlayBindingActionService;
import br.com.galvidor.shelf.extra.content.overlays.web.WebOverlayView;
import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadManager;
import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadRunnable;
import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadRunnableFactory;
import br.com.galvidor.shelf.extra.entitlement.Entitlement;
import br.com.galvidor.shelf.extra.entitlement.EntitlementParser;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.extensibility.context.CQMContext;
import br.com.galvidor.shelf.extra.extensibility.user.CQMUser;
import br.com.galvidor.shelf.extra.glide.DpsContentElementFetcher;
import br.com.galvidor.shelf.extra.glide.DpsOkHttpFetcher;
import br.com.galvidor.shelf.extra.glide.DpsSafeKeyGenerator;
import br.com.galvidor.shelf.extra.image.BitmapFactory;
import br.com.galvidor.shelf.extra.image.BitmapPool;
import br.com.galvidor.shelf.extra.library.settings.AcknowledgementActivity;
import br.com.galvidor.shelf.extra.library.settings.SettingsActivity;
import br.com.galvidor.shelf.extra.library.settings.SettingsFragment;
import br.com.galvidor.shelf.extra.library.settings.StorageSelectorFragment;
import br.com.galvidor.shelf.extra.logging.LoggingService;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.Banner;
import br.com.galvidor.shelf.extra.model.CardMatrix;
import br.com.galvidor.shelf.extra.model.CardTemplate;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.CollectionChunks;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.DistilledCardTemplate;
import br.com.galvidor.shelf.extra.model.DynamicBanner;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.Entity;
import br.com.galvidor.shelf.extra.model.FilteredCollection;
import br.com.galvidor.shelf.extra.model.FilteredCollectionData;
import br.com.galvidor.shelf.extra.model.Layout;
import br.com.galvidor.shelf.extra.model.PagedChunk;
import br.com.galvidor.shelf.extra.model.Publication;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.model.enums.Marketplace;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.model.joins.ArticleSharedResource;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.joins.DynamicBannerSharedResource;
import br.com.galvidor.shelf.extra.model.joins.DynamicContentSharedResource;
import br.com.galvidor.shelf.extra.model.joins.LayoutCardTemplate;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.model.preflight.MasterAccount;
import br.com.galvidor.shelf.extra.model.preflight.PreflightPublication;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationManager;
import br.com.galvidor.shelf.extra.operation.PersistenceUtils;
import br.com.galvidor.shelf.extra.operation.PurchaseOperation;
import br.com.galvidor.shelf.extra.operation.RefreshEntitlementsOperation;
import br.com.galvidor.shelf.extra.operation.RefreshOffersOperation;
import br.com.galvidor.shelf.extra.operation.SignInOperation;
import br.com.galvidor.shelf.extra.operation.SignOutOperation;
import br.com.galvidor.shelf.extra.operation.VersionedEntityMimeTypes;
import br.com.galvidor.shelf.extra.operation.collection.CollectionElementsDownloadOperationBucket;
import br.com.galvidor.shelf.extra.operation.collection.CollectionLoadElementsOperation;
import br.com.galvidor.shelf.extra.operation.collection.CollectionLoadMoreElementsOperation;
import br.com.galvidor.shelf.extra.operation.download.ApplicationDownloadManager;
import br.com.galvidor.shelf.extra.operation.download.CollectionDownloadManager;
import br.com.galvidor.shelf.extra.operation.download.DynamicContentDownloadAndParseOperation;
import br.com.galvidor.shelf.extra.operation.download.DynamicContentDownloadAndParseOperationBucket;
import br.com.galvidor.shelf.extra.operation.download.DynamicContentDownloadAndParseOperationList;
import br.com.galvidor.shelf.extra.operation.download.DynamicContentUpdateAndDownloadOperationList;
import br.com.galvidor.shelf.extra.operation.download.DynamicContentUpdateOperationList;
import br.com.galvidor.shelf.extra.operation.download.ManifestJsonDownloadOperation;
import br.com.galvidor.shelf.extra.operation.download.ManifestJsonParseOperation;
import br.com.galvidor.shelf.extra.operation.download.ManifestXmlDownloadOperation;
import br.com.galvidor.shelf.extra.operation.download.ManifestXmlParseOperation;
import br.com.galvidor.shelf.extra.operation.download.RefreshProductIdsOperation;
import br.com.galvidor.shelf.extra.operation.download.SetSharedResourcesOperation;
import br.com.galvidor.shelf.extra.operation.download.SharedResourceDownloadOperation;
import br.com.galvidor.shelf.extra.operation.download.SharedResourceDownloadOperationList;
import br.com.galvidor.shelf.extra.operation.download.SharedResourceJsonDownloadOperation;
import br.com.galvidor.shelf.extra.operation.download.SharedResourceJsonParseOperation;
import br.com.galvidor.shelf.extra.operation.download.SharedResourcesDownloadOperationBucket;
import br.com.galvidor.shelf.extra.operation.download.SharedResourcesDownloadOperationList;
import br.com.galvidor.shelf.extra.operation.helpers.CollectionDependencyHelper;
import br.com.galvidor.shelf.extra.operation.pinning.ClearPinFlagsOperation;
import br.com.galvidor.shelf.extra.operation.pinning.PinCollectionArticlesOperation;
import br.com.galvidor.shelf.extra.operation.pinning.PinCollectionBrowsePageOperation;
import br.com.galvidor.shelf.extra.operation.pinning.PinCollectionDynamicBannersOperationList;
import br.com.galvidor.shelf.extra.operation.pinning.PinCollectionOperationList;
import br.com.galvidor.shelf.extra.operation.pinning.PinCollectionPagedChunksOperation;
import br.com.galvidor.shelf.extra.operation.pinning.SetPinInProgressOperation;
import br.com.galvidor.shelf.extra.operation.pinning.SetPinnedOperation;
import br.com.galvidor.shelf.extra.operation.pinning.SetPinnedWithErrorOperation;
import br.com.galvidor.shelf.extra.operation.pinning.UnpinCollectionOperation;
import br.com.galvidor.shelf.extra.operation.prefetch.PrefetchCardOperationList;
import br.com.galvidor.shelf.extra.operation.purge.CollectionPurgeOperation;
import br.com.galvidor.shelf.extra.operation.purge.DynamicContentPurgeOperation;
import br.com.galvidor.shelf.extra.operation.purge.PurgeManager;
import br.com.galvidor.shelf.extra.operation.purge.SharedResourcePurgeOperation;
import br.com.galvidor.shelf.extra.operation.purge.UpdateAccessedTimeOperation;
import br.com.galvidor.shelf.extra.operation.refresh.CollectionRefreshOperation;
import br.com.galvidor.shelf.extra.operation.refresh.EntityRefreshOperation;
import br.com.galvidor.shelf.extra.operation.refresh.LayoutRefreshOperation;
import br.com.galvidor.shelf.extra.operation.refresh.SearchRefreshOperation;
import br.com.galvidor.shelf.extra.operation.update.CollectionSharedResourceUpdateCheckOperation;
import br.com.galvidor.shelf.extra.operation.update.CollectionSharedResourceUpdateCheckOperationBucket;
import br.com.galvidor.shelf.extra.operation.update.CollectionUpdateCheckOperation;
import br.com.galvidor.shelf.extra.operation.update.CollectionVisibilityCheckOperation;
import br.com.galvidor.shelf.extra.operation.update.EntityUpdateCheckOperation;
import br.com.galvidor.shelf.extra.operation.update.PublicationUpdateCheckOperation;
import br.com.galvidor.shelf.extra.operation.update.SharedResourceUpdateCheckOperation;
import br.com.galvidor.shelf.extra.pdf.MuPdfLibrary;
import br.com.galvidor.shelf.extra.pdf.PdfManager;
import br.com.galvidor.shelf.extra.persistence.ApplicationOpenHelper;
import br.com.galvidor.shelf.extra.persistence.ModelObjectCache;
import br.com.galvidor.shelf.extra.persistence.PersistenceManager;
import br.com.galvidor.shelf.extra.persistence.UpgradeHelper;
import br.com.galvidor.shelf.extra.placeholder.SdcardBrowserFragment;
import br.com.galvidor.shelf.extra.placeholder.TestDpsDownloadTaskFragment;
import br.com.galvidor.shelf.extra.placeholder.TestSettingsFragment;
import br.com.galvidor.shelf.extra.placeholder.peekaboo.PeekabooManager;
import br.com.galvidor.shelf.extra.preflightview.PreflightDrawerActivity;
import br.com.galvidor.shelf.extra.preflightview.PreflightLoginActivity;
import br.com.galvidor.shelf.extra.preflightview.PreflightModel;
import br.com.galvidor.shelf.extra.preflightview.PreflightProfileActivity;
import br.com.galvidor.shelf.extra.preflightview.PreflightProjectsAdapter;
import br.com.galvidor.shelf.extra.preflightview.PreflightProjectsFragment;
import br.com.galvidor.shelf.extra.proofing.ProofingService;
import br.com.galvidor.shelf.extra.proofing.ProofingUtils;
import br.com.galvidor.shelf.extra.purchasing.GooglePurchasingService;
import br.com.galvidor.shelf.extra.purchasing.PurchasingService;
import br.com.galvidor.shelf.extra.push.DpsGcmListenerService;
import br.com.galvidor.shelf.extra.push.PushService;
import br.com.galvidor.shelf.extra.push.RegistrationIntentService;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.signal.collection.SignalingArrayList;
import br.com.galvidor.shelf.extra.signal.collection.SignalingHashMap;
import br.com.galvidor.shelf.extra.socialshare.SocialShareService;
import br.com.galvidor.shelf.extra.utils.ActivityLifecycleService;
import br.com.galvidor.shelf.extra.utils.AlertUtils;
import br.com.galvidor.shelf.extra.utils.AmasParser;
import br.com.galvidor.shelf.extra.utils.ArticlesJsonParser;
import br.com.galvidor.shelf.extra.utils.BackdoorUtils;
import br.com.galvidor.shelf.extra.utils.BitmapUtils;
import br.com.galvidor.shelf.extra.utils.DatabaseUtils;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.DownloadAndParseArticlesJsonOperation;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser;
import br.com.galvidor.shelf.extra.utils.ExceptionUtils;
import br.com.galvidor.shelf.extra.utils.ExtensibilityUtils;
import br.com.galvidor.shelf.extra.utils.ExternalIntentHandler;
import br.com.galvidor.shelf.extra.utils.FileUtils;
import br.com.galvidor.shelf.extra.utils.FontUtils;
import br.com.galvidor.shelf.extra.utils.HttpUtils;
import br.com.galvidor.shelf.extra.utils.MediaUtils;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.NotificationHelper;
import br.com.galvidor.shelf.extra.utils.PdfUtils;
import br.com.galvidor.shelf.extra.utils.PreferencesService;
import br.com.galvidor.shelf.extra.utils.SharedPreferencesFactory;
import br.com.galvidor.shelf.extra.utils.SharedResourceUtils;
import br.com.galvidor.shelf.extra.utils.StorageLocation;
import br.com.galvidor.shelf.extra.utils.StorageLocationFactory;
import br.com.galvidor.shelf.extra.utils.StorageUtils;
import br.com.galvidor.shelf.extra.utils.TimeUtils;
import br.com.galvidor.shelf.extra.utils.UriUtils;
import br.com.galvidor.shelf.extra.utils.ViewUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.NetworkExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.utils.factories.ScrollerFactory;
import br.com.galvidor.shelf.extra.utils.factories.StreamFactory;
import br.com.galvidor.shelf.extra.utils.factories.ViewFactory;
import br.com.galvidor.shelf.extra.web.WebViewUtils;
import br.com.galvidor.shelf.extra.webview.DpsCordovaWebViewFactory;
import br.com.galvidor.shelf.extra.webview.DpsPluginJSInterceptor;
import br.com.galvidor.shelf.extra.webview.DpsSystemWebView;
import br.com.galvidor.shelf.extra.webview.DpsSystemWebViewClient;
import br.com.galvidor.shelf.extra.webview.DpsWebViewGestureListener;
import br.com.galvidor.shelf.extra.webview.DpsWebViewJavascriptInterface;
import br.com.galvidor.shelf.extra.webview.InAppBrowserClient;
import br.com.galvidor.shelf.extra.webview.InAppBrowserFragment;
import br.com.galvidor.shelf.extra.webview.JavascriptEventToViewerGesture;
import br.com.galvidor.shelf.extra.webview.JupiterHtmlContract;

import com.adobe.reader.ARApp;
import com.fasterxml.jackson.core.JsonFactory;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.squareup.okhttp.OkHttpClient;

import dagger.ObjectGraph;
import dagger.Provides;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

@dagger.Module(
   injects = {
       AcknowledgementActivity.class,
       ActivityLifecycleService.class,
       AlertUtils.class,
       AmasParser.class,
       AnalyticsAppEvents.class,
       AnalyticsTracker.class,
       ApplicationDownloadManager.class,
       ApplicationOpenHelper.class,
       Article.class,
       ArticleSharedResource.class,
       ArticleEvents.class,
       ArticlesJsonParser.class,
       ArticleViewController.class,
       ArticleViewUtils.class,
       ArticleXmlReader.class,
       AssetView.class,
       AuthenticationHandler.class,
       AuthenticationHandlerFactory.class,
       AuthProgressDialogFactory.class,
       BackdoorUtils.class,
       BackgroundAudioService.class,
       BackgroundExecutor.class,
       Banner.class,
       BannerEvents.class,
       BindingsFactory.class,
       BitmapFactory.class,
       BitmapPool.class,
       BitmapUtils.class,
       BrowseView.class,
       BrowseViewController.class,
       ButtonOverlayView.class,
       CardTemplate.class,
       ClearPinFlagsOperation.class,
       Collection.class,
       CollectionActivity.class,
       CollectionChunks.class,
       CollectionDependencyHelper.class,
       CollectionDownloadManager.class,
       CollectionElement.class,
       CollectionElementsDownloadOperationBucket.class,
       CollectionEvents.class,
       CollectionFragment.class,
       CollectionLoadElementsOperation.class,
       CollectionLoadMoreElementsOperation.class,
       CollectionUpdateCheckOperation.class,
       CollectionVisibilityCheckOperation.class,
       CollectionPurgeOperation.class,
       CollectionRefreshOperation.class,
       CollectionSharedResourceUpdateCheckOperation.class,
       CollectionSharedResourceUpdateCheckOperationBucket.class,
       CollectionViewController.class,
       CollectionViewUtils.class,
       ContentElement.class,
       ContentFactory.class,
       ContentLifecycleDelegateFactory.class,
       CQMContext.class,
       CQMUser.class,
       CrossfadeOverlayView.class,
       CrossfadeView.class,
       CustomVideoControls.class,
       CustomVideoView.class,
       DatabaseUtils.class,
       DeviceUtils.class,
       DownloadAndParseArticlesJsonOperation.class,
       DpsContentElementFetcher.class,
       DpsCordovaWebViewFactory.class,
       DpsDownloadManager.class,
       DpsDownloadRunnable.class,
       DpsDownloadRunnableFactory.class,
       DpsGcmListenerService.class,
       DpsGestureDetector.class,
       DpsGestureListener.class,
       DpsOkHttpFetcher.class,
       DpsPluginJSInterceptor.class,
       DpsSafeKeyGenerator.class,
       DpsSystemWebView.class,
       DpsSystemWebViewClient.class,
       DpsWebViewGestureListener.class,
       DpsWebViewJavascriptInterface.class,
       DrawerItemHolder.class,
       DrawerView.class,
       DynamicBanner.class,
       DynamicBannerSharedResource.class,
       DynamicContent.class,
       DynamicContentDownloadAndParseOperation.class,
       DynamicContentDownloadAndParseOperationBucket.class,
       DynamicContentDownloadAndParseOperationList.class,
       DynamicContentManifestXmlReader.class,
       DynamicContentPurgeOperation.class,
       DynamicContentSharedResource.class,
       DynamicContentUpdateAndDownloadOperationList.class,
       DynamicContentUpdateOperationList.class,
       Entitlement.class,
       EntitlementParser.class,
       EntitlementService.class,
       Entity.class,
       EntityDeliveryServiceParser.class,
       EntityFactory.class,
       EntityRefreshOperation.class,
       EntityUpdateCheckOperation.class,
       ExtensibilityUtils.class,
       ExternalIntentHandler.class,
       FileUtils.class,
       FilteredCollection.class,
       FixedLayoutArticleContentViewController.class,
       ExceptionUtils.class,
       FilteredCollectionData.class,
       FolioXmlReader.class,
       FontUtils.class,
       FullscreenCustomVideoControls.class,
       FullscreenVideoActivity.class,
       HtmlArticleContentViewController.class,
       HtmlAssetView.class,
       HtmlCardView.class,
       HtmlCardWebView.class,
       HttpUtils.class,
       ImageCardView.class,
       ImageOverlayView.class,
       ImagePanOverlayView.class,
       ImageSequenceOverlayView.class,
       InAppBrowserClient.class,
       InAppBrowserFragment.class,
       InvalidateLifecycleButton.class,
       JavascriptEventToViewerGesture.class,
       JupiterHtmlContract.class,
       Layout.class,
       LayoutCardTemplate.class,
       LayoutRefreshOperation.class,
       LoggingService.class,
       ManifestJsonDownloadOperation.class,
       ManifestJsonReader.class,
       ManifestJsonParser.class,
       ManifestJsonParseOperation.class,
       ManifestXmlDownloadOperation.class,
       ManifestXmlParseOperation.class,
       MasterAccount.class,
       MediaPlaybackManager.class,
       MediaUtils.class,
       MemoryManager.class,
       MeteringDwellManager.class,
       ModelObjectCache.class,
       MultiStateOverlayView.class,
       NativeAuthenticationFragment.class,
       NavigationController.class,
       NetworkExecutor.class,
       NetworkUtils.class,
       NotificationHelper.class,
       OperationFactory.class,
       OperationManager.class,
       OperationProgressBar.class,
       OperationProgressWheel.class,
       OverlayActionTasks.OpenLinkActionTask.class,
       OverlayActionTasks.ParallelActionTask.class,
       OverlayBindingActionService.class,
       OverlayTracker.class,
       PagedChunk.class,
       PaywallDialogFragment.class,
       PdfAssetView.class,
       PdfFitWidthArticleContentViewController.class,
       PdfManager.class,
       PeekabooManager.class,
       PersistenceManager.class,
       PersistenceUtils.class,
       PinCollectionArticlesOperation.class,
       PinCollectionBrowsePageOperation.class,
       PinCollectionPagedChunksOperation.class,
       PinCollectionDialogFragment.class,
       PinCollectionDynamicBannersOperationList.class,
       PinCollectionOperationList.class,
       PinManager.class,
       PinNotificationService.class,
       PinUtils.class,
       PreferencesService.class,
       PrefetchCardOperationList.class,
       PreflightLoginActivity.class,
       PreflightDrawerActivity.class,
       PreflightModel.class,
       PreflightProfileActivity.class,
       PreflightProjectsAdapter.class,
       PreflightProjectsFragment.class,
       PreflightPublication.class,
       ProofingService.class,
       ProofingUtils.class,
       Publication.class,
       PublicationUpdateCheckOperation.class,
       PurchaseOperation.class,
       PurgeManager.class,
       PushService.class,
       RefreshEntitlementsOperation.class,
       RefreshOffersOperation.class,
       RefreshProductIdsOperation.class,
       RegistrationIntentService.class,
       RendererFactory.class,
       ScrollableFrameOverlayView.class,
       ScrollerFactory.class,
       ScrollView2D.class,
       SdcardBrowserFragment.class,
       SearchEvents.class,
       SearchRefreshOperation.class,
       SetPinInProgressOperation.class,
       SetPinnedOperation.class,
       SetPinnedWithErrorOperation.class,
       SetSharedResourcesOperation.class,
       SettingsActivity.class,
       SettingsFragment.class,
       SettingsService.class,
       SharedPreferencesFactory.class,
       SharedResource.class,
       SharedResourceJsonDownloadOperation.class,
       SharedResourceJsonParseOperation.class,
       SharedResourceDownloadOperation.class,
       SharedResourceDownloadOperationList.class,
       SharedResourcesDownloadOperationBucket.class,
       SharedResourcesDownloadOperationList.class,
       SharedResourcePurgeOperation.class,
       SharedResourceUpdateCheckOperation.class,
       SharedResourceUtils.class,
       SignalFactory.class,
       SignInOperation.class,
       SignOutOperation.class,
       SocialShareService.class,
       SplashScreenView.class,
       StorageLocation.class,
       StorageLocationFactory.class,
       StorageSelectorFragment.class,
       StorageUtils.class,
       SlideshowAnimator.class,
       StreamFactory.class,
       TestDpsDownloadTaskFragment.class,
       TestSettingsFragment.class,
       ThreadUtils.class,
       TimeUtils.class,
       UnpinCollectionOperation.class,
       UnversionedReference.class,
       UpdateAccessedTimeOperation.class,
       UpdatePill.class,
       UpgradeHelper.class,
       VersionedEntityMimeTypes.class,
       VideoOverlayTracker.class,
       VideoOverlayView.class,
       VideoOverlayViewModel.class,
       ViewControllerFactory.class,
       ViewFactory.class,
       ViewUtils.class,
       WebViewAuthenticationFragment.class,
       WebOverlayView.class,
       WebViewUtils.class
   },
   library = true,
   staticInjections = {
       ARApp.class,
       Article.class,
       ArticleSharedResource.class,
       Banner.class,
       CardMatrix.class,
       CardTemplate.class,
       Collection.class,
       CollectionChunks.class,
       CollectionElement.class,
       CollectionViewUtils.class,
       ContentElement.class,
       DistilledCardTemplate.class,
       DynamicBanner.class,
       DynamicBannerSharedResource.class,
       Entitlement.class,
       FilteredCollectionData.class,
       Layout.class,
       LayoutCardTemplate.class,
       MasterAccount.class,
       MuPdfLibrary.class,
       PagedChunk.class,
       PdfUtils.class,
       PinNotificationService.class,
       PreflightPublication.class,
       PreflightModel.class,
       ProofingService.class,
       Publication.class,
       SharedResource.class,
       SignalingHashMap.class,
       SignalingArrayList.class,
       UnversionedReference.class,
       UriUtils.class
   }
)
public class ApplicationModule {

  // The application object that several providers return or read. It is set only by the
  // one-argument constructor and never reassigned in this class.
  private MainApplication _app;

  // Normal way to build the module. The caller hands in the application, so Application,
  // MainApplication and Context resolve to it, and provideGraph and provideResources can call into
  // it.
  public ApplicationModule(MainApplication app) {
    _app = app;
  }

  // Leaves _app null. A module built this way makes provideApplication, provideMainApplication and
  // provideContext return null. provideGraph and provideResources dereference _app and throw
  // NullPointerException.
  public ApplicationModule() {
  }

  // Together with the next two providers, returns the same _app under the Application,
  // MainApplication and Context keys. None is @Singleton, but each returns the same field, so
  // injectees share one object.
  @Provides
  Application provideApplication() { return _app; }

  @Provides
  MainApplication provideMainApplication() { return _app; }

  // The Context handed to providesApplicationOpenHelper comes from here, so the database helper is
  // opened with the application object as its context.
  @Provides
  Context provideContext() { return _app; }

  // Unscoped: each request returns what _app.getApplicationGraph() gives at that moment. The same
  // graph performs the members injection in providesApplicationOpenHelper.
  @Provides
  ObjectGraph provideGraph() { return _app.getApplicationGraph(); }

  // Unscoped, so Resources is fetched from _app on each injection rather than cached for the
  // graph's lifetime.
  @Provides
  Resources provideResources() { return _app.getResources(); }

  //- Persistence Layer -//
  @Provides @Singleton
  ApplicationOpenHelper providesApplicationOpenHelper(Context appContext) {
    // Registers ApplicationOpenHelper as ORMLite's helper class before the lookup.
    // OpenHelperManager keeps one shared helper, and setting the class first means later lookups
    // elsewhere that pass only a Context resolve to this same class.
    OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class);
    // Returns ORMLite's shared helper and raises its usage count by one. The helper is created by
    // ORMLite, not by Dagger, so its @Inject fields are still empty at this point. With
    // @Singleton, this lookup runs once per graph.
    ApplicationOpenHelper helper = OpenHelperManager.getHelper(appContext, ApplicationOpenHelper.class);
    // Fills the helper's @Inject fields through the application graph, which is accepted because
    // ApplicationOpenHelper appears in the injects list. Injection happens before the return, so
    // the first caller receives a helper whose fields are already set.
    _app.getApplicationGraph().inject(helper);
    return helper;
  }

  // @Singleton, so one AnimatorSetFactory is shared by every injectee of the graph. Building it
  // needs no arguments and no application state.
  @Provides @Singleton
  AnimatorSetFactory provideAnimatorSetFactory() {
    return new AnimatorSetFactory();
  }

  @Provides @Singleton
  ConnectivityManager provideConnectivityManager() {
    // Looks up the connectivity system service through the static MainApplication.getAppContext()
    // rather than _app. getSystemService returns Object, hence the cast. @Singleton caches the
    // first result for the rest of the graph's life.
    return (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  @Provides @Singleton
  ReferralMetrics provideReferralMetrics() {
    // One ReferralMetrics per graph. Whatever state it holds is shared by all injectees rather
    // than kept per consumer.
    return new ReferralMetrics();
  }

  @Provides @Singleton
  ScheduledExecutorService provideScheduledExecutor() {
    // Creates a scheduled pool with a core size of six threads from the named thread factory. A
    // scheduled pool works at its core size, so at most six tasks run at once. If ten tasks fall
    // due together, six start and four wait in the queue. @Singleton makes this the one pool for
    // the graph, so work scheduled by every injectee competes for those six threads.
    return Executors.newScheduledThreadPool(6, ThreadUtils.getNamedThreadFactory("ScheduledExecutor"));
  }

  @Provides @Singleton
  OkHttpClient provideHttpClient() {
    // A client with the library's default settings. Nothing here sets timeouts, interceptors or
    // caching, so those stay at OkHttp defaults. @Singleton means every injectee shares this one
    // client.
    OkHttpClient httpClient = new OkHttpClient();
    return httpClient;
  }

  @Provides
  @Singleton
  AuthenticationProvider provideAuthenticationProvider(EntitlementService entitlementService) {
    // Returns the EntitlementService unchanged, which compiles because EntitlementService is an
    // AuthenticationProvider. Code that asks for AuthenticationProvider gets the entitlement
    // service object itself. With @Singleton, the instance from the first request is kept under
    // this key.
    return entitlementService;
  }

  @Provides
  @Singleton
  JsonFactory provideJsonFactory() {
    // Jackson's JsonFactory can be reused across parses once configured, so one default instance
    // per graph serves every class that injects it.
    return new JsonFactory();
  }

  // Only the Google marketplace has a purchasing service; any other marketplace gets null.
  @Provides @Singleton
  PurchasingService providePurchasingService(SettingsService settingsService) {
    // Worked case: if getMarketplace() returns Marketplace.GOOGLE, a new GooglePurchasingService
    // is returned; for any other value, null is returned and injectees must cope with it. The
    // marketplace is read when this provider runs, which with @Singleton is the first request for
    // PurchasingService in the graph.
    return settingsService.getMarketplace() == Marketplace.GOOGLE ? new GooglePurchasingService() : null;
  }
}
