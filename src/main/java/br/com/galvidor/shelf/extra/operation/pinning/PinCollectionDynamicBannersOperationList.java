package br.com.galvidor.shelf.extra.operation.pinning;

import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.DynamicBanner;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.joins.DynamicContentSharedResource;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationList;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;
import br.com.galvidor.shelf.extra.utils.SharedResourceUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

// Updates and downloads all dynamic banners in the collection.
public class PinCollectionDynamicBannersOperationList extends OperationList {

    @Inject OperationFactory _operationFactory;
    @Inject SharedResourceUtils _sharedResourceUtils;
    private final Collection _collection;

    /**
     * The collection is held for the life of the list and read again each time getItems runs.
     */
    public PinCollectionDynamicBannersOperationList( Collection collection ) {
        _collection = collection;
    }

    @Override protected OperationListItem[] getItems() {
        List<OperationListItem> itemList = new ArrayList<>();
        List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();

        // Loop through the elements of every chunk and find the banners.
        for ( final ISignalingPagedChunk chunk : chunks ) {
            List<CollectionElement> collectionElements = chunk.getElementsClone();
            for ( final CollectionElement collectionElement : collectionElements ) {
                ContentElement contentElement = collectionElement.getContentElement();
                if ( contentElement instanceof DynamicBanner ) {
                    final DynamicBanner banner = (DynamicBanner)contentElement;
                    // Each banner gets its own item, so one banner's check or update does not
                    // decide another's.
                    itemList.add( new OperationListItem() {
                        @Override public boolean needsToPerformOperation() {
                            // The banner needs to be downloaded and updated if it's not yet installed
                            // or if the manifest.json should be updated.
                            if ( !banner.isInstalled() || _sharedResourceUtils.shouldUpdateManifestJson( banner ) ) {
                                return true;
                            }

                            // But even if the manifest is installed its shared resources might not be.
                            // Return true here if any of the manifest's shared resources isn't installed.
                            for ( DynamicContentSharedResource dcsr : banner.getManifestJson().sharedResourcesMap.values() ) {
                                UnversionedReference<SharedResource> sharedResourceRef = dcsr.getSharedResource();
                                SharedResource sharedResource = sharedResourceRef.getLatest();
                                if ( !sharedResource.isInstalled() ) {
                                    return true;
                                }
                            }

                            // If after all of the above tests none is true we don't need to update this banner.
                            return false;
                        }

                        @Override public Operation<OperationProgress> submitOperation() throws Exception {
                            boolean onlyInstalled = false;
                            // onlyInstalled is passed as false for every banner in this list.
                            Operation op = _operationFactory.createDynamicContentUpdateAndDownloadOperationList( _collection, collectionElement, banner, onlyInstalled );
                            // start() is called here, so the caller always receives an operation
                            // that is already started.
                            op.start();

                            return op;
                        }
                    } );
                }
            }
        }

        // Items keep discovery order: chunk order first, then element order within each chunk.
        // With no banners the array is empty.
        OperationListItem[] items = new OperationListItem[itemList.size()];
        for ( int i = 0; i < items.length; ++i ) {
            items[i] = itemList.get( i );
        }

        return items;
    }

    @Override public String getThreadDescription() {
        // The thread is labelled with the collection id, not its name.
        return _collection.getId();
    }
}
