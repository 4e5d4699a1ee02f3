package br.com.galvidor.shelf.extra.collectionview.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.CollectionScrollPosition;
import br.com.galvidor.shelf.extra.model.Publication;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.model.vo.ArticleDescriptor;
import br.com.galvidor.shelf.extra.model.vo.CollectionDescriptor;
import br.com.galvidor.shelf.extra.model.vo.LinkDescriptor;
import br.com.galvidor.shelf.extra.model.vo.PublicationDescriptor;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.utils.DownloadAndParseArticlesJsonOperation;
import br.com.galvidor.shelf.extra.utils.HttpUtils;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helpers for working out, from an activity's intent, which content should be shown.
 */
@Singleton
public class CollectionViewUtils {

    @Inject static ArticleViewUtils _articleViewUtils;

    @Inject EntityFactory _entityFactory;

    @Inject SettingsService _settingsService;

    @Inject OperationFactory _operationFactory;

    @Inject HttpUtils _httpUtils;

    @Inject
    public CollectionViewUtils() {}

    /**
     * Look through the extras and build a {@link LoadAt} value from what we find is in those extras.
     *
     * @param intent The intent we were called with.
     *
     * @return The {@link LoadAt} for this activity.
     */
    public LoadAt getLoadAtFromIntent(final Intent intent) {
        LoadAt loadAt = null;

        // Throws if intent is null. Precedence is phonegapServer, then sideload_dir, then load_at,
        // then query. Only the first key found is used.
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            final Object sideloadingArticleDir = extras.get("sideload_dir");
            final Object phonegapServer = extras.get("phonegapServer");
            if (phonegapServer != null) {
                // A PhoneGap server was given; download the article list from it.
                final DownloadAndParseArticlesJsonOperation op =
                    _operationFactory.createDownloadAndParseArticlesJsonOperation();

                // The downloaded descriptors are stored in the LoadAt and read back later by
                // getCollectionElementFromLoadAt.
                final ArrayList<ArticleDescriptor> articleDescriptors =
                    op.execute((String)phonegapServer);

                // phonegapServer must be a String here, or the cast throws ClassCastException.
                loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_PHONEGAP_SERVER, (String)phonegapServer, articleDescriptors);
            } else if (sideloadingArticleDir != null) {
                // Running as a sideloading article launcher.
                final ArrayList<String> sideloadingArticleDirs = new ArrayList<String>();
                // Only a single String directory is accepted from the intent. The wrapping list
                // makes getSideloadingArticlesFromExtras take its list branch.
                sideloadingArticleDirs.add((String)sideloadingArticleDir);

                loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SIDELOADING, sideloadingArticleDirs);
            } else if (extras.containsKey("load_at")) {
                // The load_at extra must hold a LoadAt, or the cast throws.
                loadAt = (LoadAt)extras.getSerializable("load_at");
            } else if (extras.containsKey("query")) {
                final String searchKeyword = intent.getStringExtra("query");
                // The keyword is null if the query extra is present but not a String.
                loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SEARCH, searchKeyword, (LoadAt.Target)null);
            }
        }
        if (loadAt == null) {
            // If we can't figure out how we got here, we show the top level content
            // of the current Publication.
            loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, -1);
        }

        return loadAt;
    }

    public String getNavToFromIntent(final Intent intent) {
        String navTo = null;

        if (intent != null) {
            final Uri intentUri = intent.getData();

            if (intentUri != null) {
                final String scheme = intentUri.getScheme();
                if (scheme != null && scheme.startsWith("dps.")) {
                    String entityRef = intent.getData().getQueryParameter("entityRef");
                    String viewRef = intent.getData().getQueryParameter("viewRef");

                    String articleId = null;
                    String viewId = null;
                    if (entityRef != null) {
                        // Expected form: publication/<projectId>/article/<articleId>[;...]
                        List<String> entityRefSegments = Splitter.on('/').omitEmptyStrings().splitToList(entityRef);
                        if (entityRefSegments.size() == 4) {
                            if (    entityRefSegments.get(0).equals("publication")
                                    && entityRefSegments.get(1).equals(_settingsService.getProjectId())
                                    && entityRefSegments.get(2).equals("article") ) {
                                // Splitting always yields at least one element, so get(0) returns
                                // the text before the first semicolon. A segment such as ;x gives
                                // an empty id, which the check below then drops.
                                articleId = Splitter.on(';').splitToList(entityRefSegments.get(3)).get(0);
                            }
                        }
                    }

                    if (viewRef != null) {
                        List<String> viewRefSegments = Splitter.on('/').omitEmptyStrings().splitToList(viewRef);
                        if (viewRefSegments.size() == 4) {
                            if (    viewRefSegments.get(0).equals("publication")
                                    && viewRefSegments.get(1).equals(_settingsService.getProjectId())
                                    && viewRefSegments.get(2).equals("view") ) {
                                viewId = Splitter.on(';').splitToList(viewRefSegments.get(3)).get(0);
                            }
                        }
                    }

                    // If neither id is usable, navTo stays null.
                    if (!Strings.isNullOrEmpty(viewId) || !Strings.isNullOrEmpty(articleId)) {
                        // Build a navto URN: navto:/(/collection/{id})?(/article/{id})?
                        navTo = "navto:/";
                        if (!Strings.isNullOrEmpty(viewId)) {
                            navTo += "/collection/" + viewId;
                        }

                        if (!Strings.isNullOrEmpty(articleId)) {
                            navTo += "/article/" + articleId;
                        }

                    }

                }
            }
        }

        return navTo;
    }

    /**
     * Get the {@link CollectionElement} described by the {@link LoadAt}.
     *
     * @return The {@link CollectionElement} to show at startup.
     */
    public CollectionElement getCollectionElementFromLoadAt(final LoadAt loadAt) {
        // This can return null from several branches, and callers must handle that. The
        // sideloading and PhoneGap branches also replace the application-wide publication. The
        // top-level branch writes the resolved element id back into loadAt.
        final CollectionElement result;
        if (loadAt.getType() != LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT) {
            // Find the Collection Element that we're on.
            final int collectionElementId = loadAt.getCollectionElementId();
            final ArrayList<String> sideloadingArticleDirs = loadAt.getSideloadDirs();
            final String phoneGapServer = loadAt.getPhonegapServer();

            // The id lookup needs both a matching type and an id other than -1.
            // LOAD_VIA_ELEMENT_ID with -1, for example, falls through to the invalid-parameters
            // branch.
            if ((loadAt.getType() == LoadAt.Type.LOAD_VIA_ELEMENT_ID ||
                    loadAt.getType() == LoadAt.Type.LOAD_VIA_FIND_ELEMENT) && collectionElementId != -1) {
                // This is the simple case. We have a database ID for the CollectionElement that
                // we're looking at.
                CollectionElement collectionElement = null;
                try {
                    // All DAO reads in this class hold the shared DATABASE_LOCK of the entity they
                    // query.
                    synchronized (CollectionElement.DATABASE_LOCK) {
                        collectionElement = CollectionElement.getDao().queryForId(collectionElementId);
                    }
                    if (collectionElement == null) {
                        DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "Failed to get collectionElement %d",
                                collectionElementId);
                    }
                } catch (final SQLException e) {
                    // A SQL failure is logged and the result is null. Nothing is thrown to the
                    // caller.
                    DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Invalid CollectionElementId requested: %s", collectionElementId);
                }
                result = collectionElement;
            } else if (loadAt.getType() == LoadAt.Type.LOAD_VIA_GET_ENTITY ||
                       loadAt.getType() == LoadAt.Type.LOAD_VIA_LOCAL_CACHE) {
                // Display an empty collection.
                Collection collection = createDummyCollection(false);
                final ArrayList<CollectionElement> collectionElements =
                    Lists.newArrayList();
                collection.setSideloadedCollectionElements(collectionElements);

                result = _entityFactory.createCollectionElementForSideloading(null,
                    collection, 0, 0);
            } else if (loadAt.getType() == LoadAt.Type.LOAD_VIA_SEARCH) {
                // create collection dummy (the root element that holds all articles of a collection)
                Collection collection = createDummyCollection(true);

                /* load search collection */
                Collection searchCollection = createSearchCollection(loadAt.getSearchString());

                // wrap the search collection in an element of the dummy collection
                final ArrayList<CollectionElement> collectionElements =
                        Lists.newArrayList();
                // The nesting is shell element, then dummy collection, then one element, then the
                // search collection.
                final CollectionElement collectionElement =
                        _entityFactory.createCollectionElementForSideloading(collection, searchCollection, 0, 0);
                collectionElements.add(collectionElement);
                collection.setSideloadedCollectionElements(collectionElements);

                // create shell collection element that holds the main collection
                final CollectionElement shellCollectionElement =
                        _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);

                result = shellCollectionElement;   // use the shell collection element as the result!
            } else if (loadAt.getType() == LoadAt.Type.LOAD_VIA_SEARCH_RESULT) {
                // create collection dummy (the root element that holds all articles of a collection)
                Collection parentCollection = createDummyCollection(true);

                /* load search collection */
                Collection searchCollection = getSearchCollection(loadAt.getSearchString());

                // Unlike LOAD_VIA_SEARCH, there is no shell element here. The returned element's
                // parent is the dummy collection itself.
                result = _entityFactory.createCollectionElementForSideloading(parentCollection, searchCollection, 0, 0);

                if (loadAt.getChildTarget() != null) {
                    // The child target's name becomes the scroll position that is restored in the
                    // search results.
                    CollectionScrollPosition scrollPosition = new CollectionScrollPosition(loadAt.getChildTarget().name);
                    result.setScrollPosition(scrollPosition, new NavigationController.ScrollDescriptor(this, false), false);
                }

            } else if (loadAt.getType() == LoadAt.Type.LOAD_VIA_SIDELOADING
                    && sideloadingArticleDirs != null) {
                // Passing the ArrayList makes every listed directory get scanned.
                List<SideloadedArticle> articles = getSideloadingArticlesFromExtras(loadAt.getSideloadDirs());
                // A null or empty list is logged and yields a null result.
                if (articles == null || articles.isEmpty()) {
                    DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "Failed to get article list from the activity extras or from the model.");
                    result = null;
                } else {
                    // create shell Collection
                    CollectionDescriptor shellCollectionDescriptor = new CollectionDescriptor();
                    shellCollectionDescriptor.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
                    // A random UUID serves as id, href and name, so every launch creates a new
                    // shell collection.
                    shellCollectionDescriptor.entityId = UUID.randomUUID().toString();
                    shellCollectionDescriptor.selfHref = shellCollectionDescriptor.entityId;
                    shellCollectionDescriptor.name = shellCollectionDescriptor.entityId;
                    shellCollectionDescriptor.isSideloaded = true;

                    // This block is repeated in the PhoneGap branch, so any change must be made in
                    // both.
                    PublicationDescriptor publicationDescriptor = new PublicationDescriptor();
                    publicationDescriptor.links = new HashMap<String, LinkDescriptor>();
                    LinkDescriptor publicationLink = new LinkDescriptor();
                    publicationLink.name = "self";
                    publicationLink.href = _settingsService.getPublicationHref();
                    LinkDescriptor versionedLink = new LinkDescriptor();
                    versionedLink.name = "latestVersion";
                    versionedLink.href = _settingsService.getPublicationHref();
                    publicationDescriptor.links.put(publicationLink.name, publicationLink);
                    publicationDescriptor.isShell = false;
                    publicationDescriptor.topLevelContent = new HashMap<>();
                    publicationDescriptor.topLevelContent.put("topLevelContent", shellCollectionDescriptor);
                    publicationDescriptor.name = _settingsService.getProjectId();
                    publicationDescriptor.publicationId = _settingsService.getProjectId();
                    // The same value keys the unversioned reference below. For example, project
                    // abc gives urn:abc.
                    publicationDescriptor.entityId = "urn:" + _settingsService.getProjectId();
                    publicationDescriptor.selfHref = _settingsService.getPublicationHref();

                    /* create shell Publication object in the database that will be used to hold the sideloaded collections */
                    Publication myPublication = _entityFactory.getOrCreatePublication(publicationDescriptor);
                    UnversionedReference<Publication> myPublicationReference = _entityFactory.getOrCreateUnversionedReference(publicationDescriptor.entityId, myPublication);
                    // This replaces the application-wide current publication. Code that later
                    // reads MainApplication.getPublication(), such as createSearchHref, sees the
                    // shell publication.
                    MainApplication.setPublication(myPublicationReference);

                    Collection collection = _entityFactory.getOrCreateFilteredCollection(shellCollectionDescriptor);

                    final ArrayList<CollectionElement> collectionElements =
                        Lists.newArrayList();
                    // The index i is passed as the element position, so display order follows the
                    // URI sort.
                    for (int i = 0; i < articles.size(); i++) {
                        final SideloadedArticle sideloadedArticle = articles.get(i);

                        // create ArticleDescriptor with a random UUID as id
                        final ArticleDescriptor articleDescriptor = new ArticleDescriptor();
                        // For example, a URI path ending in /Story1 gives both name and title
                        // Story1.
                        articleDescriptor.root = new File(sideloadedArticle.uri.getPath());
                        articleDescriptor.entityId = UUID.randomUUID().toString();
                        articleDescriptor.selfHref = articleDescriptor.entityId;
                        articleDescriptor.isLegacyFolioFormat = sideloadedArticle.isLegacyFolioFormat;
                        articleDescriptor.isSideloaded = true;
                        articleDescriptor.name = articleDescriptor.root.getName();
                        articleDescriptor.title = articleDescriptor.name;
                        articleDescriptor.links = Maps.newHashMap();
                        // add the article folio link to the article descriptor of the sideloaded article
                        LinkDescriptor articleFolio = new LinkDescriptor();
                        // These relative names are fixed and identical for every sideloaded
                        // article.
                        articleFolio.href = "manifest.xml";
                        articleDescriptor.links.put("articleFolio", articleFolio);
                        // add the content url link to the article descriptor of the sideloaded article
                        LinkDescriptor contentUrlLink = new LinkDescriptor();
                        contentUrlLink.href = "Article.xml";
                        articleDescriptor.links.put("contentUrl", contentUrlLink);
                        // create the article object
                        final Article article = _entityFactory.getOrCreateArticle(articleDescriptor);
                        collectionElements.add(_entityFactory
                            .createCollectionElementForSideloading(collection, article, 0, i));

                    }
                    // The elements are attached in one call, after all articles are built.
                    collection.setSideloadedCollectionElements(collectionElements);

                    // create shell collection element that holds the main collection
                    CollectionElement shellCollectionElement =
                            _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);

                    result = shellCollectionElement;
                }
            } else if (loadAt.getType() == LoadAt.Type.LOAD_VIA_PHONEGAP_SERVER) {
                // If another (PhoneGap) server has given us all the articles at once,
                //  we can simply use those
                final ArrayList<ArticleDescriptor> articleDescriptors = loadAt.getArticleDescriptors();
                // A null or empty list yields null without logging, unlike the sideloading branch.
                if (articleDescriptors == null || articleDescriptors.isEmpty()) {
                    result = null;
                } else {
                    // create shell Collection
                    CollectionDescriptor shellCollectionDescriptor = new CollectionDescriptor();
                    shellCollectionDescriptor.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
                    shellCollectionDescriptor.entityId = UUID.randomUUID().toString();
                    shellCollectionDescriptor.selfHref = shellCollectionDescriptor.entityId;
                    shellCollectionDescriptor.name = shellCollectionDescriptor.entityId;
                    shellCollectionDescriptor.isSideloaded = true;

                    PublicationDescriptor publicationDescriptor = new PublicationDescriptor();
                    publicationDescriptor.links = new HashMap<String, LinkDescriptor>();
                    LinkDescriptor publicationLink = new LinkDescriptor();
                    publicationLink.name = "self";
                    publicationLink.href = _settingsService.getPublicationHref();
                    LinkDescriptor versionedLink = new LinkDescriptor();
                    versionedLink.name = "latestVersion";
                    versionedLink.href = _settingsService.getPublicationHref();
                    publicationDescriptor.links.put(publicationLink.name, publicationLink);
                    publicationDescriptor.isShell = false;
                    publicationDescriptor.topLevelContent = new HashMap<>();
                    publicationDescriptor.topLevelContent.put("topLevelContent", shellCollectionDescriptor);
                    publicationDescriptor.name = _settingsService.getProjectId();
                    publicationDescriptor.publicationId = _settingsService.getProjectId();
                    publicationDescriptor.entityId = "urn:" + _settingsService.getProjectId();
                    publicationDescriptor.selfHref = _settingsService.getPublicationHref();

                    /* create shell Publication object in the database that will be used to hold the sideloaded collections */
                    Publication myPublication = _entityFactory.getOrCreatePublication(publicationDescriptor);
                    UnversionedReference<Publication> myPublicationReference = _entityFactory.getOrCreateUnversionedReference(publicationDescriptor.entityId, myPublication);
                    MainApplication.setPublication(myPublicationReference);

                    Collection collection = _entityFactory.getOrCreateFilteredCollection(shellCollectionDescriptor);

                    final ArrayList<CollectionElement> collectionElements =
                        Lists.newArrayList();
                    for (int i = 0; i < articleDescriptors.size(); i++) {

                        ArticleDescriptor articleDescriptor = articleDescriptors.get(i);
                        // The descriptors are modified in place, and they belong to loadAt. A
                        // second call with the same LoadAt sees the flags already set and the
                        // links already replaced.
                        articleDescriptor.isLegacyFolioFormat = false;
                        articleDescriptor.isSideloaded = true;
                        articleDescriptor.isParsed = true;
                        articleDescriptor.isTrustedContent = true;
                        articleDescriptor.isServedFromPhoneGap = true;

                        // Any links sent by the server are discarded and replaced by the single
                        // contentUrl.
                        articleDescriptor.links = new HashMap<String, LinkDescriptor>();
                        // create the content URL link
                        LinkDescriptor contentUrlLink = new LinkDescriptor();
                        contentUrlLink.href = "http://" + phoneGapServer + "/" + articleDescriptor.name + "/";
                        articleDescriptor.links.put("contentUrl", contentUrlLink);
                        // create the article object
                        final Article article = _entityFactory.getOrCreateArticle(articleDescriptor);
                        collectionElements.add(_entityFactory
                            .createCollectionElementForSideloading(collection, article, 0, i));
                    }
                    collection.setSideloadedCollectionElements(collectionElements);

                    // create shell collection element that holds the main collection
                    CollectionElement shellCollectionElement =
                        _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);

                    result = shellCollectionElement;
                }
            } else {
                // This is reached by unknown types, by id lookups with -1, and by sideloading
                // without directories.
                result = null;
                DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "CollectionFragment.getCollectionElementIntent: invalid LoadAt parameters");
            }

        } else {
            // The stored id is tried first. If it is -1 or not found, the current publication's
            // top-level content is used instead.
            CollectionElement collectionElement = null;
            if (loadAt.getCollectionElementId() != -1) {
                synchronized (CollectionElement.DATABASE_LOCK) {
                    try {
                        collectionElement = CollectionElement.getDao().queryForId(loadAt.getCollectionElementId());
                        DpsLog.d(DpsLogCategory.DATABASE,
                            "topLevelContent loatAt.getElementId() == (%s) id(%s) ",
                            loadAt.getCollectionElementId(),
                            collectionElement != null ? Integer.valueOf(collectionElement.getId()) : null);
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Invalid CollectionElementId requested: %s", loadAt.getCollectionElementId());
                    }
                }
            }


            if (collectionElement == null) {
                // This relies on a current publication having been set.
                Publication publication = MainApplication.getPublication().getCurrent();
                CollectionElement tlc = publication.getTopLevelContent();
                if (tlc != null) {
                    collectionElement = tlc;
                    // The id is written back so that later calls with the same LoadAt resolve by
                    // id instead of by fallback.
                    loadAt.setCollectionElementId(collectionElement.getId());
                }
            }

            result = collectionElement;
        }
        return result;
    }

    /**
     * Get an UnversionedReference for the publication from the LoadAt object. If the ID is null, then we
     * return null, indicating that the current publication should be used.
     *
     * @param loadAt The {@link LoadAt} param passed to this activity.
     *
     * @return The unversioned reference to the current publication.
     */
    public UnversionedReference<Publication> getPublicationFromLoadAt(final LoadAt loadAt) {
        // A null id, a missing row and a SQL error all return null, and callers cannot tell them
        // apart.
        Publication publication = null;
        final String id = loadAt.getPublicationId();
        if (id != null) {
            synchronized (Publication.DATABASE_LOCK) {
                try {
                    publication = Publication.getDao().queryForId(id);
                } catch (final SQLException e) {
                    return null;
                }
            }
        }

        if (publication == null) {
            return null;
        }
        // The reference is keyed by the publication's entity id.
        return _entityFactory.getOrCreateUnversionedReference(publication.getEntityId(), publication);
    }

    /**
     * Figure out which top level {@link CollectionElement} we access this child element via, if any. If this is
     * null, then we show this {@link CollectionElement} as top level.
     *
     * @param loadAt The {@link LoadAt} object for this activity.
     *
     * @return The top level {@link CollectionElement} for this activity.
     */
    public CollectionElement getTopLevelCollectionElementFromLoadAt(final LoadAt loadAt) {
        CollectionElement topLevelCollectionElement = null;
        // The id is an Integer, so null means none. There is no -1 sentinel here, and SQL errors
        // are swallowed into null.
        final Integer id = loadAt.getTopLevelCollectionElementId();
        if (id != null) {
            synchronized (CollectionElement.DATABASE_LOCK) {
                try {
                    topLevelCollectionElement = CollectionElement.getDao().queryForId(id);
                } catch (final SQLException e) {
                    topLevelCollectionElement = null;
                }
            }
        }
        return topLevelCollectionElement;
    }

    /**
     * Each call uses a new random UUID, so each call creates a new collection.
     */
    private Collection createDummyCollection(final boolean isSearch) {
        // create shell Collection
        CollectionDescriptor shellCollectionDescriptor = new CollectionDescriptor();
        shellCollectionDescriptor.openTo = Collection.OpenTo.CONTENT_VIEW.parseValue;
        shellCollectionDescriptor.entityId = UUID.randomUUID().toString();
        shellCollectionDescriptor.selfHref = shellCollectionDescriptor.entityId;
        shellCollectionDescriptor.name = shellCollectionDescriptor.entityId;
        shellCollectionDescriptor.isSideloaded = true;
        shellCollectionDescriptor.isSearch = isSearch;

        return _entityFactory.getOrCreateFilteredCollection(shellCollectionDescriptor);
    }

    /**
     * Create a collection to display search results and set the search string (used for
     * building the search URI)
     */
    private Collection createSearchCollection(String keyword) {
        // create dummy search collection descriptor
        CollectionDescriptor searchCollectionDescriptor = new CollectionDescriptor();
        // The selfHref carries the expanded search URL, while the entity id is random.
        searchCollectionDescriptor.isShell = true;
        searchCollectionDescriptor.entityId = UUID.randomUUID().toString();
        searchCollectionDescriptor.selfHref = createSearchHref(keyword);
        searchCollectionDescriptor.name = searchCollectionDescriptor.entityId;
        searchCollectionDescriptor.isSearch = true;
        searchCollectionDescriptor.searchKeyword = keyword;

        return _entityFactory.createSearch(searchCollectionDescriptor);
    }

    private Collection getSearchCollection(String keyword) {
        CollectionDescriptor searchCollectionDescriptor = new CollectionDescriptor();
        // No entityId or name is set here, unlike in createSearchCollection.
        searchCollectionDescriptor.selfHref = createSearchHref(keyword);
        searchCollectionDescriptor.isSearch = true;
        searchCollectionDescriptor.searchKeyword = keyword;

        return _entityFactory.getOrCreateFilteredCollection(searchCollectionDescriptor);
    }

    private String createSearchHref(String keyword) {
        // This needs a current publication with a search href template. The keyword fills the
        // query parameter and embed is set to all.
        final Publication pe = MainApplication.getPublication().getCurrent();
        final String uriTemplate = pe.getSearchHref();

        Map<String, String> params = new HashMap<>();
        params.put("query", keyword);
        params.put("embed", "all");

        return _httpUtils.expandTemplates(uriTemplate, params);
    }

    /**
     * Get the list of articles whose roots are passed in with this Activity's extras.
     *
     * @param sideloadingArticleDir Either a String containing the root of a single sideloaded article
     *                              or a list of roots of articles that should be loaded here.
     *
     * @return A list of {@link SideloadedArticle} objects for those roots.
     */
    private List<SideloadedArticle> getSideloadingArticlesFromExtras(
        final Object sideloadingArticleDir) {
        List<SideloadedArticle> articles;
        // Returns null, with a log entry, only for null input. Otherwise the list is never null
        // but may be empty.
        if (sideloadingArticleDir == null) {
            DpsLog.e(DpsLogCategory.ARTICLE_CONTROLLER, "Sideload directory was null");
            articles = null;
        } else {
            articles = Lists.newArrayList();
            if (sideloadingArticleDir instanceof ArrayList) {
                final ArrayList<?> dirs = (ArrayList<?>)sideloadingArticleDir;
                // Any element type is accepted through toString, but a null element throws.
                for (final Object d : dirs) {
                    final File f = new File(d.toString());
                    articles.addAll(getSideloadedArticlesFromFile(f));
                }
            } else {
                final File f = new File(sideloadingArticleDir.toString());
                articles.addAll(getSideloadedArticlesFromFile(f));
            }

            // Sort by URI
            Collections.sort(articles);
        }
        return articles;
    }

    /**
     * Create sideloaded article or articles from the argument. If the argument is a directory containing
     * articles, then those are treated as sideloaded articles, otherwise the directory itself is assumed
     * to represent the sideloaded article (if it passes the normal article checks).
     *
     * @param dir A directory representing a particular article, or directory containing such articles.
     * @return In either case, a list of {@link SideloadedArticle} objects for that directory.
     */
    private List<SideloadedArticle> getSideloadedArticlesFromFile(File dir) {
        final ArrayList<SideloadedArticle> articles = Lists.newArrayList();
        final ArticleViewUtils.DirectoryType type = _articleViewUtils.getSideloadedDirectoryType(dir);
        // There is no default branch, so any other directory type gives an empty list.
        switch (type) {
            case FOLIO_ARTICLE:
            case JUPITER_ARTICLE:
                // This is a single article directory, the easy case.
                final Uri uri = Uri.fromFile(dir);
                articles.add(new SideloadedArticle(uri, type == ArticleViewUtils.DirectoryType.FOLIO_ARTICLE));
                break;
            case ARTICLE_COLLECTION:
                // listFiles returns null for unreadable paths or non-directories, which yields an
                // empty list.
                final File[] innerFiles = dir.listFiles();
                if (innerFiles != null) {
                    // This is a directory containing articles. We only iterate one level deep.
                    for (final File innerDir : innerFiles) {
                        final ArticleViewUtils.DirectoryType innerType =
                            _articleViewUtils.getSideloadedDirectoryType(innerDir);

                        // Nested ARTICLE_COLLECTION entries are skipped, so scanning goes only one
                        // level deep.
                        switch (innerType) {
                            case FOLIO_ARTICLE:
                                // Legacy folio article
                                final Uri innerUri = Uri.fromFile(innerDir);
                                articles.add(new SideloadedArticle(innerUri, true));
                                break;
                            case JUPITER_ARTICLE:
                                final Uri iUri = Uri.fromFile(innerDir);
                                articles.add(new SideloadedArticle(iUri, false));
                                break;
                        }
                    }
                }
                break;
        }

        return articles;
    }

    /**
     * This inner class orders articles by Uri alone. It carries the legacy folio flag through to
     * the ArticleDescriptor.
     */
    private final class SideloadedArticle implements Comparable<SideloadedArticle>{
        public final Uri uri;

        public final boolean isLegacyFolioFormat;
        public SideloadedArticle(Uri uri, boolean isLegacyFolioFormat) {
            this.uri = uri;
            this.isLegacyFolioFormat = isLegacyFolioFormat;
        }
        @Override
        public int compareTo (SideloadedArticle another) {
            return this.uri.compareTo(another.uri);
        }
    }
}
