/*
 * Groups read and write helpers over several ORMLite DAOs, each taken from its model class.
 * Lookups by name return the row with the newest published value. "Other version" lookups find
 * rows that share an entityId but have a different id. Filtered collections are stored as data
 * rows under a compound id, and they become FilteredCollection objects through their parent
 * Collection, whose id is parsed from that compound id. Batch writes of collection elements hold
 * the table's lock and run inside the DAO's batch call, while content elements are written one at
 * a time.
 */
package br.com.galvidor.shelf.extra.utils;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.Banner;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.DynamicBanner;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.Entity;
import br.com.galvidor.shelf.extra.model.FilteredCollection;
import br.com.galvidor.shelf.extra.model.FilteredCollectionData;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Database queries that span model classes. A failed query is logged and gives null, or an empty
 * list where a list is asked for. Values always go into the SQL as arguments.
 */
@Singleton
public class DatabaseUtils {

    @Inject
    public DatabaseUtils() {
    }

    public Article getLatestArticleByName(String name) {
        try {
            // Null both when no article has this name and when the query fails.
            return queryLatestByName(Article.getDao(), name);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to query Article %s", name);
            return null;
        }
    }

    public Collection getLatestCollectionByName(String name) {
        try {
            return queryLatestByName(Collection.getDao(), name);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to query Collection %s", name);
            return null;
        }
    }

    public Banner getLatestBannerByName(String name) {
        try {
            return queryLatestByName(Banner.getDao(), name);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to query Banner %s", name);
            return null;
        }
    }

    public DynamicBanner getLatestDynamicBannerByName(String name) {
        try {
            return queryLatestByName(DynamicBanner.getDao(), name);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to query DynamicBanner %s", name);
            return null;
        }
    }

    public Collection getCollection(String id) {
        try {
            // Looks up by the row's own id, not by its entityId.
            return Collection.getDao().queryForId(id);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to query Collection %s", id);
            return null;
        }
    }

    /**
     * The id has the form "FilteredCollection::::{selfHref}::::{visibility hash}".
     */
    public FilteredCollection getFilteredCollection(String id) {
        try {
            // A missing data row and a missing parent collection both give null, through
            // toFilteredCollection.
            return toFilteredCollection(FilteredCollectionData.getDao().queryForId(id));
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to query FilteredCollection %s", id);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> UnversionedReference<T> getUnversionedReference(String entityId) {
        try {
            // The DAO is keyed by the entity id. The cast to the caller's T cannot be checked at
            // run time because of erasure.
            return (UnversionedReference<T>) UnversionedReference.getDao().queryForId(entityId);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to query UnversionedReference %s", entityId);
            return null;
        }
    }

    /**
     * Filtered collections whose pin state differs from the given one, ordered by the given column.
     */
    public List<FilteredCollection> getCollectionsWithoutPinState(FilteredCollection.PinState pinState, String orderByColumn, boolean ascending) {
        List<FilteredCollection> result = new ArrayList<FilteredCollection>();
        try {
            // ne on the stored mask keeps rows whose pinState column holds any other value.
            List<FilteredCollectionData> dataList = FilteredCollectionData.getDao().queryBuilder()
                    .orderBy(orderByColumn, ascending)
                    .where()
                    .ne("pinState", new SelectArg(pinState.mask))
                    .query();
            for (FilteredCollectionData data : dataList) {
                FilteredCollection filteredCollection = toFilteredCollection(data);
                // Rows whose parent collection is gone give null and are left out, so the result
                // can be shorter than the row count.
                if (filteredCollection != null) {
                    result.add(filteredCollection);
                }
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to query FilteredCollections by pin state");
        }
        return result;
    }

    /**
     * The collection elements, in any collection, that show the given collection.
     */
    public List<CollectionElement> getCollectionElementsWithContentElement(Collection collection) {
        try {
            // Compares each element's contentElementId with the collection's entityId, not with
            // its id.
            return CollectionElement.getDao().queryBuilder()
                    .where()
                    .eq("contentElementId", new SelectArg(collection.getEntityId()))
                    .query();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to query CollectionElements of %s", collection.getId());
            // On failure, returns an empty list, so callers can loop without a null check.
            return new ArrayList<CollectionElement>();
        }
    }

    /**
     * Filtered collections of every stored version of the entity, except the one with the given id.
     */
    public List<FilteredCollection> getOtherVersionFilteredCollections(String entityId, String id) {
        List<FilteredCollection> result = new ArrayList<FilteredCollection>();
        try {
            // Every stored version of the entity, including the one the given filtered collection
            // belongs to. Other filtered collections of that same version are kept as well.
            List<Collection> versions = Collection.getDao().queryBuilder()
                    .where()
                    .eq("entityId", new SelectArg(entityId))
                    .query();
            for (Collection version : versions) {
                // LIKE is only a first cut, since "_" in an href matches any character; the exact
                // collection id is compared below.
                List<FilteredCollectionData> dataList = FilteredCollectionData.getDao().queryBuilder()
                        .where()
                        .like("collectionId", new SelectArg(FilteredCollection.class.getSimpleName() + "::::" + version.getSelfHref() + "::::%"))
                        .query();
                for (FilteredCollectionData data : dataList) {
                    // For example, for selfHref "/c/a_b" the pattern also matches a row for
                    // "/c/axb". That row's parsed collection id differs from this version's id, so
                    // it is skipped. The row whose id equals the given id is skipped too.
                    if (!data.getCollectionId().equals(id)
                            && version.getId().equals(Collection.getCollectionIdFromFilteredCollectionId(data.getCollectionId()))) {
                        // Built from the version already in hand, so no further collection lookup
                        // is needed.
                        FilteredCollection filteredCollection = version.getOrCreateFilteredCollection(data);
                        if (filteredCollection != null) {
                            result.add(filteredCollection);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to query other versions of %s", entityId);
        }
        return result;
    }

    public List<SharedResource> getOtherVersionSharedResources(SharedResource sharedResource) {
        try {
            // Same entityId but a different id, so the given resource itself is left out.
            return queryOtherVersions(SharedResource.getDao(), sharedResource);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to query other versions of %s", sharedResource.getId());
            return new ArrayList<SharedResource>();
        }
    }

    public List<DynamicContent> getOtherVersionDynamicContent(DynamicContent dynamicContent) {
        List<DynamicContent> result = new ArrayList<DynamicContent>();
        try {
            // Only the Article and DynamicBanner tables are searched. Any other DynamicContent
            // type gives an empty list.
            if (dynamicContent instanceof Article) {
                result.addAll(queryOtherVersions(Article.getDao(), dynamicContent));
            } else if (dynamicContent instanceof DynamicBanner) {
                result.addAll(queryOtherVersions(DynamicBanner.getDao(), dynamicContent));
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to query other versions of %s", dynamicContent.getId());
        }
        return result;
    }

    /**
     * Writes the elements in one transaction, holding the table's lock as every other write of it
     * does.
     */
    public void persistCollectionElementsInBatch(final List<CollectionElement> elements) {
        try {
            // Holding the lock around the whole batch keeps other writers that take this lock out
            // until every element is written.
            synchronized (CollectionElement.DATABASE_LOCK) {
                // An exception from one element stops the loop, so the remaining elements are not
                // reached, and the failure is caught below as one error.
                CollectionElement.getDao().callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (CollectionElement element : elements) {
                            element.persist();
                        }
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            // Catches Exception because callBatchTasks declares it. The logged count is the size
            // of the whole list, not the number actually written.
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist %d CollectionElements", elements.size());
        }
    }

    public void unPersistCollectionElementsInBatch(final List<CollectionElement> elements) {
        try {
            // Uses the same lock as persistCollectionElementsInBatch, so a persist batch and an
            // unpersist batch never interleave.
            synchronized (CollectionElement.DATABASE_LOCK) {
                CollectionElement.getDao().callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (CollectionElement element : elements) {
                            element.unpersist();
                        }
                        return null;
                    }
                });
            }
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to unpersist %d CollectionElements", elements.size());
        }
    }

    /**
     * The elements may belong to different tables, so each one is written under its own table's
     * lock rather than in one transaction.
     */
    public void persistContentElementsInBatch(List<ContentElement> elements) {
        // A failure on one element is logged and the loop goes on, so the rest are still written.
        for (ContentElement element : elements) {
            try {
                element.persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist %s", element.getId());
            }
        }
    }

    private <T> T queryLatestByName(Dao<T, String> dao, String name) throws SQLException {
        // Sorts descending on published and takes the first row. Of two "Cover" rows published at
        // 100 and 200, the one at 200 comes back. Returns null when no row matches.
        return dao.queryBuilder()
                .orderBy("published", false)
                .where()
                .eq("name", new SelectArg(name))
                .queryForFirst();
    }

    private <T> List<T> queryOtherVersions(Dao<T, String> dao, Entity<?> entity) throws SQLException {
        // For versions v1, v2 and v3 of entity E, a call with v2 returns v1 and v3, in no set
        // order.
        return dao.queryBuilder()
                .where()
                .eq("entityId", new SelectArg(entity.getEntityId()))
                .and()
                .ne("id", new SelectArg(entity.getId()))
                .query();
    }

    private FilteredCollection toFilteredCollection(FilteredCollectionData data) throws SQLException {
        if (data == null) {
            return null;
        }
        // The parent id is parsed out of the compound collectionId. A row whose parent is gone
        // gives null rather than an error.
        Collection collection = Collection.getDao().queryForId(Collection.getCollectionIdFromFilteredCollectionId(data.getCollectionId()));
        return collection != null ? collection.getOrCreateFilteredCollection(data) : null;
    }
}
