/*
 * Refreshes only the content visibility of a filtered collection, without fetching a newer
 * version. It builds a descriptor from the current entity's id and self link, asks the entitlement
 * service for visibility of the current restricted content metadata, and stores the resulting
 * entity as the reference's latest. Unlike the other update checks, it does not mark the update as
 * completed.
 */
package br.com.galvidor.shelf.extra.operation.update;

import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.model.FilteredCollection;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.model.vo.CollectionDescriptor;

import javax.inject.Inject;

public class CollectionVisibilityCheckOperation extends EntityUpdateCheckOperation{

    @Inject
    EntitlementService _entitlementService;

    private UnversionedReference<FilteredCollection> _collection;

    public CollectionVisibilityCheckOperation(UnversionedReference<FilteredCollection> collection) {
        super(collection);
        _collection = collection;
    }

    @Override
    protected void doWork() throws Throwable {
        FilteredCollection currentEntity = _collection.getCurrent();

        CollectionDescriptor desc = new CollectionDescriptor();
        desc.entityId = currentEntity.getEntityId();
        desc.selfHref = currentEntity.getEdsCollection().getSelfHref();
        // Set to not sideloaded whatever the current entity says.
        desc.isSideloaded = false;
        desc.contentVisibilityResponse = _entitlementService.getContentVisibility(_collection.getCurrent().getRestrictedContentMetadataMap());

        if(desc.contentVisibilityResponse != null) {
            // The expiry is timestamp plus duration, and a null response leaves the previous
            // expiry.
            _collection.setVisibilityExpireTimestamp(desc.contentVisibilityResponse.timestamp + desc.contentVisibilityResponse.duration);
        }

        FilteredCollection latestEntity = _entityFactory.getOrCreateFilteredCollection(desc);
        latestEntity.persist();
        _collection.setLatest(latestEntity);
        _collection.persist();
    }

    public String getThreadDescription() {
        return _collection.toString();
    }

}
