/*
 * Refreshes a filtered collection: search collections are skipped, otherwise the latest descriptor
 * is fetched through the inherited getLatestVersion, given a content visibility response, and
 * turned into the entity that becomes the reference's latest. Visibility is either copied from the
 * previous latest data or fetched again through the dependency helper, which also moves the
 * reference's visibility expiry. Unlike the base doWork, the new entity replaces latest even when
 * it matches the current one, and dependencies are processed only when the factory holds no
 * filtered collection for the descriptor.
 */
package br.com.galvidor.shelf.extra.operation.update;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.entitlement.ContentVisibilityResponse;
import br.com.galvidor.shelf.extra.model.FilteredCollection;
import br.com.galvidor.shelf.extra.model.FilteredCollectionData;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.model.vo.CollectionDescriptor;
import br.com.galvidor.shelf.extra.model.vo.EntityDescriptor;
import br.com.galvidor.shelf.extra.operation.helpers.CollectionDependencyHelper;

import javax.inject.Inject;

public class CollectionUpdateCheckOperation extends EntityUpdateCheckOperation{

    @Inject
    CollectionDependencyHelper _helper;

    private UnversionedReference<FilteredCollection> _collection;

    /**
     * Passed to the helper when dependencies are updated.
     */
    private boolean _isTopLevelCollection;

    /**
     * When true, visibility is fetched from the helper even if the cached result has not expired.
     */
    private boolean _forceVisibilityCheck;

    public CollectionUpdateCheckOperation(UnversionedReference<FilteredCollection> collection, boolean isTopLevelCollection, boolean forceVisibilityCheck){
        super(collection);
        _collection = collection;
        _isTopLevelCollection = isTopLevelCollection;
        _forceVisibilityCheck = forceVisibilityCheck;
    }

    protected void doWork() throws Throwable {
        // Search collections aren't updated
        if (_collection.getCurrent().isSearch()) {
            return;
        }

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(_collection.getCurrent()));
        CollectionDescriptor desc = (CollectionDescriptor)getLatestVersion();
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(_collection.getCurrent()));

        if (desc == null) {
            throw new Throwable("Get latest version did not produce a new descriptor.");
        }

        // Cached visibility is reused only if not forced, the descriptor matches the latest
        // collection, the expiry is still ahead, and neither forced nor tried auto update is asked
        // for; for example, an expiry of 1500 against a clock of 1200 passes, while a clock of
        // 1600 does not.
        if (!_forceVisibilityCheck && _collection.getLatest().getEdsCollection().isSame(desc) &&
                _collection.getVisibilityExpireTimestamp() > System.currentTimeMillis() &&
                !_collection.shouldForceAutoUpdate() &&
                !_collection.shouldTryAutoUpdate()) {
            FilteredCollectionData previousData = _collection.getLatest().getFilteredCollectionData();
            // With no previous data, the descriptor keeps whatever visibility response it already
            // carried.
            if (previousData != null) {
                desc.contentVisibilityResponse = new ContentVisibilityResponse();
                desc.contentVisibilityResponse.contentVisibilityMap = previousData.getVisibilityMap();
                desc.contentVisibilityResponse.hash = previousData.getVisibilityHash();
            }
        } else {
            desc.contentVisibilityResponse = _helper.checkRestrictedContentVisibility(desc);

            if (desc.contentVisibilityResponse != null) {
                // The expiry is timestamp plus duration, so 1000 and 500 give 1500; a null
                // response leaves the earlier expiry in place.
                _collection.setVisibilityExpireTimestamp(desc.contentVisibilityResponse.timestamp + desc.contentVisibilityResponse.duration);
            }
        }

        if (!_entityFactory.hasFilteredCollection(desc)) {
            // Dependencies are handled before the entity is created from the descriptor.
            processDependencies(desc);
        }

        FilteredCollection latestEntity = _entityFactory.getOrCreateFilteredCollection(desc);
        latestEntity.persist();
        // The new entity is persisted before the reference is pointed at it and the reference
        // itself is saved.
        _collection.setLatest(latestEntity);
        _collection.setUpdateCompleted();
        _collection.persist();
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(_collection.getCurrent()));
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
        CollectionDescriptor cd = (CollectionDescriptor)newDesc;
        // The last argument is true when there is no visibility response or it carries no map.
        _helper.updateDependencies((CollectionDescriptor)newDesc, _isTopLevelCollection, cd.contentVisibilityResponse == null || cd.contentVisibilityResponse.contentVisibilityMap == null);
    }

    public String getThreadDescription() {

        return _collection.toString();
    }


}
