/*
 * Looks up and builds the app's model entities and the join objects that link them. Each
 * get-or-create method queries that kind's DAO by an ID key, under the model class's
 * DATABASE_LOCK, and builds a new instance only if the query returns nothing or fails; most such
 * keys are the type name, "::::", then the self href. New objects are made by the constructor,
 * then the injected application graph fills their @Inject collaborators, and most then get
 * postConstruct. Per-kind lock objects make each get-or-create step one unit for callers of this
 * factory. Helpers build shell descriptors from bare entity names, and build entity IDs and
 * versioned hrefs from URL templates.
 */
package br.com.galvidor.shelf.extra.model.factory;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.entitlement.Entitlement;
import br.com.galvidor.shelf.extra.entitlement.EntitlementDescriptor;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.Banner;
import br.com.galvidor.shelf.extra.model.CardTemplate;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.CollectionChunks;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.DynamicBanner;
import br.com.galvidor.shelf.extra.model.Entity;
import br.com.galvidor.shelf.extra.model.FilteredCollection;
import br.com.galvidor.shelf.extra.model.FilteredCollectionChunks;
import br.com.galvidor.shelf.extra.model.FilteredCollectionData;
import br.com.galvidor.shelf.extra.model.Layout;
import br.com.galvidor.shelf.extra.model.PagedChunk;
import br.com.galvidor.shelf.extra.model.Publication;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.model.enums.EntityType;
import br.com.galvidor.shelf.extra.model.joins.ArticleSharedResource;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.joins.DynamicBannerSharedResource;
import br.com.galvidor.shelf.extra.model.joins.LayoutCardTemplate;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.model.preflight.MasterAccount;
import br.com.galvidor.shelf.extra.model.preflight.PreflightPublication;
import br.com.galvidor.shelf.extra.model.vo.ArticleDescriptor;
import br.com.galvidor.shelf.extra.model.vo.BannerDescriptor;
import br.com.galvidor.shelf.extra.model.vo.CardTemplateDescriptor;
import br.com.galvidor.shelf.extra.model.vo.CollectionDescriptor;
import br.com.galvidor.shelf.extra.model.vo.DynamicBannerDescriptor;
import br.com.galvidor.shelf.extra.model.vo.ElementsDescriptor;
import br.com.galvidor.shelf.extra.model.vo.EntityDescriptor;
import br.com.galvidor.shelf.extra.model.vo.LayoutDescriptor;
import br.com.galvidor.shelf.extra.model.vo.LinkDescriptor;
import br.com.galvidor.shelf.extra.model.vo.PublicationDescriptor;
import br.com.galvidor.shelf.extra.model.vo.Resource;
import br.com.galvidor.shelf.extra.model.vo.SharedResourceDescriptor;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.HttpUtils;

import dagger.ObjectGraph;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton scope gives one factory per object graph, so every caller shares the same lock objects
 * below and the get-or-create steps are serialized across the app.
 */
@Singleton
public class EntityFactory {

    /**
     * Graph used to inject the collaborators of nearly every object this factory creates; it is
     * set by member injection after construction, not in the constructor.
     */
    @Inject
    ObjectGraph _applicationGraph;
    /**
     * Builds entity hrefs and expands the URL templates used for entity IDs and versioned hrefs.
     */
    @Inject
    HttpUtils _httpUtils;
    /**
     * Source of the device segment name, the project ID and the publication href that go into
     * generated hrefs and IDs.
     */
    @Inject
    SettingsService _settingsService;

    /**
     * Each lock guards the get-or-create of one kind. Where both are taken, the factory lock is
     * taken first and the model class's DATABASE_LOCK inside it; keep that order in new code so
     * two threads cannot each hold one lock and wait for the other.
     */
    private final Object _articleLock = new Object();
    private final Object _bannerLock = new Object();
    private final Object _dynamicBannerLock = new Object();
    private final Object _cardLock = new Object();
    private final Object _layoutCardTemplateLock = new Object();
    private final Object _collectionLock = new Object();
    private final Object _filteredCollectionDataLock = new Object();
    private final Object _filteredCollectionLock = new Object();
    private final Object _collectionElementLock = new Object();
    private final Object _layoutLock = new Object();
    private final Object _publicationLock = new Object();
    private final Object _preflightMasterAccountsLock = new Object();
    private final Object _sharedResourceLock = new Object();
    private final Object _articleSharedResourceLock = new Object();

    /**
     * The injected fields are still null while this constructor runs; they are assigned afterwards
     * by the generated members injector.
     */
    @Inject
    public EntityFactory() {}

    /**
     * Picks the get-or-create method by the descriptor's runtime class. A CollectionDescriptor
     * yields a FilteredCollection, not the bare Collection, and any descriptor kind not listed
     * here yields null.
     */
    public Entity<?> getOrCreateEntity(EntityDescriptor desc) {
        return desc instanceof PublicationDescriptor
                ? getOrCreatePublication((PublicationDescriptor)desc)
                : desc instanceof ArticleDescriptor
                ? getOrCreateArticle((ArticleDescriptor)desc)
                : desc instanceof BannerDescriptor
                ? getOrCreateBanner((BannerDescriptor)desc)
                : desc instanceof DynamicBannerDescriptor
                ? getOrCreateDynamicBanner((DynamicBannerDescriptor)desc)
                : desc instanceof CollectionDescriptor
                ? getOrCreateFilteredCollection((CollectionDescriptor)desc)
                : desc instanceof LayoutDescriptor
                ? getOrCreateLayout((LayoutDescriptor)desc)
                : desc instanceof CardTemplateDescriptor
                ? getOrCreateCardTemplate((CardTemplateDescriptor)desc)
                : null;
    }

    /**
     * Reports whether a row with this entity's ID already exists, without loading the entity or
     * creating one.
     */
    public boolean hasEntity(EntityDescriptor desc) {
        boolean found;
        try {
            // The ID is the type name, four colons, then the self href; for a self href H the
            // publication key is "Publication::::H".
            if (desc instanceof PublicationDescriptor) {
                synchronized (Publication.DATABASE_LOCK) {
                    found = Publication.getDao().idExists(
                            "Publication::::" + desc.selfHref);
                }
            }
            else if (desc instanceof ArticleDescriptor) {
                synchronized (Article.DATABASE_LOCK) {
                    found = Article.getDao().idExists(
                            "Article::::" + desc.selfHref);
                }
            }
            else if (desc instanceof CollectionDescriptor) {
                synchronized (Collection.DATABASE_LOCK) {
                    found = Collection.getDao().idExists(
                            "Collection::::" + desc.selfHref);
                }
            }
            else if (desc instanceof LayoutDescriptor) {
                synchronized (Layout.DATABASE_LOCK) {
                    found = Layout.getDao().idExists(
                            "Layout::::" + desc.selfHref);
                }
            }
            else if (desc instanceof CardTemplateDescriptor) {
                synchronized (CardTemplate.DATABASE_LOCK) {
                    found = CardTemplate.getDao().idExists(
                            "CardTemplate::::" + desc.selfHref);
                }
            }
            else if (desc instanceof BannerDescriptor) {
                synchronized (Banner.DATABASE_LOCK) {
                    found = Banner.getDao().idExists(
                            "Banner::::" + desc.selfHref);
                }
            }
            else if (desc instanceof DynamicBannerDescriptor) {
                synchronized (DynamicBanner.DATABASE_LOCK) {
                    found = DynamicBanner.getDao().idExists(
                            "DynamicBanner::::" + desc.selfHref);
                }
            }
            else {
                // Descriptor kinds with no branch here, such as SharedResourceDescriptor, are
                // reported as absent.
                found = false;
            }
        } catch (SQLException e) {
            // A database error is logged and treated as not found, so callers get false rather
            // than an exception.
            DpsLog.e(DpsLogCategory.DATABASE, e,
                    "Failed to request Entity for the database");
            found = false;
        }

        return found;
    }

    /**
     * Answers true only if the unfiltered collection is stored and already holds a filtered
     * variant for this descriptor's visibility state.
     */
    public boolean hasFilteredCollection(CollectionDescriptor desc) {
        boolean has;
        try {
            synchronized (Collection.DATABASE_LOCK) {
                // The lookup runs under Collection.DATABASE_LOCK only; no factory lock is held
                // here.
                Collection unfilteredCollection = Collection.getDao().queryForId(
                        "Collection::::" + desc.selfHref);

                // Filterable descriptors look the variant up by the content visibility hash, all
                // others by a null key; a missing collection short-circuits to false before
                // hasFilteredCollection is called.
                has = unfilteredCollection != null
                        && unfilteredCollection.hasFilteredCollection(desc.isFilterable()
                            ? desc.contentVisibilityResponse.hash
                            : null);
            }

        } catch (SQLException e) {
            // A database error is logged and reported as false.
            DpsLog.e(DpsLogCategory.DATABASE, e,
                    "Failed to request Collection for the database");
            has = false;
        }
        return has;
    }

    /**
     * Always builds a new shell publication from a project ID, with no database lookup first.
     */
    public Publication createPublication(String projectId, String selfHref) {
        PublicationDescriptor shellPublicationDescriptor = new PublicationDescriptor();
        shellPublicationDescriptor.links = new HashMap<String, LinkDescriptor>();

        LinkDescriptor ld = new LinkDescriptor();
        ld.name = "self";
        // The "self" link takes its href from settings, not from the selfHref argument; that
        // argument only becomes the descriptor's selfHref and so its database key.
        ld.href = _settingsService.getPublicationHref();

        shellPublicationDescriptor.links.put(ld.name, ld);
        shellPublicationDescriptor.isShell = true;
        shellPublicationDescriptor.name = projectId;
        // With project ID p the entity ID becomes "urn:p"; name and publicationId are both set to
        // the raw project ID.
        shellPublicationDescriptor.entityId = "urn:" + projectId;
        shellPublicationDescriptor.publicationId = projectId;
        shellPublicationDescriptor.selfHref = selfHref;

        return createPublication(shellPublicationDescriptor);
    }

    public Publication getOrCreatePublication(PublicationDescriptor desc) {
        Publication publication = null;
        // Only the DATABASE_LOCK is held for the lookup; _publicationLock is taken later, inside
        // createPublication.
        synchronized (Publication.DATABASE_LOCK) {
            try {
                // A SQLException leaves publication null, so a failed query falls through to
                // creating a new one.
                publication = Publication.getDao().queryForId(
                        "Publication::::" + desc.selfHref);
            } catch (SQLException e) {}
        }

        if (publication == null) {
            publication = createPublication(desc);
        }
        return publication;
    }

    private Publication createPublication(PublicationDescriptor publicationDescriptor) {
        // Creation of publications is serialized on _publicationLock.
        synchronized (_publicationLock) {
            Publication newPublication =
                    new Publication(publicationDescriptor);
            // Dagger automatic injection for collaborators that are classes
            // annotated with @Inject
            _applicationGraph.inject(newPublication);
            // Runs after injection so the collaborators are already set when postConstruct starts;
            // the same order holds in every create method below.
            newPublication.postConstruct();
            return newPublication;
        }
    }

    /**
     * Builds a shell article from a bare name. The self href is made from the ARTICLE type, the
     * name and the current segment, and the entity ID from generateEntityId, so both match what
     * getOrCreateArticle(String) uses as its key.
     */
    private Article createArticle(String entityName) {
        // Java monitors are reentrant, so holding _articleLock again here is fine when called from
        // getOrCreateArticle(String), which already owns it.
        synchronized (_articleLock) {
            ArticleDescriptor descriptor = new ArticleDescriptor();
            descriptor.isShell = true;
            descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.ARTICLE, entityName, _settingsService.getSegmentName());
            descriptor.entityId = generateEntityId(EntityType.ARTICLE, entityName);
            descriptor.name = entityName;

            return createArticle(descriptor);
        }
    }

    /**
     * Looks up the article whose self href would be built from this name, and creates a shell one
     * when the name is null, the row is missing or the query fails.
     */
    public Article getOrCreateArticle(String entityName) {
        synchronized (_articleLock) {
            Article article = null;
            // A null name skips the lookup and goes straight to creation; generateEntityId then
            // returns null for the entity ID.
            if (entityName != null) {
                synchronized (Article.DATABASE_LOCK) {
                    try {
                        // The key is rebuilt with the same href function as createArticle(String),
                        // so a stored article made from the same name and segment is found again.
                        article = Article.getDao().queryForId(
                                "Article::::" + _httpUtils.createGetEntityHref(EntityType.ARTICLE, entityName, _settingsService.getSegmentName()));
                    } catch (SQLException e) {
                    }
                }
            }

            if (article == null) {
                article = createArticle(entityName);
            }
            return article;
        }
    }

    /**
     * Does no locking of its own; the public getOrCreateArticle overloads call it while holding
     * _articleLock.
     */
    private Article createArticle(ArticleDescriptor articleDescriptor) {
        Article newArticle =  new Article(articleDescriptor);
        // Dagger automatic injection for collaborators that are classes
        // annotated with @Inject
        _applicationGraph.inject(newArticle);
        newArticle.postConstruct();
        return newArticle;
    }

    /**
     * Returns the stored article for this descriptor's self href, or a new one built from the
     * descriptor.
     */
    public Article getOrCreateArticle(ArticleDescriptor articleDescriptor) {
        synchronized (_articleLock) {
            Article article = null;
            // A sideloaded descriptor skips the lookup, so each call yields a new Article even if
            // one with the same self href is stored.
            if (!articleDescriptor.isSideloaded) {
                synchronized (Article.DATABASE_LOCK) {
                    try {
                        article = Article.getDao().queryForId(
                                "Article::::" + articleDescriptor.selfHref);
                    } catch (SQLException e) {
                    }
                }
            }

            if (article == null) {
                article = createArticle(articleDescriptor);
            }
            return article;
        }
    }

    /**
     * Called with _collectionLock held from getOrCreateCollection, but with only
     * _filteredCollectionLock held from createSearch.
     */
    private Collection createCollection(CollectionDescriptor collectionDescriptor) {
        Collection newCollection = new Collection(collectionDescriptor);
        // Dagger automatic injection for collaborators that are classes
        // annotated with @Inject
        _applicationGraph.inject(newCollection);
        newCollection.postConstruct();
        return newCollection;
    }

    /**
     * Wraps an existing collection and its filter data with no database lookup and no lock.
     */
    public FilteredCollection createFilteredCollection(Collection unfilteredCollection, FilteredCollectionData data) {
        FilteredCollection newCollection = new FilteredCollection(unfilteredCollection, data);
        // Dagger automatic injection for collaborators that are classes
        // annotated with @Inject
        _applicationGraph.inject(newCollection);
        newCollection.postConstruct();
        return newCollection;
    }

    /**
     * Same get-or-create flow as articles: sideloaded descriptors always get a new Collection,
     * others first query "Collection::::" plus the self href.
     */
    public Collection getOrCreateCollection(CollectionDescriptor collectionDescriptor) {
        synchronized (_collectionLock) {
            Collection collection = null;
            if (!collectionDescriptor.isSideloaded) {
                synchronized (Collection.DATABASE_LOCK) {
                    try {
                        collection = Collection.getDao().queryForId(
                                "Collection::::" + collectionDescriptor.selfHref);
                    } catch (SQLException e) {
                    }
                }
            }

            if (collection == null) {
                collection = createCollection(collectionDescriptor);
            }

            return collection;
        }
    }

    /**
     * Holds _filteredCollectionLock and then _collectionLock inside getOrCreateCollection, so the
     * pair is taken in that order; the filtered variant is then chosen by the Collection itself.
     */
    public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor collectionDescriptor) {
        synchronized (_filteredCollectionLock) {
            return getOrCreateCollection(collectionDescriptor).getOrCreateFilteredCollection(collectionDescriptor);
        }
    }

    /**
     * Builds a shell VIEW descriptor from the name, in the same way as the article and banner
     * name-based methods, and resolves it to a filtered collection.
     */
    public FilteredCollection getOrCreateFilteredCollection(String entityName) {
        CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
        collectionDescriptor.isShell = true;
        collectionDescriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.VIEW, entityName, _settingsService.getSegmentName());
        collectionDescriptor.entityId = generateEntityId(EntityType.VIEW, entityName);
        collectionDescriptor.name = entityName;

        return getOrCreateFilteredCollection(collectionDescriptor);
    }

    /**
     * Unlike getOrCreateFilteredCollection, this always builds a new Collection and never checks
     * the database, whatever the sideloaded flag says.
     */
    public FilteredCollection createSearch(CollectionDescriptor collectionDescriptor) {
        synchronized (_filteredCollectionLock) {
            return createCollection(collectionDescriptor).getOrCreateFilteredCollection(collectionDescriptor);
        }
    }

    /**
     * Same build, inject and postConstruct sequence; called under _filteredCollectionDataLock.
     */
    private FilteredCollectionData createFilteredCollectionData(CollectionDescriptor collectionDescriptor) {
        FilteredCollectionData filteredCollectionData = new FilteredCollectionData(collectionDescriptor);
        _applicationGraph.inject(filteredCollectionData);
        filteredCollectionData.postConstruct();
        return filteredCollectionData;
    }

    /**
     * Stored filter data is keyed by FilteredCollection.generateId(descriptor), not by the type
     * name plus self href used for other kinds.
     */
    public FilteredCollectionData getOrCreateFilteredCollectionData(CollectionDescriptor collectionDescriptor) {
        synchronized (_filteredCollectionDataLock) {
            FilteredCollectionData filteredCollectionData = null;
            // Sideloaded descriptors skip the lookup and always get new filter data.
            if (!collectionDescriptor.isSideloaded) {
                synchronized (FilteredCollectionData.DATABASE_LOCK) {
                    try {
                        filteredCollectionData = FilteredCollectionData.getDao().queryForId(FilteredCollection.generateId(collectionDescriptor));
                    } catch (SQLException e) {
                    }
                }
            }

            if (filteredCollectionData == null) {
                filteredCollectionData = createFilteredCollectionData(collectionDescriptor);
            }
            return filteredCollectionData;
        }
    }

    private Banner createBanner(BannerDescriptor bannerDescriptor) {
        Banner newBanner = new Banner(bannerDescriptor);
        // Dagger automatic injection for collaborators that are classes
        // annotated with @Inject
        _applicationGraph.inject(newBanner);
        newBanner.postConstruct();
        return newBanner;
    }

    /**
     * Banners have no sideloaded check; every call queries "Banner::::" plus the self href before
     * building.
     */
    public Banner getOrCreateBanner(BannerDescriptor bannerDescriptor) {
        synchronized (_bannerLock) {
            Banner banner = null;
            synchronized (Banner.DATABASE_LOCK) {
                try {
                    banner = Banner.getDao().queryForId("Banner::::" + bannerDescriptor.selfHref);
                } catch (SQLException e) {
                }
            }

            if (banner == null) {
                banner = createBanner(bannerDescriptor);
            }
            return banner;
        }
    }

    /**
     * Shell banner from a bare name, with href and entity ID built from the BANNER type exactly as
     * getOrCreateBanner(String) builds its key.
     */
    private Banner createBanner(String entityName) {
        synchronized (_bannerLock) {
            BannerDescriptor descriptor = new BannerDescriptor();
            descriptor.isShell = true;
            descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.BANNER, entityName, _settingsService.getSegmentName());
            descriptor.entityId = generateEntityId(EntityType.BANNER, entityName);
            descriptor.name = entityName;

            return createBanner(descriptor);
        }
    }

    /**
     * A null name skips the lookup and creates a shell banner; a missing row or failed query also
     * creates one.
     */
    public Banner getOrCreateBanner(String entityName) {
        synchronized (_bannerLock) {
            Banner banner = null;
            if (entityName != null) {
                synchronized (Banner.DATABASE_LOCK) {
                    try {
                        banner = Banner.getDao().queryForId(
                                "Banner::::" + _httpUtils.createGetEntityHref(EntityType.BANNER, entityName, _settingsService.getSegmentName()));
                    } catch (SQLException e) {
                    }
                }
            }

            if (banner == null) {
                banner = createBanner(entityName);
            }
            return banner;
        }
    }

    /**
     * Shell dynamic banner from a bare name; the DYNAMIC_BANNER href built here matches the lookup
     * key in getOrCreateDynamicBanner(String).
     */
    private DynamicBanner createDynamicBanner(String entityName) {
        synchronized (_dynamicBannerLock) {
            DynamicBannerDescriptor descriptor = new DynamicBannerDescriptor();
            descriptor.isShell = true;
            descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.DYNAMIC_BANNER, entityName, _settingsService.getSegmentName());
            descriptor.entityId = generateEntityId(EntityType.DYNAMIC_BANNER, entityName);
            descriptor.name = entityName;

            return createDynamicBanner(descriptor);
        }
    }

    /**
     * Same flow as the banner version: look up by the href built from the name, else create a
     * shell.
     */
    public DynamicBanner getOrCreateDynamicBanner(String entityName) {
        synchronized (_dynamicBannerLock) {
            DynamicBanner dynamicBanner = null;
            if (entityName != null) {
                synchronized (DynamicBanner.DATABASE_LOCK) {
                    try {
                        dynamicBanner = DynamicBanner.getDao().queryForId(
                                "DynamicBanner::::" + _httpUtils.createGetEntityHref(EntityType.DYNAMIC_BANNER, entityName, _settingsService.getSegmentName()));
                    } catch (SQLException e) {
                    }
                }
            }

            if (dynamicBanner == null) {
                dynamicBanner = createDynamicBanner(entityName);
            }
            return dynamicBanner;
        }
    }

    /**
     * Called with _dynamicBannerLock held by both public dynamic banner get-or-create methods.
     */
    private DynamicBanner createDynamicBanner(DynamicBannerDescriptor dynamicBannerDescriptor) {
        DynamicBanner newDynamicBanner = new DynamicBanner(dynamicBannerDescriptor);
        // Dagger automatic injection for collaborators that are classes
        // annotated with @Inject
        _applicationGraph.inject(newDynamicBanner);
        newDynamicBanner.postConstruct();
        return newDynamicBanner;
    }

    /**
     * Sideloaded descriptors bypass the lookup and yield a new DynamicBanner on every call.
     */
    public DynamicBanner getOrCreateDynamicBanner(DynamicBannerDescriptor dynamicBannerDescriptor) {
        synchronized (_dynamicBannerLock) {
            DynamicBanner dynamicBanner = null;
            if (!dynamicBannerDescriptor.isSideloaded) {
                synchronized (DynamicBanner.DATABASE_LOCK) {
                    try {
                        dynamicBanner = DynamicBanner.getDao().queryForId(
                                "DynamicBanner::::" + dynamicBannerDescriptor.selfHref);
                    } catch (SQLException e) {
                    }
                }
            }

            if (dynamicBanner == null) {
                dynamicBanner = createDynamicBanner(dynamicBannerDescriptor);
            }
            return dynamicBanner;
        }
    }

    private Layout createLayout(LayoutDescriptor layoutDescriptor) {
        Layout newLayout =  new Layout(layoutDescriptor);
        // Dagger automatic injection for collaborators that are classes
        // annotated with @Inject
        _applicationGraph.inject(newLayout);
        newLayout.postConstruct();
        return newLayout;
    }

    /**
     * Layouts are always looked up first, with no sideloaded check.
     */
    public Layout getOrCreateLayout(LayoutDescriptor layoutDescriptor) {
        synchronized (_layoutLock) {
            Layout layout = null;
            synchronized (Layout.DATABASE_LOCK) {
                try {
                    layout = Layout.getDao().queryForId("Layout::::" + layoutDescriptor.selfHref);
                } catch (SQLException e) {
                }
            }

            if (layout == null) {
                layout = createLayout(layoutDescriptor);
            }
            return layout;
        }
    }

    /**
     * Shared resources are keyed by "SharedResource::::" plus the self href and are always looked
     * up first.
     */
    public SharedResource getOrCreateSharedResource(SharedResourceDescriptor sharedResourceDescriptor) {
        synchronized (_sharedResourceLock) {
            SharedResource sharedResource = null;
            synchronized (SharedResource.DATABASE_LOCK) {
                try {
                    sharedResource = SharedResource.getDao().queryForId("SharedResource::::" + sharedResourceDescriptor.selfHref);
                } catch (SQLException e) {
                }
            }

            if (sharedResource == null) {
                sharedResource = createSharedResource(sharedResourceDescriptor);
            }
            return sharedResource;
        }
    }

    private SharedResource createSharedResource(SharedResourceDescriptor descriptor) {
        SharedResource newSharedResource =  new SharedResource(descriptor);
        // Dagger automatic injection for collaborators that are classes
        // annotated with @Inject
        _applicationGraph.inject(newSharedResource);
        newSharedResource.postConstruct();
        return newSharedResource;
    }

    /**
     * Join between an article and a shared resource; always built new, with no lookup and no lock.
     */
    public ArticleSharedResource createArticleSharedResource(Article article, Resource resource, UnversionedReference<SharedResource> ref) {
        ArticleSharedResource articleSharedResource =  new ArticleSharedResource(article, resource, ref);
        // Dagger automatic injection for collaborators that are classes
        // annotated with @Inject
        _applicationGraph.inject(articleSharedResource);
        articleSharedResource.postConstruct();
        return articleSharedResource;
    }

    /**
     * Join between a dynamic banner and a shared resource; built in the same way as the article
     * version, with no lookup.
     */
    public DynamicBannerSharedResource createDynamicBannerSharedResource(DynamicBanner dynamicBanner, Resource resource, UnversionedReference<SharedResource> ref) {
        DynamicBannerSharedResource dynamicBannerSharedResource =  new DynamicBannerSharedResource(dynamicBanner, resource, ref);
        // Dagger automatic injection for collaborators that are classes
        // annotated with @Inject
        _applicationGraph.inject(dynamicBannerSharedResource);
        dynamicBannerSharedResource.postConstruct();
        return dynamicBannerSharedResource;
    }


    /**
     * Always builds a new element; the constructor gets the sort value, the card template and true
     * as its last argument.
     */
    public CollectionElement createCollectionElement(Collection collection, ContentElement<?> contentElement, int chunkId, int chunkIndex, String sortValue, CardTemplate cardTemplate) {
        CollectionElement collectionElement =  new CollectionElement(collection, contentElement, chunkId, chunkIndex, sortValue, cardTemplate, true);
        // Dagger automatic injection for collaborators that are classes
        // annotated with @Inject
        _applicationGraph.inject(collectionElement);
        collectionElement.postConstruct();
        return collectionElement;
    }

    /**
     * Sideloading variant: sort value and card template are null and the last constructor argument
     * is false; creation is serialized on _collectionElementLock.
     */
    public CollectionElement createCollectionElementForSideloading(Collection collection, ContentElement<?> contentElement, int chunkId, int chunkIndex) {
        synchronized (_collectionElementLock) {
            CollectionElement collectionElement = new CollectionElement(collection, contentElement, chunkId, chunkIndex, null, null, false);
            _applicationGraph.inject(collectionElement);
            collectionElement.postConstruct();
            return collectionElement;
        }
    }

    private CardTemplate createCardTemplate(CardTemplateDescriptor desc) {
        CardTemplate cardTemplate = new CardTemplate(desc);
        // Dagger automatic injection for collaborators that are classes
        // annotated with @Inject
        _applicationGraph.inject(cardTemplate);
        cardTemplate.postConstruct();
        return cardTemplate;
    }

    /**
     * Card templates are looked up by "CardTemplate::::" plus the self href before a new one is
     * built.
     */
    public CardTemplate getOrCreateCardTemplate(CardTemplateDescriptor desc) {
        synchronized (_cardLock) {
            CardTemplate cardTemplate = null;
            synchronized (CardTemplate.DATABASE_LOCK) {
                try {
                    cardTemplate = CardTemplate.getDao().queryForId("CardTemplate::::" + desc.selfHref);
                } catch (SQLException e) {
                }
            }

            if (cardTemplate == null) {
                cardTemplate = createCardTemplate(desc);
            }
            return cardTemplate;
        }
    }

    /**
     * Called only from getOrCreateLayoutCardTemplate, with _layoutCardTemplateLock held.
     */
    private LayoutCardTemplate createLayoutCardTemplate(Layout layout, CardTemplate template) {
        LayoutCardTemplate newLayoutCardTemplate = new LayoutCardTemplate(layout, template);
        // Dagger automatic injection for collaborators that are classes
        // annotated with @Inject
        _applicationGraph.inject(newLayoutCardTemplate);
        newLayoutCardTemplate.postConstruct();
        return newLayoutCardTemplate;
    }

    /**
     * Finds the join by its two foreign columns rather than by an ID key: the first stored row
     * whose layoutId matches the layout and whose cardTemplateId matches the template.
     */
    public LayoutCardTemplate getOrCreateLayoutCardTemplate(Layout layout, CardTemplate template) {
        synchronized (_layoutCardTemplateLock) {
            LayoutCardTemplate layoutCardTemplate = null;
            synchronized (LayoutCardTemplate.DATABASE_LOCK) {
                try {
                    layoutCardTemplate = LayoutCardTemplate.getDao()
                            .queryBuilder()
                            .where()
                            .eq("layoutId", layout)
                            .and()
                            .eq("cardTemplateId", template)
                            .queryForFirst();
                } catch (SQLException e) {
                }
            }

            // No match, or a failed query, builds a new join object in memory.
            if (layoutCardTemplate == null) {
                layoutCardTemplate = createLayoutCardTemplate(layout, template);
            }
            return layoutCardTemplate;
        }
    }

    /**
     * Built with no injection and no postConstruct; the signal factory is passed to the
     * constructor instead.
     */
    public FilteredCollectionChunks createFilteredCollectionChunks(CollectionChunks unfilteredCollectionChunks, Map<String, Boolean> visibilityMap, SignalFactory signalFactory) {
        FilteredCollectionChunks filteredCollectionChunks = new FilteredCollectionChunks(unfilteredCollectionChunks, visibilityMap, signalFactory);
        return filteredCollectionChunks;
    }

    /**
     * Injected but postConstruct is not called, unlike most entities here.
     */
    public CollectionChunks createCollectionChunks(Collection collection) {
        CollectionChunks collectionChunks = new CollectionChunks(collection);
        // Dagger automatic injection for collaborators that are classes
        // annotated with @Inject
        _applicationGraph.inject(collectionChunks);
        return collectionChunks;
    }

    /**
     * Base for the public overloads: builds a chunk with true as the second constructor argument,
     * injects it, runs postConstruct and persists it once.
     */
    private PagedChunk createSignalingChunk(CollectionChunks collectionChunks) {
        PagedChunk pagedChunk = new PagedChunk(collectionChunks, true);
        _applicationGraph.inject(pagedChunk);
        pagedChunk.postConstruct();
        try {
            pagedChunk.persist();
        } catch (SQLException e) {
            // A failed persist is only logged; the chunk is still returned and used.
            DpsLog.e(DpsLogCategory.DATABASE, "Persist PagedChunk failed.");
        }
        return pagedChunk;
    }

    /**
     * The chunk is persisted twice: once empty in the private helper, then again after init fills
     * it from the descriptor.
     */
    public PagedChunk createSignalingChunk(CollectionChunks collectionChunks, ElementsDescriptor elementsDescriptor) {
        PagedChunk pagedChunk = createSignalingChunk(collectionChunks);
        pagedChunk.init(elementsDescriptor);
        try {
            pagedChunk.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, "Persist PagedChunk failed.");
        }
        return pagedChunk;
    }

    /**
     * Same as the descriptor overload but fills the chunk from a ready list of collection elements
     * before the second persist.
     */
    public PagedChunk createSignalingChunk(CollectionChunks collectionChunks, List<CollectionElement> elements) {
        PagedChunk pagedChunk = createSignalingChunk(collectionChunks);
        pagedChunk.init(elements);
        try {
            pagedChunk.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, "Persist PagedChunk failed.");
        }
        return pagedChunk;
    }

    /**
     * Entitlements are always built new from the descriptor, with no lookup.
     */
    public Entitlement createEntitlement(EntitlementDescriptor entitlementDescriptor) {
        Entitlement entitlement = new Entitlement(entitlementDescriptor);
        _applicationGraph.inject(entitlement);
        entitlement.postConstruct();
        return entitlement;
    }

    /**
     * Creates an entitlement without a descriptor.
     */
    public Entitlement createNonEntitlement() {
        // Passes a null descriptor and skips postConstruct, unlike createEntitlement.
        Entitlement entitlement = new Entitlement(null);
        _applicationGraph.inject(entitlement);
        return entitlement;
    }

    /**
     * Builds a reference holding an entity ID and its current version, with no database lookup.
     */
    public <T extends Entity> UnversionedReference<T> createUnversionedReference(String entityId, T currentVersion) {
        UnversionedReference<T> ref = new UnversionedReference<T>(entityId, currentVersion);
        // Dagger automatic injection for collaborators that are classes
        // annotated with @Inject
        _applicationGraph.inject(ref);
        ref.postConstruct();
        return ref;
    }

    /**
     * Unlike the other get-or-create methods, the key is the raw entity ID with no type prefix,
     * and no factory lock is taken, only UnversionedReference.DATABASE_LOCK.
     */
    public <T extends Entity> UnversionedReference<T> getOrCreateUnversionedReference(String entityId, T currentVersion) {
        synchronized (UnversionedReference.DATABASE_LOCK) {
            try {
                UnversionedReference ref = UnversionedReference.getDao().queryForId(entityId);
                if (ref != null) {
                    return ref;
                }
                else if (currentVersion == null) {
                    return null;
                }

                ref = createUnversionedReference(entityId, currentVersion);
                return ref;
            } catch (SQLException e) {
                // A database error also yields null, so callers must handle null here.
                return null;
            }
        }
    }

    /**
     * Master accounts are always built new, then injected and post-constructed.
     */
    public MasterAccount createMasterAccount(String id, String title, ArrayList<String> permissions, ArrayList<PreflightPublication> publications) {
        MasterAccount masterAccount = new MasterAccount(id, title, permissions, publications);
        _applicationGraph.inject(masterAccount);
        masterAccount.postConstruct();
        return masterAccount;
    }

    public PreflightPublication createPreflightPublication(String id, String title, String name, String publicationLink, ArrayList<String> permissions) {
        // Returned without injection or postConstruct.
        PreflightPublication preflightPublication = new PreflightPublication(id, title, name, publicationLink, permissions);
        return preflightPublication;
    }

    /**
     * Returns every stored master account, sorted by MasterAccount's natural order.
     */
    public List<MasterAccount> getPreflightMasterAccounts() {
        synchronized (_preflightMasterAccountsLock) {
            List<MasterAccount> masterAccounts = null;
            synchronized (MasterAccount.DATABASE_LOCK) {
                try {
                    // A SQLException leaves masterAccounts null, so this method can return null as
                    // well as an empty list.
                    masterAccounts = MasterAccount.getDao().queryForAll();
                } catch (SQLException e) {
                }
            }

            if (masterAccounts != null && !masterAccounts.isEmpty()) {
                // Sorts the list the DAO returned in place.
                Collections.sort(masterAccounts);
            }

            return masterAccounts;
        }
    }

    public String generateVersionedHref(String entityId, String version) {
        // Extract publicationId, entity-type and entity-name from the entityId.
        String[] stringTokens = entityId.split(":");
        // The ID must have exactly four colon-separated parts, as generateEntityId builds them. A
        // name that holds a colon gives more parts, and a trailing empty part is dropped by split,
        // so both return null.
        if(stringTokens == null || stringTokens.length != 4){
            return null;
        }
        String publicationId = stringTokens[1];
        EntityType type = EntityType.parse(stringTokens[2]);
        // For "urn:p:t:n" the tokens are urn, p, t and n, so publicationId is p, the type is
        // parsed from t and the entity name is n.
        String entityName = stringTokens[3];
        Map<String, String> vars = new HashMap<>();
        vars.put("publicationId", publicationId);
        vars.put("entityType", type.toEdsIdString().toLowerCase());
        vars.put("entityName", entityName);
        vars.put("deviceSegment", _settingsService.getSegmentName());
        vars.put("version", version);
        // With version v and segment s this expands to "/publication/p/<type
        // id>/n;version=v?deviceSegment=s", where the type id is EntityType's EDS ID string in
        // lower case.
        String versionedHref = _httpUtils.expandTemplates("/publication/{publicationId}/{entityType}/{entityName};version={version}?deviceSegment={deviceSegment}", vars);
        // Only VIEW hrefs get the embed-all parameter added.
        if (type == EntityType.VIEW) {
            versionedHref = _httpUtils.includeEmbedAllParam(versionedHref);
        }
        return versionedHref;
    }

    /**
     * Null type or name returns null rather than an ID with a gap in it.
     */
    public String generateEntityId(EntityType type, String entityName) {
        if (type == null || entityName == null) {
            return null;
        }
        Map<String, String> vars = new HashMap<>();
        vars.put("publicationId", _settingsService.getProjectId());
        vars.put("entityType", type.toEdsIdString().toLowerCase());
        vars.put("entityName", entityName);
        // For project p and name n this gives "urn:p:<type id>:n", the four-part form that
        // generateVersionedHref splits back apart.
        String entityid = _httpUtils.expandTemplates("urn:{publicationId}:{entityType}:{entityName}", vars);
        return entityid;
    }
}
