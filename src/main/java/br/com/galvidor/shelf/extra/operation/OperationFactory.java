/*
 * Builds operation objects for sign-in, refresh, update checks, downloads, parsing, pinning,
 * purging and purchases, each tied to the model object it acts on. Most create methods follow one
 * sequence. They call the operation's constructor with the caller's arguments plus some of this
 * factory's collaborators, inject the result through the application ObjectGraph, call
 * postConstruct, then attach the owner with setOwner. Several list, bucket and update-check
 * operations also receive this factory itself as a constructor argument. The injected fields are
 * only read here; no method stores anything between calls.
 */
package br.com.galvidor.shelf.extra.operation;

import br.com.galvidor.shelf.extra.analytics.CollectionEvents;
import br.com.galvidor.shelf.extra.analytics.SearchEvents;
import br.com.galvidor.shelf.extra.articlemodel.parser.ArticleXmlReader;
import br.com.galvidor.shelf.extra.articlemodel.parser.DynamicContentManifestXmlReader;
import br.com.galvidor.shelf.extra.articlemodel.parser.FolioXmlReader;
import br.com.galvidor.shelf.extra.articlemodel.parser.ManifestJsonReader;
import br.com.galvidor.shelf.extra.auth.AuthenticationModel;
import br.com.galvidor.shelf.extra.collectionview.controller.ArticleViewUtils;
import br.com.galvidor.shelf.extra.collectionview.controller.LoadAtTarget;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadManager;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.Card;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.Entity;
import br.com.galvidor.shelf.extra.model.FilteredCollection;
import br.com.galvidor.shelf.extra.model.Layout;
import br.com.galvidor.shelf.extra.model.Publication;
import br.com.galvidor.shelf.extra.model.Purgeable;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.operation.collection.CollectionElementsDownloadOperationBucket;
import br.com.galvidor.shelf.extra.operation.collection.CollectionLoadElementsOperation;
import br.com.galvidor.shelf.extra.operation.collection.CollectionLoadMoreElementsOperation;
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
import br.com.galvidor.shelf.extra.operation.purge.AbstractPurgeOperation;
import br.com.galvidor.shelf.extra.operation.purge.CollectionPurgeOperation;
import br.com.galvidor.shelf.extra.operation.purge.DynamicContentPurgeOperation;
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
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;
import br.com.galvidor.shelf.extra.utils.DatabaseUtils;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.DownloadAndParseArticlesJsonOperation;
import br.com.galvidor.shelf.extra.utils.DpsActivity;
import br.com.galvidor.shelf.extra.utils.FileUtils;
import br.com.galvidor.shelf.extra.utils.SharedResourceUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.utils.factories.StreamFactory;

import dagger.ObjectGraph;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marked singleton, so the graph keeps one instance, and its collaborators are the ones handed to
 * every operation built here.
 */
@Singleton
public class OperationFactory {

    /**
     * Handed to the six download-type constructors: manifest XML and JSON, dynamic content,
     * shared-resource JSON, shared-resource data, and the browse page.
     */
    @Inject
    SettingsService _settingsService;

    @Inject
    DeviceUtils _deviceUtils;

    /**
     * Passed, together with _streamFactory, to each parse operation, to
     * DynamicContentDownloadAndParseOperation and to SharedResourceDownloadOperation.
     */
    @Inject
    FileUtils _fileUtils;

    /**
     * Only ManifestXmlParseOperation and SharedResourceDownloadOperation receive this through
     * their constructors.
     */
    @Inject
    DatabaseUtils _databaseUtils;

    /**
     * Always travels with _threadUtils and _settingsService into the same six download-type
     * constructors.
     */
    @Inject
    DpsDownloadManager _downloadManager;

    @Inject
    StreamFactory _streamFactory;

    /**
     * Every create method passes its new operation to inject, so the operation's own injectable
     * fields come from the same graph that built this factory.
     */
    @Inject
    ObjectGraph _applicationGraph;

    /**
     * Shared by the manifest JSON parse, shared-resource JSON parse and shared-resource download
     * operations.
     */
    @Inject
    ManifestJsonReader _manifestJsonReader;

    @Inject
    ArticleXmlReader _articleXmlReader;

    /**
     * This reader and _articleXmlReader are used only by DynamicContentDownloadAndParseOperation.
     */
    @Inject
    FolioXmlReader _folioXmlReader;

    /**
     * Used only by ManifestXmlParseOperation.
     */
    @Inject
    DynamicContentManifestXmlReader _manifestXmlReader;

    @Inject
    ThreadUtils _threadUtils;

    /**
     * Passed to the shared-resource JSON download, shared-resource download and browse-page
     * pinning operations only.
     */
    @Inject
    BackgroundExecutor _executor;

    /**
     * Used only by DynamicContentDownloadAndParseOperation.
     */
    @Inject
    ArticleViewUtils _articleViewUtils;

    /**
     * Used only by PinCollectionArticlesOperation.
     */
    @Inject
    SignalFactory _signalFactory;

    /**
     * This and _collectionEvents are handed only to SearchRefreshOperation.
     */
    @Inject
    SearchEvents _searchEvents;

    @Inject
    CollectionEvents _collectionEvents;

    /**
     * Used only by the two collection shared-resource update-check constructors, which also
     * receive this factory.
     */
    @Inject
    SharedResourceUtils _sharedResourceUtils;

    /**
     * Left empty because Dagger fills the fields after construction; code placed here would see
     * every injected field as null.
     */
    @Inject
    public OperationFactory() {
    }

    /**
     * Passes the credentials straight to the operation. The authentication model becomes the
     * owner, attached with the one-argument setOwner.
     */
    public SignInOperation createSignIn(AuthenticationModel owner, String user, String password) {

        SignInOperation result = new SignInOperation(user, password);
        // Injection comes before postConstruct, so whatever setup postConstruct does already finds
        // the injected members set.
        _applicationGraph.inject(result);
        result.postConstruct();

        // This uses the one-argument setOwner; many methods below pass true as a second argument
        // instead.
        result.setOwner(owner);

        return result;

    }

    /**
     * Follows the same sequence as createSignIn, but the constructor takes no arguments.
     */
    public SignOutOperation createSignOut(AuthenticationModel owner) {

        SignOutOperation result = new SignOutOperation();
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner);

        return result;

    }

    /**
     * Hands the file, database, stream and XML-reader collaborators to the manifest parser for one
     * dynamic content item. The owner is attached with the true flag.
     */
    public ManifestXmlParseOperation createManifestXmlParse(DynamicContent owner) {

        ManifestXmlParseOperation result = new ManifestXmlParseOperation(owner, _fileUtils, _databaseUtils, _streamFactory, _manifestXmlReader);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner, true);

        return result;

    }

    /**
     * Builds the manifest XML download for a content item inside a collection. Callers must handle
     * IOException, which this method declares and does not catch.
     */
    public ManifestXmlDownloadOperation createManifestXmlDownload(DynamicContent owner, Collection collection) throws IOException {

        ManifestXmlDownloadOperation result = new ManifestXmlDownloadOperation(owner, collection, _downloadManager, _threadUtils, _settingsService);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner, true);

        return result;

    }

    /**
     * Forwards the progress listener unchanged. Both XML readers and the article view helper go
     * only to this operation.
     */
    public DynamicContentDownloadAndParseOperation createDynamicContentDownloadAndParse(DynamicContent owner, FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws IOException {

        DynamicContentDownloadAndParseOperation result = new DynamicContentDownloadAndParseOperation(
                owner, progressListener, _downloadManager, _threadUtils, _settingsService, _fileUtils, _streamFactory, _articleXmlReader, _folioXmlReader, _articleViewUtils);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner, true);

        return result;

    }

    /**
     * Accepts an Entity with any type parameter and passes no collaborators; the operation gets
     * everything else through injection.
     */
    public EntityRefreshOperation createEntityRefreshOperation(Entity<?> owner) {

        EntityRefreshOperation result = new EntityRefreshOperation(owner);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner, true);

        return result;

    }

    /**
     * Takes only the collection as its constructor argument; the owner is attached with the true
     * flag.
     */
    public CollectionRefreshOperation createCollectionRefreshOperation(Collection owner) {

        CollectionRefreshOperation result = new CollectionRefreshOperation(owner);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner, true);

        return result;

    }

    /**
     * The search variant of collection refresh, and the only create method that hands over the two
     * analytics helpers.
     */
    public SearchRefreshOperation createSearchRefreshOperation(Collection owner) {

        SearchRefreshOperation result = new SearchRefreshOperation(owner, _searchEvents, _collectionEvents);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner, true);

        return result;

    }

    /**
     * Follows the same sequence as the entity and collection refreshes, with a Layout owner.
     */
    public LayoutRefreshOperation createLayoutRefreshOperation(Layout owner) {

        LayoutRefreshOperation result = new LayoutRefreshOperation(owner);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner, true);

        return result;

    }

    /**
     * The owner here is an UnversionedReference rather than the entity itself. This form accepts
     * any reference type, while the next methods narrow it to Publication or FilteredCollection.
     */
    public EntityUpdateCheckOperation createEntityUpdateCheckOperation(UnversionedReference<?> owner) {

        EntityUpdateCheckOperation result = new EntityUpdateCheckOperation(owner);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner, true);

        return result;

    }

    /**
     * Takes a reference to a Publication instead of a loaded publication.
     */
    public PublicationUpdateCheckOperation createPublicationUpdateCheckOperation(UnversionedReference<Publication> owner) {

        PublicationUpdateCheckOperation result = new PublicationUpdateCheckOperation(owner);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner, true);

        return result;

    }

    /**
     * Both booleans are forwarded unchanged to the operation; nothing here depends on them.
     */
    public CollectionUpdateCheckOperation createCollectionUpdateCheckOperation(UnversionedReference<FilteredCollection> owner, boolean trackRefreshing, boolean checkVisibilityChanges) {

        CollectionUpdateCheckOperation result = new CollectionUpdateCheckOperation(owner, trackRefreshing, checkVisibilityChanges);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner, true);

        return result;

    }

    /**
     * Takes a reference to a filtered collection and attaches it with the true flag.
     */
    public CollectionVisibilityCheckOperation createCollectionVisibilityCheckOperation(UnversionedReference<FilteredCollection> owner) {

        CollectionVisibilityCheckOperation result = new CollectionVisibilityCheckOperation(owner);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner, true);

        return result;

    }

    /**
     * The owner is a paged chunk rather than a collection, and the load-more option is passed as
     * given.
     */
    public CollectionLoadMoreElementsOperation createCollectionLoadMoreElementsOperation(ISignalingPagedChunk owner, ISignalingPagedChunk.LoadMoreOption option) {

        CollectionLoadMoreElementsOperation result = new CollectionLoadMoreElementsOperation(owner, option);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner, true);

        return result;

    }

    /**
     * Forwards loadAtTarget unchanged with the collection that owns the operation.
     */
    public CollectionLoadElementsOperation createCollectionLoadElementsOperation(Collection owner, LoadAtTarget loadAtTarget) {

        CollectionLoadElementsOperation result = new CollectionLoadElementsOperation(owner, loadAtTarget);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner, true);

        return result;

    }

    /**
     * Returned as the general OperationList type. Although a collection and an element are passed
     * in, the owner attached is the dynamic content item, through the one-argument setOwner.
     */
    public OperationList createDynamicContentUpdateAndDownloadOperationList(Collection collection, CollectionElement element, DynamicContent dynamicContent, boolean isPrefetch) {

        DynamicContentUpdateAndDownloadOperationList result = new DynamicContentUpdateAndDownloadOperationList(collection, element, dynamicContent, isPrefetch);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(dynamicContent);

        return result;

    }

    /**
     * The parent collection is only a constructor argument; the owner is the dynamic content item.
     */
    public OperationList createDynamicContentUpdateOperationList(DynamicContent owner, Collection parentCollection) {

        DynamicContentUpdateOperationList result = new DynamicContentUpdateOperationList(owner, parentCollection);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner);

        return result;

    }

    /**
     * The constructor takes element before owner, the reverse of this method's parameter order.
     */
    public OperationBucket createDynamicContentDownloadAndParseOperationBucket(DynamicContent owner, CollectionElement element, boolean isPrefetch) {

        DynamicContentDownloadAndParseOperationBucket result = new DynamicContentDownloadAndParseOperationBucket(element, owner, isPrefetch);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner);

        return result;

    }

    /**
     * Besides the caller's arguments, the list constructor receives this factory.
     */
    public OperationList createDynamicContentDownloadAndParseOperationList(DynamicContent owner, CollectionElement element, FileListDownloadOperation.DownloadTaskProgressListener progressListener, boolean isPrefetch) {

        DynamicContentDownloadAndParseOperationList result = new DynamicContentDownloadAndParseOperationList(owner, element, progressListener, isPrefetch, this);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner);

        return result;

    }

    /**
     * Chooses the purge class from the owner's runtime type, tested in the order DynamicContent,
     * SharedResource, Collection; for example, a SharedResource owner yields a
     * SharedResourcePurgeOperation. Any other Purgeable raises IllegalArgumentException naming its
     * simple class name. A null owner passes none of the instanceof tests, so getClass then throws
     * NullPointerException.
     */
    public AbstractPurgeOperation createPurgeOperation(Purgeable owner) {

        AbstractPurgeOperation result;

        // The Collection branch casts the owner to FilteredCollection, so the owner must be a
        // FilteredCollection at runtime or the cast throws ClassCastException.
        if (owner instanceof DynamicContent)
            result = new DynamicContentPurgeOperation((DynamicContent)owner);
        else if (owner instanceof SharedResource)
            result = new SharedResourcePurgeOperation((SharedResource)owner);
        else if (owner instanceof Collection)
            result = new CollectionPurgeOperation((FilteredCollection)owner);
        else
            throw new IllegalArgumentException("Unhandled purgeable type " + owner.getClass().getSimpleName());

        // Once one branch has assigned result, all three share the injection, setup and owner
        // steps.
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner, true);

        return result;

    }

    /**
     * Forwards the time value unchanged to the operation and makes the purgeable the owner, with
     * the true flag.
     */
    public UpdateAccessedTimeOperation createUpdateAccessedTimeOperation(Purgeable owner, long time) {

        UpdateAccessedTimeOperation result = new UpdateAccessedTimeOperation(owner, time);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner, true);

        return result;
    }

    /**
     * Refreshes entitlements for a content element of any type and uses the two-argument setOwner.
     */
    public RefreshEntitlementsOperation createRefreshEntitlementsOperation(ContentElement<?> owner) {

        RefreshEntitlementsOperation result = new RefreshEntitlementsOperation(owner);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner, true);

        return result;

    }

    /**
     * Unlike the entitlements refresh above, this attaches the owner with the one-argument
     * setOwner.
     */
    public RefreshOffersOperation createRefreshOffersOperation(ContentElement<?> owner) {

        RefreshOffersOperation result = new RefreshOffersOperation(owner);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner);

        return result;

    }

    /**
     * The sku and activity go straight to the constructor; the content element is the owner.
     */
    public PurchaseOperation createPurchaseOperation(ContentElement<?> owner, String sku, DpsActivity activity) {

        PurchaseOperation result = new PurchaseOperation(owner, sku, activity);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner, true);

        return result;

    }

    /**
     * Takes a single Article as both constructor argument and owner.
     */
    public RefreshProductIdsOperation createRefreshProductIdsOperation(Article owner) {

        RefreshProductIdsOperation result = new RefreshProductIdsOperation(owner);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner, true);

        return result;

    }

    /**
     * Builds a SharedResourcesDownloadOperationList; the dynamic content item, not the collection
     * element, becomes the owner.
     */
    public OperationList createDynamicContentSharedResourcesDownloadOperationList(DynamicContent dynamicContent, CollectionElement element, FileListDownloadOperation.DownloadTaskProgressListener progressListener, boolean isPrefetch) {

        SharedResourcesDownloadOperationList result = new SharedResourcesDownloadOperationList(dynamicContent, element, progressListener, isPrefetch);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(dynamicContent);

        return result;

    }

    /**
     * Unlike the XML manifest download, the owner here is attached with the one-argument setOwner.
     * IOException is declared and left to the caller.
     */
    public ManifestJsonDownloadOperation createManifestJsonDownloadOperation(DynamicContent dc, Collection parentCollection) throws IOException {

        ManifestJsonDownloadOperation result = new ManifestJsonDownloadOperation(dc, parentCollection, _downloadManager, _threadUtils, _settingsService);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(dc);

        return result;

    }

    /**
     * Mirrors the XML parser but takes the JSON reader and no database helper.
     */
    public ManifestJsonParseOperation createManifestJsonParseOperation(DynamicContent dc) {

        ManifestJsonParseOperation result = new ManifestJsonParseOperation(dc, _fileUtils, _streamFactory, _manifestJsonReader);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(dc);

        return result;

    }

    /**
     * The resource list is passed as given. The owner is the dynamic content item, not the
     * collection.
     */
    public SharedResourcesDownloadOperationBucket createSharedResourcesDownloadOperationBucket(Collection collection, DynamicContent dc, List<SharedResource> allResources, FileListDownloadOperation.DownloadTaskProgressListener progressListener) {

        SharedResourcesDownloadOperationBucket result = new SharedResourcesDownloadOperationBucket(collection, dc, allResources, progressListener);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(dc);

        return result;

    }

    /**
     * The owner is the individual shared resource rather than the dynamic content item it belongs
     * to.
     */
    public SharedResourceDownloadOperationList createSharedResourceDownloadOperationList(Collection collection, DynamicContent dc, SharedResource sharedResource, FileListDownloadOperation.DownloadTaskProgressListener progressListener) {

        SharedResourceDownloadOperationList result = new SharedResourceDownloadOperationList(collection, dc, sharedResource, progressListener);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(sharedResource);

        return result;

    }

    /**
     * Takes the executor as well as the usual download collaborators. IOException is declared and
     * left to the caller.
     */
    public SharedResourceJsonDownloadOperation createSharedResourceJsonDownloadOperation(Collection collection, DynamicContent dc, SharedResource sharedResource) throws IOException {

        SharedResourceJsonDownloadOperation result = new SharedResourceJsonDownloadOperation(collection, dc, sharedResource, _downloadManager, _threadUtils, _executor, _settingsService);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(sharedResource, true);

        return result;

    }

    /**
     * Attaches the shared resource as owner with the true flag.
     */
    public SharedResourceJsonParseOperation createSharedResourceJsonParseOperation(SharedResource sharedResource) {

        SharedResourceJsonParseOperation result = new SharedResourceJsonParseOperation(sharedResource, _fileUtils, _streamFactory, _manifestJsonReader);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(sharedResource, true);

        return result;

    }

    /**
     * Hands over both download and parse collaborators, matching the work its constructor
     * arguments suggest. IOException is declared and left to the caller.
     */
    public SharedResourceDownloadOperation createSharedResourceDownloadOperation(SharedResource sharedResource, FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws IOException {

        SharedResourceDownloadOperation result = new SharedResourceDownloadOperation(sharedResource, progressListener, _downloadManager, _executor, _threadUtils, _settingsService, _databaseUtils, _fileUtils, _streamFactory, _manifestJsonReader);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(sharedResource, true);

        return result;

    }

    /**
     * Takes only the dynamic content item, which is also the owner.
     */
    public SetSharedResourcesOperation createSetSharedResourcesOperation(DynamicContent dc) {

        SetSharedResourcesOperation result = new SetSharedResourcesOperation(dc);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(dc, true);

        return result;

    }

    /**
     * The only create method that passes _deviceUtils. Like the other download-type methods, it
     * declares IOException.
     */
    public PinCollectionBrowsePageOperation createPinCollectionBrowsePageOperation(FilteredCollection collection, FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws IOException {

        PinCollectionBrowsePageOperation result = new PinCollectionBrowsePageOperation(collection, progressListener, _downloadManager, _executor, _threadUtils, _settingsService, _deviceUtils);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(collection, true);

        return result;

    }

    /**
     * isArticle is forwarded as given, and the collection becomes the owner through the
     * one-argument setOwner.
     */
    public PinCollectionOperationList createPinCollectionOperationList(CollectionElement element, FilteredCollection collection, boolean isArticle) {

        PinCollectionOperationList result = new PinCollectionOperationList(element, collection, isArticle);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(collection);

        return result;

    }

    /**
     * reportProgress is forwarded unchanged. This method and the next four pinning-state setters
     * all take a FilteredCollection owner with the true flag.
     */
    public SetPinInProgressOperation createSetCollectionPinInProgressOperation(FilteredCollection collection, boolean reportProgress) {

        SetPinInProgressOperation result = new SetPinInProgressOperation(collection, reportProgress);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(collection, true);

        return result;

    }

    /**
     * Takes only the collection.
     */
    public SetPinnedOperation createSetCollectionPinnedOperation(FilteredCollection collection) {

        SetPinnedOperation result = new SetPinnedOperation(collection);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(collection, true);

        return result;

    }

    /**
     * Takes only the collection.
     */
    public SetPinnedWithErrorOperation createSetCollectionPinnedWithErrorOperation(FilteredCollection collection) {

        SetPinnedWithErrorOperation result = new SetPinnedWithErrorOperation(collection);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(collection, true);

        return result;

    }

    /**
     * Takes only the collection.
     */
    public ClearPinFlagsOperation createClearPinFlagsOperation(FilteredCollection collection) {

        ClearPinFlagsOperation result = new ClearPinFlagsOperation(collection);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(collection, true);

        return result;

    }

    /**
     * The only create method that passes _signalFactory.
     */
    public PinCollectionArticlesOperation createPinCollectionArticlesOperation(CollectionElement element, FilteredCollection collection) {

        PinCollectionArticlesOperation result = new PinCollectionArticlesOperation(element, collection, _signalFactory);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(collection, true);

        return result;

    }

    /**
     * Attaches the collection through the one-argument setOwner.
     */
    public PinCollectionDynamicBannersOperationList createPinCollectionDynamicBannersOperationList(FilteredCollection collection) {

        PinCollectionDynamicBannersOperationList result = new PinCollectionDynamicBannersOperationList(collection);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(collection);

        return result;

    }

    /**
     * Takes only the collection and attaches it with the true flag.
     */
    public PinCollectionPagedChunksOperation createPinCollectionPagedChunksOperation(FilteredCollection collection) {

        PinCollectionPagedChunksOperation result = new PinCollectionPagedChunksOperation(collection);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(collection, true);

        return result;

    }

    /**
     * Takes only the collection and attaches it with the true flag.
     */
    public UnpinCollectionOperation createUnpinCollectionOperation(FilteredCollection collection) {

        UnpinCollectionOperation result = new UnpinCollectionOperation(collection);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(collection, true);

        return result;

    }

    /**
     * Returned as the general OperationBucket type; the collection, not the element, is the owner.
     */
    public OperationBucket createCollectionElementsDownloadOperationBucket(CollectionElement element, FilteredCollection collection) {

        CollectionElementsDownloadOperationBucket result = new CollectionElementsDownloadOperationBucket(element, collection);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(collection);

        return result;

    }

    /**
     * The list receives this factory, and its owner is the card's content element rather than the
     * card. A null card throws NullPointerException at getContentElement if not earlier.
     */
    public OperationList createPrefetchCardOperationsList(Card card) {

        PrefetchCardOperationList result = new PrefetchCardOperationList(card, this);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(card.getContentElement());

        return result;

    }

    /**
     * The only create method that calls neither postConstruct nor setOwner, so the object is
     * returned with only its injected fields filled.
     */
    public DownloadAndParseArticlesJsonOperation createDownloadAndParseArticlesJsonOperation() {

        DownloadAndParseArticlesJsonOperation result = new DownloadAndParseArticlesJsonOperation();
        _applicationGraph.inject(result);

        return result;

    }

    /**
     * The bucket receives this factory and the shared-resource helper along with the collection
     * that owns it.
     */
    public CollectionSharedResourceUpdateCheckOperationBucket createCollectionSharedResourceUpdateCheckOperationBucket(Collection owner) {

        CollectionSharedResourceUpdateCheckOperationBucket result = new CollectionSharedResourceUpdateCheckOperationBucket(owner, this, _sharedResourceUtils);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner);

        return result;

    }

    /**
     * Takes the same arguments as the bucket above, and uses the one-argument setOwner.
     */
    public CollectionSharedResourceUpdateCheckOperation createCollectionSharedResourceUpdateCheckOperation(Collection owner) {

        CollectionSharedResourceUpdateCheckOperation result = new CollectionSharedResourceUpdateCheckOperation(owner, this, _sharedResourceUtils);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner);

        return result;

    }

    /**
     * Takes a reference to a shared resource and attaches it with the one-argument setOwner.
     */
    public SharedResourceUpdateCheckOperation createSharedResourceUpdateCheckOperation(UnversionedReference<SharedResource> owner) {

        SharedResourceUpdateCheckOperation result = new SharedResourceUpdateCheckOperation(owner);
        _applicationGraph.inject(result);
        result.postConstruct();

        result.setOwner(owner);

        return result;

    }

}
