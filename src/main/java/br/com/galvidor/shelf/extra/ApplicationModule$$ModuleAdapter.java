/*
 * Connects ApplicationModule to the Dagger 1 runtime. The constructor hands ModuleAdapter the
 * module's members-injection keys, its static-injection classes and its flags. newModule builds a
 * module instance, and getBindings registers one provides binding per @Provides method. Each
 * nested adapter holds the module instance and, when it has parameters, asks the Linker in attach
 * for the bindings its method takes. It reports those bindings in getDependencies so the graph can
 * link and validate them, then calls the module method in get. Key strings here must match the
 * strings other bindings request, or the linker cannot join them.
 */
package br.com.galvidor.shelf.extra;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import br.com.galvidor.shelf.extra.analytics.metrics.ReferralMetrics;
import br.com.galvidor.shelf.extra.auth.AuthenticationProvider;
import br.com.galvidor.shelf.extra.collectionview.controller.CollectionViewUtils;
import br.com.galvidor.shelf.extra.collectionview.pinning.PinNotificationService;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.content.overlays.AnimatorSetFactory;
import br.com.galvidor.shelf.extra.entitlement.Entitlement;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.Banner;
import br.com.galvidor.shelf.extra.model.CardMatrix;
import br.com.galvidor.shelf.extra.model.CardTemplate;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.CollectionChunks;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.DistilledCardTemplate;
import br.com.galvidor.shelf.extra.model.DynamicBanner;
import br.com.galvidor.shelf.extra.model.FilteredCollectionData;
import br.com.galvidor.shelf.extra.model.Layout;
import br.com.galvidor.shelf.extra.model.PagedChunk;
import br.com.galvidor.shelf.extra.model.Publication;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.model.joins.ArticleSharedResource;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.joins.DynamicBannerSharedResource;
import br.com.galvidor.shelf.extra.model.joins.LayoutCardTemplate;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.model.preflight.MasterAccount;
import br.com.galvidor.shelf.extra.model.preflight.PreflightPublication;
import br.com.galvidor.shelf.extra.pdf.MuPdfLibrary;
import br.com.galvidor.shelf.extra.persistence.ApplicationOpenHelper;
import br.com.galvidor.shelf.extra.preflightview.PreflightModel;
import br.com.galvidor.shelf.extra.proofing.ProofingService;
import br.com.galvidor.shelf.extra.purchasing.PurchasingService;
import br.com.galvidor.shelf.extra.signal.collection.SignalingArrayList;
import br.com.galvidor.shelf.extra.signal.collection.SignalingHashMap;
import br.com.galvidor.shelf.extra.utils.PdfUtils;
import br.com.galvidor.shelf.extra.utils.UriUtils;

import com.adobe.reader.ARApp;
import com.fasterxml.jackson.core.JsonFactory;
import com.squareup.okhttp.OkHttpClient;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
  private static final String[] INJECTS = new String[] {
      "members/br.com.galvidor.shelf.extra.library.settings.AcknowledgementActivity", 
      "members/br.com.galvidor.shelf.extra.utils.ActivityLifecycleService", 
      "members/br.com.galvidor.shelf.extra.utils.AlertUtils", 
      "members/br.com.galvidor.shelf.extra.utils.AmasParser", 
      "members/br.com.galvidor.shelf.extra.analytics.AnalyticsAppEvents", 
      "members/br.com.galvidor.shelf.extra.analytics.AnalyticsTracker", 
      "members/br.com.galvidor.shelf.extra.operation.download.ApplicationDownloadManager", 
      "members/br.com.galvidor.shelf.extra.persistence.ApplicationOpenHelper", 
      "members/br.com.galvidor.shelf.extra.model.Article", 
      "members/br.com.galvidor.shelf.extra.model.joins.ArticleSharedResource", 
      "members/br.com.galvidor.shelf.extra.analytics.ArticleEvents", 
      "members/br.com.galvidor.shelf.extra.utils.ArticlesJsonParser", 
      "members/br.com.galvidor.shelf.extra.collectionview.controller.ArticleViewController", 
      "members/br.com.galvidor.shelf.extra.collectionview.controller.ArticleViewUtils", 
      "members/br.com.galvidor.shelf.extra.articlemodel.parser.ArticleXmlReader", 
      "members/br.com.galvidor.shelf.extra.content.AssetView", 
      "members/br.com.galvidor.shelf.extra.auth.AuthenticationHandler", 
      "members/br.com.galvidor.shelf.extra.auth.AuthenticationHandlerFactory", 
      "members/br.com.galvidor.shelf.extra.auth.AuthProgressDialogFactory", 
      "members/br.com.galvidor.shelf.extra.utils.BackdoorUtils", 
      "members/br.com.galvidor.shelf.extra.content.overlays.BackgroundAudioService", 
      "members/br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", 
      "members/br.com.galvidor.shelf.extra.model.Banner", 
      "members/br.com.galvidor.shelf.extra.analytics.BannerEvents", 
      "members/br.com.galvidor.shelf.extra.content.overlays.binding.BindingsFactory", 
      "members/br.com.galvidor.shelf.extra.image.BitmapFactory", 
      "members/br.com.galvidor.shelf.extra.image.BitmapPool", 
      "members/br.com.galvidor.shelf.extra.utils.BitmapUtils", 
      "members/br.com.galvidor.shelf.extra.browseview.view.BrowseView", 
      "members/br.com.galvidor.shelf.extra.collectionview.controller.BrowseViewController", 
      "members/br.com.galvidor.shelf.extra.content.overlays.ButtonOverlayView", 
      "members/br.com.galvidor.shelf.extra.model.CardTemplate", 
      "members/br.com.galvidor.shelf.extra.operation.pinning.ClearPinFlagsOperation", 
      "members/br.com.galvidor.shelf.extra.model.Collection", 
      "members/br.com.galvidor.shelf.extra.collectionview.CollectionActivity", 
      "members/br.com.galvidor.shelf.extra.model.CollectionChunks", 
      "members/br.com.galvidor.shelf.extra.operation.helpers.CollectionDependencyHelper", 
      "members/br.com.galvidor.shelf.extra.operation.download.CollectionDownloadManager", 
      "members/br.com.galvidor.shelf.extra.model.joins.CollectionElement", 
      "members/br.com.galvidor.shelf.extra.operation.collection.CollectionElementsDownloadOperationBucket", 
      "members/br.com.galvidor.shelf.extra.analytics.CollectionEvents", 
      "members/br.com.galvidor.shelf.extra.collectionview.CollectionFragment", 
      "members/br.com.galvidor.shelf.extra.operation.collection.CollectionLoadElementsOperation", 
      "members/br.com.galvidor.shelf.extra.operation.collection.CollectionLoadMoreElementsOperation", 
      "members/br.com.galvidor.shelf.extra.operation.update.CollectionUpdateCheckOperation", 
      "members/br.com.galvidor.shelf.extra.operation.update.CollectionVisibilityCheckOperation", 
      "members/br.com.galvidor.shelf.extra.operation.purge.CollectionPurgeOperation", 
      "members/br.com.galvidor.shelf.extra.operation.refresh.CollectionRefreshOperation", 
      "members/br.com.galvidor.shelf.extra.operation.update.CollectionSharedResourceUpdateCheckOperation", 
      "members/br.com.galvidor.shelf.extra.operation.update.CollectionSharedResourceUpdateCheckOperationBucket", 
      "members/br.com.galvidor.shelf.extra.collectionview.controller.CollectionViewController", 
      "members/br.com.galvidor.shelf.extra.collectionview.controller.CollectionViewUtils", 
      "members/br.com.galvidor.shelf.extra.model.ContentElement", 
      "members/br.com.galvidor.shelf.extra.content.ContentFactory", 
      "members/br.com.galvidor.shelf.extra.content.delegates.ContentLifecycleDelegateFactory", 
      "members/br.com.galvidor.shelf.extra.extensibility.context.CQMContext", 
      "members/br.com.galvidor.shelf.extra.extensibility.user.CQMUser", 
      "members/br.com.galvidor.shelf.extra.content.overlays.CrossfadeOverlayView", 
      "members/br.com.galvidor.shelf.extra.content.CrossfadeView", 
      "members/br.com.galvidor.shelf.extra.content.overlays.CustomVideoControls", 
      "members/br.com.galvidor.shelf.extra.content.overlays.CustomVideoView", 
      "members/br.com.galvidor.shelf.extra.utils.DatabaseUtils", 
      "members/br.com.galvidor.shelf.extra.utils.DeviceUtils", 
      "members/br.com.galvidor.shelf.extra.utils.DownloadAndParseArticlesJsonOperation", 
      "members/br.com.galvidor.shelf.extra.glide.DpsContentElementFetcher", 
      "members/br.com.galvidor.shelf.extra.webview.DpsCordovaWebViewFactory", 
      "members/br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadManager", 
      "members/br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadRunnable", 
      "members/br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadRunnableFactory", 
      "members/br.com.galvidor.shelf.extra.push.DpsGcmListenerService", 
      "members/br.com.galvidor.shelf.extra.collectionview.gesture.DpsGestureDetector", 
      "members/br.com.galvidor.shelf.extra.collectionview.gesture.DpsGestureListener", 
      "members/br.com.galvidor.shelf.extra.glide.DpsOkHttpFetcher", 
      "members/br.com.galvidor.shelf.extra.webview.DpsPluginJSInterceptor", 
      "members/br.com.galvidor.shelf.extra.glide.DpsSafeKeyGenerator", 
      "members/br.com.galvidor.shelf.extra.webview.DpsSystemWebView", 
      "members/br.com.galvidor.shelf.extra.webview.DpsSystemWebViewClient", 
      "members/br.com.galvidor.shelf.extra.webview.DpsWebViewGestureListener", 
      "members/br.com.galvidor.shelf.extra.webview.DpsWebViewJavascriptInterface", 
      "members/br.com.galvidor.shelf.extra.collectionview.drawer.DrawerItemHolder", 
      "members/br.com.galvidor.shelf.extra.collectionview.drawer.DrawerView", 
      "members/br.com.galvidor.shelf.extra.model.DynamicBanner", 
      "members/br.com.galvidor.shelf.extra.model.joins.DynamicBannerSharedResource", 
      "members/br.com.galvidor.shelf.extra.model.DynamicContent", 
      "members/br.com.galvidor.shelf.extra.operation.download.DynamicContentDownloadAndParseOperation", 
      "members/br.com.galvidor.shelf.extra.operation.download.DynamicContentDownloadAndParseOperationBucket", 
      "members/br.com.galvidor.shelf.extra.operation.download.DynamicContentDownloadAndParseOperationList", 
      "members/br.com.galvidor.shelf.extra.articlemodel.parser.DynamicContentManifestXmlReader", 
      "members/br.com.galvidor.shelf.extra.operation.purge.DynamicContentPurgeOperation", 
      "members/br.com.galvidor.shelf.extra.model.joins.DynamicContentSharedResource", 
      "members/br.com.galvidor.shelf.extra.operation.download.DynamicContentUpdateAndDownloadOperationList", 
      "members/br.com.galvidor.shelf.extra.operation.download.DynamicContentUpdateOperationList", 
      "members/br.com.galvidor.shelf.extra.entitlement.Entitlement", 
      "members/br.com.galvidor.shelf.extra.entitlement.EntitlementParser", 
      "members/br.com.galvidor.shelf.extra.entitlement.EntitlementService", 
      "members/br.com.galvidor.shelf.extra.model.Entity", 
      "members/br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser", 
      "members/br.com.galvidor.shelf.extra.model.factory.EntityFactory", 
      "members/br.com.galvidor.shelf.extra.operation.refresh.EntityRefreshOperation", 
      "members/br.com.galvidor.shelf.extra.operation.update.EntityUpdateCheckOperation", 
      "members/br.com.galvidor.shelf.extra.utils.ExtensibilityUtils", 
      "members/br.com.galvidor.shelf.extra.utils.ExternalIntentHandler", 
      "members/br.com.galvidor.shelf.extra.utils.FileUtils", 
      "members/br.com.galvidor.shelf.extra.model.FilteredCollection", 
      "members/br.com.galvidor.shelf.extra.collectionview.controller.FixedLayoutArticleContentViewController", 
      "members/br.com.galvidor.shelf.extra.utils.ExceptionUtils", 
      "members/br.com.galvidor.shelf.extra.model.FilteredCollectionData", 
      "members/br.com.galvidor.shelf.extra.articlemodel.parser.FolioXmlReader", 
      "members/br.com.galvidor.shelf.extra.utils.FontUtils", 
      "members/br.com.galvidor.shelf.extra.content.overlays.FullscreenCustomVideoControls", 
      "members/br.com.galvidor.shelf.extra.content.overlays.FullscreenVideoActivity", 
      "members/br.com.galvidor.shelf.extra.collectionview.controller.HtmlArticleContentViewController", 
      "members/br.com.galvidor.shelf.extra.content.HtmlAssetView", 
      "members/br.com.galvidor.shelf.extra.browseview.view.HtmlCardView", 
      "members/br.com.galvidor.shelf.extra.browseview.view.HtmlCardWebView", 
      "members/br.com.galvidor.shelf.extra.utils.HttpUtils", 
      "members/br.com.galvidor.shelf.extra.browseview.view.ImageCardView", 
      "members/br.com.galvidor.shelf.extra.content.overlays.ImageOverlayView", 
      "members/br.com.galvidor.shelf.extra.content.overlays.ImagePanOverlayView", 
      "members/br.com.galvidor.shelf.extra.content.overlays.ImageSequenceOverlayView", 
      "members/br.com.galvidor.shelf.extra.webview.InAppBrowserClient", 
      "members/br.com.galvidor.shelf.extra.webview.InAppBrowserFragment", 
      "members/br.com.galvidor.shelf.extra.collectionview.view.InvalidateLifecycleButton", 
      "members/br.com.galvidor.shelf.extra.webview.JavascriptEventToViewerGesture", 
      "members/br.com.galvidor.shelf.extra.webview.JupiterHtmlContract", 
      "members/br.com.galvidor.shelf.extra.model.Layout", 
      "members/br.com.galvidor.shelf.extra.model.joins.LayoutCardTemplate", 
      "members/br.com.galvidor.shelf.extra.operation.refresh.LayoutRefreshOperation", 
      "members/br.com.galvidor.shelf.extra.logging.LoggingService", 
      "members/br.com.galvidor.shelf.extra.operation.download.ManifestJsonDownloadOperation", 
      "members/br.com.galvidor.shelf.extra.articlemodel.parser.ManifestJsonReader", 
      "members/br.com.galvidor.shelf.extra.articlemodel.parser.ManifestJsonParser", 
      "members/br.com.galvidor.shelf.extra.operation.download.ManifestJsonParseOperation", 
      "members/br.com.galvidor.shelf.extra.operation.download.ManifestXmlDownloadOperation", 
      "members/br.com.galvidor.shelf.extra.operation.download.ManifestXmlParseOperation", 
      "members/br.com.galvidor.shelf.extra.model.preflight.MasterAccount", 
      "members/br.com.galvidor.shelf.extra.content.MediaPlaybackManager", 
      "members/br.com.galvidor.shelf.extra.utils.MediaUtils", 
      "members/br.com.galvidor.shelf.extra.content.MemoryManager", 
      "members/br.com.galvidor.shelf.extra.collectionview.paywall.MeteringDwellManager", 
      "members/br.com.galvidor.shelf.extra.persistence.ModelObjectCache", 
      "members/br.com.galvidor.shelf.extra.content.overlays.MultiStateOverlayView", 
      "members/br.com.galvidor.shelf.extra.auth.NativeAuthenticationFragment", 
      "members/br.com.galvidor.shelf.extra.collectionview.controller.NavigationController", 
      "members/br.com.galvidor.shelf.extra.utils.concurrent.NetworkExecutor", 
      "members/br.com.galvidor.shelf.extra.utils.NetworkUtils", 
      "members/br.com.galvidor.shelf.extra.utils.NotificationHelper", 
      "members/br.com.galvidor.shelf.extra.operation.OperationFactory", 
      "members/br.com.galvidor.shelf.extra.operation.OperationManager", 
      "members/br.com.galvidor.shelf.extra.collectionview.view.OperationProgressBar", 
      "members/br.com.galvidor.shelf.extra.collectionview.view.OperationProgressWheel", 
      "members/br.com.galvidor.shelf.extra.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", 
      "members/br.com.galvidor.shelf.extra.content.overlays.binding.OverlayActionTasks$ParallelActionTask", 
      "members/br.com.galvidor.shelf.extra.content.overlays.binding.OverlayBindingActionService", 
      "members/br.com.galvidor.shelf.extra.analytics.OverlayTracker", 
      "members/br.com.galvidor.shelf.extra.model.PagedChunk", 
      "members/br.com.galvidor.shelf.extra.collectionview.paywall.PaywallDialogFragment", 
      "members/br.com.galvidor.shelf.extra.content.PdfAssetView", 
      "members/br.com.galvidor.shelf.extra.collectionview.controller.PdfFitWidthArticleContentViewController", 
      "members/br.com.galvidor.shelf.extra.pdf.PdfManager", 
      "members/br.com.galvidor.shelf.extra.placeholder.peekaboo.PeekabooManager", 
      "members/br.com.galvidor.shelf.extra.persistence.PersistenceManager", 
      "members/br.com.galvidor.shelf.extra.operation.PersistenceUtils", 
      "members/br.com.galvidor.shelf.extra.operation.pinning.PinCollectionArticlesOperation", 
      "members/br.com.galvidor.shelf.extra.operation.pinning.PinCollectionBrowsePageOperation", 
      "members/br.com.galvidor.shelf.extra.operation.pinning.PinCollectionPagedChunksOperation", 
      "members/br.com.galvidor.shelf.extra.collectionview.pinning.PinCollectionDialogFragment", 
      "members/br.com.galvidor.shelf.extra.operation.pinning.PinCollectionDynamicBannersOperationList", 
      "members/br.com.galvidor.shelf.extra.operation.pinning.PinCollectionOperationList", 
      "members/br.com.galvidor.shelf.extra.collectionview.pinning.PinManager", 
      "members/br.com.galvidor.shelf.extra.collectionview.pinning.PinNotificationService", 
      "members/br.com.galvidor.shelf.extra.collectionview.pinning.PinUtils", 
      "members/br.com.galvidor.shelf.extra.utils.PreferencesService", 
      "members/br.com.galvidor.shelf.extra.operation.prefetch.PrefetchCardOperationList", 
      "members/br.com.galvidor.shelf.extra.preflightview.PreflightLoginActivity", 
      "members/br.com.galvidor.shelf.extra.preflightview.PreflightDrawerActivity", 
      "members/br.com.galvidor.shelf.extra.preflightview.PreflightModel", 
      "members/br.com.galvidor.shelf.extra.preflightview.PreflightProfileActivity", 
      "members/br.com.galvidor.shelf.extra.preflightview.PreflightProjectsAdapter", 
      "members/br.com.galvidor.shelf.extra.preflightview.PreflightProjectsFragment", 
      "members/br.com.galvidor.shelf.extra.model.preflight.PreflightPublication", 
      "members/br.com.galvidor.shelf.extra.proofing.ProofingService", 
      "members/br.com.galvidor.shelf.extra.proofing.ProofingUtils", 
      "members/br.com.galvidor.shelf.extra.model.Publication", 
      "members/br.com.galvidor.shelf.extra.operation.update.PublicationUpdateCheckOperation", 
      "members/br.com.galvidor.shelf.extra.operation.PurchaseOperation", 
      "members/br.com.galvidor.shelf.extra.operation.purge.PurgeManager", 
      "members/br.com.galvidor.shelf.extra.push.PushService", 
      "members/br.com.galvidor.shelf.extra.operation.RefreshEntitlementsOperation", 
      "members/br.com.galvidor.shelf.extra.operation.RefreshOffersOperation", 
      "members/br.com.galvidor.shelf.extra.operation.download.RefreshProductIdsOperation", 
      "members/br.com.galvidor.shelf.extra.push.RegistrationIntentService", 
      "members/br.com.galvidor.shelf.extra.content.RendererFactory", 
      "members/br.com.galvidor.shelf.extra.content.overlays.ScrollableFrameOverlayView", 
      "members/br.com.galvidor.shelf.extra.utils.factories.ScrollerFactory", 
      "members/br.com.galvidor.shelf.extra.content.ScrollView2D", 
      "members/br.com.galvidor.shelf.extra.placeholder.SdcardBrowserFragment", 
      "members/br.com.galvidor.shelf.extra.analytics.SearchEvents", 
      "members/br.com.galvidor.shelf.extra.operation.refresh.SearchRefreshOperation", 
      "members/br.com.galvidor.shelf.extra.operation.pinning.SetPinInProgressOperation", 
      "members/br.com.galvidor.shelf.extra.operation.pinning.SetPinnedOperation", 
      "members/br.com.galvidor.shelf.extra.operation.pinning.SetPinnedWithErrorOperation", 
      "members/br.com.galvidor.shelf.extra.operation.download.SetSharedResourcesOperation", 
      "members/br.com.galvidor.shelf.extra.library.settings.SettingsActivity", 
      "members/br.com.galvidor.shelf.extra.library.settings.SettingsFragment", 
      "members/br.com.galvidor.shelf.extra.configuration.SettingsService", 
      "members/br.com.galvidor.shelf.extra.utils.SharedPreferencesFactory", 
      "members/br.com.galvidor.shelf.extra.model.SharedResource", 
      "members/br.com.galvidor.shelf.extra.operation.download.SharedResourceJsonDownloadOperation", 
      "members/br.com.galvidor.shelf.extra.operation.download.SharedResourceJsonParseOperation", 
      "members/br.com.galvidor.shelf.extra.operation.download.SharedResourceDownloadOperation", 
      "members/br.com.galvidor.shelf.extra.operation.download.SharedResourceDownloadOperationList", 
      "members/br.com.galvidor.shelf.extra.operation.download.SharedResourcesDownloadOperationBucket", 
      "members/br.com.galvidor.shelf.extra.operation.download.SharedResourcesDownloadOperationList", 
      "members/br.com.galvidor.shelf.extra.operation.purge.SharedResourcePurgeOperation", 
      "members/br.com.galvidor.shelf.extra.operation.update.SharedResourceUpdateCheckOperation", 
      "members/br.com.galvidor.shelf.extra.utils.SharedResourceUtils", 
      "members/br.com.galvidor.shelf.extra.signal.SignalFactory", 
      "members/br.com.galvidor.shelf.extra.operation.SignInOperation", 
      "members/br.com.galvidor.shelf.extra.operation.SignOutOperation", 
      "members/br.com.galvidor.shelf.extra.socialshare.SocialShareService", 
      "members/br.com.galvidor.shelf.extra.collectionview.view.SplashScreenView", 
      "members/br.com.galvidor.shelf.extra.utils.StorageLocation", 
      "members/br.com.galvidor.shelf.extra.utils.StorageLocationFactory", 
      "members/br.com.galvidor.shelf.extra.library.settings.StorageSelectorFragment", 
      "members/br.com.galvidor.shelf.extra.utils.StorageUtils", 
      "members/br.com.galvidor.shelf.extra.content.overlays.SlideshowAnimator", 
      "members/br.com.galvidor.shelf.extra.utils.factories.StreamFactory", 
      "members/br.com.galvidor.shelf.extra.placeholder.TestDpsDownloadTaskFragment", 
      "members/br.com.galvidor.shelf.extra.placeholder.TestSettingsFragment", 
      "members/br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils", 
      "members/br.com.galvidor.shelf.extra.utils.TimeUtils", 
      "members/br.com.galvidor.shelf.extra.operation.pinning.UnpinCollectionOperation", 
      "members/br.com.galvidor.shelf.extra.model.joins.UnversionedReference", 
      "members/br.com.galvidor.shelf.extra.operation.purge.UpdateAccessedTimeOperation", 
      "members/br.com.galvidor.shelf.extra.browseview.view.UpdatePill", 
      "members/br.com.galvidor.shelf.extra.persistence.UpgradeHelper", 
      "members/br.com.galvidor.shelf.extra.operation.VersionedEntityMimeTypes", 
      "members/br.com.galvidor.shelf.extra.analytics.VideoOverlayTracker", 
      "members/br.com.galvidor.shelf.extra.content.overlays.VideoOverlayView", 
      "members/br.com.galvidor.shelf.extra.collectionview.model.VideoOverlayViewModel", 
      "members/br.com.galvidor.shelf.extra.collectionview.controller.ViewControllerFactory", 
      "members/br.com.galvidor.shelf.extra.utils.factories.ViewFactory", 
      "members/br.com.galvidor.shelf.extra.utils.ViewUtils", 
      "members/br.com.galvidor.shelf.extra.auth.WebViewAuthenticationFragment", 
      "members/br.com.galvidor.shelf.extra.content.overlays.web.WebOverlayView", 
      "members/br.com.galvidor.shelf.extra.web.WebViewUtils", 
  };

  private static final Class<?>[] STATIC_INJECTIONS = new Class<?>[] {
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
      UriUtils.class, 
  };

  /**
   * Empty, because ApplicationModule includes no other modules. Every dependency its providers
   * request that getBindings does not register, such as SettingsService or EntitlementService,
   * must be resolved from the rest of the graph.
   */
  private static final Class<?>[] INCLUDES = new Class<?>[] {
  };

  /**
   * Arguments to super, in order: the module class, the injectable keys, the static-injection
   * classes, overrides=false, the empty includes, complete=true and library=true. overrides=false
   * means these bindings do not replace same-key bindings from other modules. complete=true asks
   * validation to check that every requested dependency can be satisfied. library=true stops
   * validation from reporting bindings that no injectee uses.
   */
  public ApplicationModule$$ModuleAdapter() {
    super(ApplicationModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  /**
   * Builds a module through the no-argument constructor. Dagger uses this when it must create the
   * module itself instead of receiving an instance. The module returned here has _app unset,
   * unlike one built with a MainApplication.
   */
  @Override
  public ApplicationModule newModule() {
    return new ApplicationModule();
  }

  @Override
  public void getBindings(BindingsGroup map, ApplicationModule module) {
    map.contributeProvidesBinding("android.app.Application", new ProvideApplicationProvidesAdapter(module));
    map.contributeProvidesBinding("br.com.galvidor.shelf.extra.MainApplication", new ProvideMainApplicationProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.Context", new ProvideContextProvidesAdapter(module));
    // The graph binds itself. Requesting ObjectGraph yields whatever provideGraph returns from the
    // application, not a newly built graph.
    map.contributeProvidesBinding("dagger.ObjectGraph", new ProvideGraphProvidesAdapter(module));
    map.contributeProvidesBinding("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
    map.contributeProvidesBinding("br.com.galvidor.shelf.extra.persistence.ApplicationOpenHelper", new ProvidesApplicationOpenHelperProvidesAdapter(module));
    map.contributeProvidesBinding("br.com.galvidor.shelf.extra.content.overlays.AnimatorSetFactory", new ProvideAnimatorSetFactoryProvidesAdapter(module));
    map.contributeProvidesBinding("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter(module));
    map.contributeProvidesBinding("br.com.galvidor.shelf.extra.analytics.metrics.ReferralMetrics", new ProvideReferralMetricsProvidesAdapter(module));
    map.contributeProvidesBinding("java.util.concurrent.ScheduledExecutorService", new ProvideScheduledExecutorProvidesAdapter(module));
    map.contributeProvidesBinding("com.squareup.okhttp.OkHttpClient", new ProvideHttpClientProvidesAdapter(module));
    // Registered under the AuthenticationProvider key but backed by EntitlementService. Its
    // adapter requests the EntitlementService key, which this method does not register.
    map.contributeProvidesBinding("br.com.galvidor.shelf.extra.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter(module));
    map.contributeProvidesBinding("com.fasterxml.jackson.core.JsonFactory", new ProvideJsonFactoryProvidesAdapter(module));
    map.contributeProvidesBinding("br.com.galvidor.shelf.extra.purchasing.PurchasingService", new ProvidePurchasingServiceProvidesAdapter(module));
  }

  /**
   * Provider for PurchasingService, with one dependency. attach resolves the SettingsService
   * binding, getDependencies reports it, and get passes the SettingsService instance to
   * providePurchasingService. Order matters: get reads settingsService, which stays null until the
   * linker has called attach. Calling get on an unlinked adapter therefore fails before the module
   * method runs.
   */
  public static final class ProvidePurchasingServiceProvidesAdapter extends ProvidesBinding<PurchasingService>
      implements Provider<PurchasingService> {
    private final ApplicationModule module;
    /**
     * Filled by attach. It holds the linker's binding for SettingsService, not the service itself,
     * so each call to get asks this binding for the current instance.
     */
    private Binding<SettingsService> settingsService;

    public ProvidePurchasingServiceProvidesAdapter(ApplicationModule module) {
      // Arguments: the key this binding is provided under, and singleton=true because
      // providePurchasingService is @Singleton. The module class and method names follow; they
      // describe the binding in messages. With singleton=true, Dagger 1 wraps the binding so later
      // requests reuse the first successful result instead of calling get again.
      super("br.com.galvidor.shelf.extra.purchasing.PurchasingService", true, "br.com.galvidor.shelf.extra.ApplicationModule", "providePurchasingService");
      this.module = module;
      // Marks the binding as library-scoped, so graph validation does not report it when nothing
      // injects PurchasingService.
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Asks the linker for the SettingsService binding. ApplicationModule is named as the
      // requester, so an unresolved key can be reported with its source. This class's loader is
      // passed for loading the requested type. The cast is unchecked: the key string alone decides
      // which binding comes back.
      settingsService = (Binding<SettingsService>) linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Only provision dependencies are reported. injectMembersBindings stays untouched because
      // get performs no members injection. Reporting settingsService lets the graph link and
      // validate it before get can run.
      getBindings.add(settingsService);
    }

    @Override
    public PurchasingService get() {
      // Trace: the graph's SettingsService instance goes into providePurchasingService. That
      // method checks the marketplace and returns either a GooglePurchasingService or null, and
      // this adapter passes the result through unchanged.
      return module.providePurchasingService(settingsService.get());
    }
  }

  /**
   * Provider for JsonFactory with no dependencies, so it overrides neither attach nor
   * getDependencies; the inherited versions add nothing. With singleton=true, every injectee of
   * the graph shares one JsonFactory.
   */
  public static final class ProvideJsonFactoryProvidesAdapter extends ProvidesBinding<JsonFactory>
      implements Provider<JsonFactory> {
    private final ApplicationModule module;

    public ProvideJsonFactoryProvidesAdapter(ApplicationModule module) {
      super("com.fasterxml.jackson.core.JsonFactory", true, "br.com.galvidor.shelf.extra.ApplicationModule", "provideJsonFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public JsonFactory get() {
      return module.provideJsonFactory();
    }
  }

  /**
   * Provider for AuthenticationProvider that depends on EntitlementService. attach looks up the
   * EntitlementService binding, and get hands its instance to provideAuthenticationProvider, which
   * returns that instance unchanged. The AuthenticationProvider key therefore yields the object
   * that the EntitlementService binding yields at the first request.
   */
  public static final class ProvideAuthenticationProviderProvidesAdapter extends ProvidesBinding<AuthenticationProvider>
      implements Provider<AuthenticationProvider> {
    private final ApplicationModule module;
    private Binding<EntitlementService> entitlementService;

    public ProvideAuthenticationProviderProvidesAdapter(ApplicationModule module) {
      super("br.com.galvidor.shelf.extra.auth.AuthenticationProvider", true, "br.com.galvidor.shelf.extra.ApplicationModule", "provideAuthenticationProvider");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // The key requested is EntitlementService, not AuthenticationProvider. Requesting this
      // adapter's own key would make the binding depend on itself.
      entitlementService = (Binding<EntitlementService>) linker.requestBinding("br.com.galvidor.shelf.extra.entitlement.EntitlementService", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(entitlementService);
    }

    @Override
    public AuthenticationProvider get() {
      // Because this binding is a singleton, the EntitlementService instance obtained on the first
      // call is the one every later AuthenticationProvider request receives. That holds even if
      // the EntitlementService binding hands out a different object each time.
      return module.provideAuthenticationProvider(entitlementService.get());
    }
  }

  /**
   * Provider for the HTTP client, with no dependencies. With singleton=true, all injectees in the
   * graph share one OkHttpClient instead of each building its own.
   */
  public static final class ProvideHttpClientProvidesAdapter extends ProvidesBinding<OkHttpClient>
      implements Provider<OkHttpClient> {
    private final ApplicationModule module;

    public ProvideHttpClientProvidesAdapter(ApplicationModule module) {
      super("com.squareup.okhttp.OkHttpClient", true, "br.com.galvidor.shelf.extra.ApplicationModule", "provideHttpClient");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public OkHttpClient get() {
      return module.provideHttpClient();
    }
  }

  /**
   * Provider for the ScheduledExecutorService. With singleton=true, one thread pool serves the
   * whole graph instead of a new pool per injectee, and its threads are created once.
   */
  public static final class ProvideScheduledExecutorProvidesAdapter extends ProvidesBinding<ScheduledExecutorService>
      implements Provider<ScheduledExecutorService> {
    private final ApplicationModule module;

    public ProvideScheduledExecutorProvidesAdapter(ApplicationModule module) {
      super("java.util.concurrent.ScheduledExecutorService", true, "br.com.galvidor.shelf.extra.ApplicationModule", "provideScheduledExecutor");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ScheduledExecutorService get() {
      return module.provideScheduledExecutor();
    }
  }

  /**
   * Dependency-free singleton provider. provideReferralMetrics runs on the first request, and the
   * cached ReferralMetrics is then shared by every injectee.
   */
  public static final class ProvideReferralMetricsProvidesAdapter extends ProvidesBinding<ReferralMetrics>
      implements Provider<ReferralMetrics> {
    private final ApplicationModule module;

    public ProvideReferralMetricsProvidesAdapter(ApplicationModule module) {
      super("br.com.galvidor.shelf.extra.analytics.metrics.ReferralMetrics", true, "br.com.galvidor.shelf.extra.ApplicationModule", "provideReferralMetrics");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ReferralMetrics get() {
      return module.provideReferralMetrics();
    }
  }

  /**
   * get delegates to provideConnectivityManager, which reads the static application context rather
   * than the module's _app. singleton=true caches the system service after the first lookup.
   */
  public static final class ProvideConnectivityManagerProvidesAdapter extends ProvidesBinding<ConnectivityManager>
      implements Provider<ConnectivityManager> {
    private final ApplicationModule module;

    public ProvideConnectivityManagerProvidesAdapter(ApplicationModule module) {
      super("android.net.ConnectivityManager", true, "br.com.galvidor.shelf.extra.ApplicationModule", "provideConnectivityManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ConnectivityManager get() {
      return module.provideConnectivityManager();
    }
  }

  /**
   * Dependency-free singleton provider for AnimatorSetFactory. One factory object is shared by
   * every injectee of the graph.
   */
  public static final class ProvideAnimatorSetFactoryProvidesAdapter extends ProvidesBinding<AnimatorSetFactory>
      implements Provider<AnimatorSetFactory> {
    private final ApplicationModule module;

    public ProvideAnimatorSetFactoryProvidesAdapter(ApplicationModule module) {
      super("br.com.galvidor.shelf.extra.content.overlays.AnimatorSetFactory", true, "br.com.galvidor.shelf.extra.ApplicationModule", "provideAnimatorSetFactory");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public AnimatorSetFactory get() {
      return module.provideAnimatorSetFactory();
    }
  }

  /**
   * Provider for the database open helper. attach resolves the Context key, which getBindings maps
   * to ProvideContextProvidesAdapter, so the context passed to providesApplicationOpenHelper is
   * the module's _app. singleton=true keeps one helper per graph, so the ORMLite helper is looked
   * up once.
   */
  public static final class ProvidesApplicationOpenHelperProvidesAdapter extends ProvidesBinding<ApplicationOpenHelper>
      implements Provider<ApplicationOpenHelper> {
    private final ApplicationModule module;
    private Binding<Context> appContext;

    public ProvidesApplicationOpenHelperProvidesAdapter(ApplicationModule module) {
      super("br.com.galvidor.shelf.extra.persistence.ApplicationOpenHelper", true, "br.com.galvidor.shelf.extra.ApplicationModule", "providesApplicationOpenHelper");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      appContext = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(appContext);
    }

    @Override
    public ApplicationOpenHelper get() {
      // appContext.get() is called on each invocation, but the singleton wrapper means this
      // happens only for the first request of the graph.
      return module.providesApplicationOpenHelper(appContext.get());
    }
  }

  /**
   * Provider for Resources with singleton=false. Every injection calls provideResources again, so
   * each request re-reads _app.getResources() instead of reusing an earlier Resources object.
   */
  public static final class ProvideResourcesProvidesAdapter extends ProvidesBinding<Resources>
      implements Provider<Resources> {
    private final ApplicationModule module;

    public ProvideResourcesProvidesAdapter(ApplicationModule module) {
      super("android.content.res.Resources", false, "br.com.galvidor.shelf.extra.ApplicationModule", "provideResources");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Resources get() {
      return module.provideResources();
    }
  }

  /**
   * Provider for the ObjectGraph itself, with singleton=false. Each request calls provideGraph,
   * which returns what _app.getApplicationGraph() gives at that moment. Injecting the graph lets a
   * class inject or look up objects after its own construction.
   */
  public static final class ProvideGraphProvidesAdapter extends ProvidesBinding<ObjectGraph>
      implements Provider<ObjectGraph> {
    private final ApplicationModule module;

    public ProvideGraphProvidesAdapter(ApplicationModule module) {
      super("dagger.ObjectGraph", false, "br.com.galvidor.shelf.extra.ApplicationModule", "provideGraph");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ObjectGraph get() {
      return module.provideGraph();
    }
  }

  /**
   * Unscoped Context provider. Each get returns _app, so injectees see the same application object
   * even without caching. The ApplicationOpenHelper adapter depends on this key.
   */
  public static final class ProvideContextProvidesAdapter extends ProvidesBinding<Context>
      implements Provider<Context> {
    private final ApplicationModule module;

    public ProvideContextProvidesAdapter(ApplicationModule module) {
      super("android.content.Context", false, "br.com.galvidor.shelf.extra.ApplicationModule", "provideContext");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Context get() {
      return module.provideContext();
    }
  }

  /**
   * Exposes the same _app as the Context and Application bindings. Three keys offer one object
   * under different types, so an injectee can ask for the type it needs, here the concrete
   * MainApplication.
   */
  public static final class ProvideMainApplicationProvidesAdapter extends ProvidesBinding<MainApplication>
      implements Provider<MainApplication> {
    private final ApplicationModule module;

    public ProvideMainApplicationProvidesAdapter(ApplicationModule module) {
      super("br.com.galvidor.shelf.extra.MainApplication", false, "br.com.galvidor.shelf.extra.ApplicationModule", "provideMainApplication");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public MainApplication get() {
      return module.provideMainApplication();
    }
  }

  /**
   * Unscoped. singleton=false suffices because provideApplication returns the stored field rather
   * than building anything new.
   */
  public static final class ProvideApplicationProvidesAdapter extends ProvidesBinding<Application>
      implements Provider<Application> {
    private final ApplicationModule module;

    public ProvideApplicationProvidesAdapter(ApplicationModule module) {
      super("android.app.Application", false, "br.com.galvidor.shelf.extra.ApplicationModule", "provideApplication");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Application get() {
      return module.provideApplication();
    }
  }
}
