/*
 * Helpers for the shared resources of dynamic content: rewriting file URIs from a content's
 * shared-resource link to the link of an overriding resource, building the local directory path
 * for a resource, deciding when a manifest needs refreshing, collecting the shared resources that
 * a collection's dynamic content references, and picking usable installed versions. Only
 * createSymbolicLinkFrom uses the injected SettingsService; the other methods work on the model
 * objects passed in. getInstalledSharedResources registers purge blockers through the given
 * PurgeManager on each resource it returns, and it releases them again when it returns null.
 */
package br.com.galvidor.shelf.extra.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.model.joins.ArticleSharedResource;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.joins.DynamicContentSharedResource;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.model.vo.ManifestJsonDescriptor;
import br.com.galvidor.shelf.extra.model.vo.Resource;
import br.com.galvidor.shelf.extra.operation.purge.PurgeManager;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedResourceUtils {

    private final SettingsService _settingsService;

    @Inject
    public SharedResourceUtils(SettingsService settingsService) {
        _settingsService = settingsService;
    }

    public Uri convertSharedResourceUri(DynamicContent dynamicContent, Map<String, SharedResource> overrides, Uri uri) {
        if (!UriUtils.isFileUri(uri))
            return uri;

        List<DynamicContentSharedResource> sharedResources = dynamicContent.getSharedResources();
        if (sharedResources == null || sharedResources.isEmpty() ||
            overrides == null || overrides.isEmpty())
            return uri;

        String uriString = uri.toString();

        for (DynamicContentSharedResource sharedResource : sharedResources) {
            Uri from = Uri.fromFile(sharedResource.getSymbolicLinkFrom());

            // Overrides are keyed by entity id; a missing key is logged and that shared resource
            // is skipped, so a later one in the list can still match.
            String overrideId = sharedResource.getSharedResource().getEntityId();
            SharedResource override = overrides.get(overrideId);

            if (override == null) {
                DpsLog.e(DpsLogCategory.SHARED_RESOURCE, "Failed to find" +
                        " a shared resource matching entity id \"%s\" for dynamicContent \"%s\"",
                        overrideId, dynamicContent.getEntityId());
                continue;
            }

            Uri to = Uri.fromFile(override.getSymbolicLinkTo());

            if (uriString.startsWith(from.toString())) {
                return Uri.parse(uriString.replace(from.toString(), to.toString()));
            }
        }

        return uri;
    }

    /**
     * Looks up the type by the URL's extension through the platform MimeTypeMap; the result is
     * null when no extension is found or no type is mapped to it.
     */
    public String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return type;
    }

    /**
     * Builds a path named after the last segment of the resource's delivery URL, so a delivery URL
     * ending in /sr/abc gives <files dir>/abc. Returns null when the delivery URL can't be built,
     * and never creates the file itself.
     */
    public File createSymbolicLinkFrom(Resource resource) {
        File symbolicLinkFrom = null;
        Uri deliveryUri;

        try {
            deliveryUri = Uri.parse(_settingsService.createDeliveryUrl(resource.href));
        } catch (IOException ioe) {
            return symbolicLinkFrom;
        }

        String symbolicLinkDirectoryName = deliveryUri.getLastPathSegment();
        // Falls back to the internal files directory when external storage is unavailable, so the
        // same resource can resolve under a different root.
        File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
        if (externalFilesDir == null) {
            DpsLog.w(DpsLogCategory.DATABASE, "getExternalFilesDir returns null");
            externalFilesDir = MainApplication.getAppContext().getFilesDir();
        }

        symbolicLinkFrom = new File(externalFilesDir, symbolicLinkDirectoryName);

        return symbolicLinkFrom;
    }

    /**
     * True when the shared-resource objects part isn't downloaded, the manifest is missing, or any
     * manifest resource should try an auto-update. The null check must come first, because
     * shouldTrySharedResourceUpdate dereferences the manifest.
     */
    public boolean shouldUpdateManifestJson(DynamicContent dynamicContent) {
        if (!dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS) ||
                dynamicContent.getManifestJson() == null) {

            return true;
        }

        if (shouldTrySharedResourceUpdate(dynamicContent)) {
            return true;
        }

        return false;
    }

    /**
     * Requires a non-null manifest; returns true at the first referenced resource that asks for an
     * auto-update try, and false for an empty map.
     */
    public boolean shouldTrySharedResourceUpdate(DynamicContent dynamicContent) {
        for (DynamicContentSharedResource sharedResource : dynamicContent.getManifestJson().sharedResourcesMap.values()) {
            if (sharedResource.getSharedResource().shouldTryAutoUpdate()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks every chunk and every element of each chunk, skipping elements that aren't dynamic
     * content or that have no shared-resource list; the set drops duplicate references by their
     * equals when several contents share a resource.
     */
    public Set<UnversionedReference<SharedResource>> getSharedResourcesInCollection(Collection collection) {
        Set<UnversionedReference<SharedResource>> sharedResources = new HashSet<>();

        List<ISignalingPagedChunk> chunks = collection.getChunks().getChunks();
        for (ISignalingPagedChunk chunk : chunks) {
            List<CollectionElement> chunkElements = chunk.getElementsClone();
            for (CollectionElement collectionElement : chunkElements) {
                ContentElement contentElement = collectionElement.getContentElement();

                if (contentElement instanceof DynamicContent == false)
                    continue;

                DynamicContent dynamicContent = (DynamicContent) contentElement;
                List<DynamicContentSharedResource> dcsr = dynamicContent.getSharedResources();
                if (dcsr == null) {
                    continue;
                }

                for (DynamicContentSharedResource sharedResource : dcsr) {
                    UnversionedReference<SharedResource> versionedSharedResource = sharedResource.getSharedResource();
                    sharedResources.add(versionedSharedResource);
                }
            }
        }

        return sharedResources;
    }

    /**
     * Returns one version per manifest resource, each registered with purgeBlocker, or null if any
     * resource has no installed version to use; a null manifest gives an empty list, not null.
     * With preferUpdate, a resource wanting an auto-update try stops the walk and forces null;
     * without it, an uninstalled latest version is replaced by the current one when that one is
     * installed.
     */
    public List<SharedResource> getInstalledSharedResources(ManifestJsonDescriptor manifestJson,
                                                            Object purgeBlocker,
                                                            boolean preferUpdate,
                                                            PurgeManager purgeManager) {
        List<SharedResource> sharedResources = new ArrayList<>();

        if (manifestJson != null) {
            boolean anyNotInstalledSharedResource = false;

            for (DynamicContentSharedResource contentSharedResource: manifestJson.sharedResourcesMap.values()) {
                UnversionedReference<SharedResource> sharedResourceReference = contentSharedResource.getSharedResource();

                SharedResource sharedResource;
                if (preferUpdate && sharedResourceReference.shouldTryAutoUpdate()) {
                    anyNotInstalledSharedResource = true;
                    break;
                } else {
                    sharedResource = sharedResourceReference.getLatest();
                }

                // if the latest version isn't installed but the current one is,
                // fall back to the current version
                if (!preferUpdate && !sharedResource.isInstalled() && sharedResourceReference.getCurrent().isInstalled()) {
                    sharedResource = sharedResourceReference.getCurrent();
                }

                // Registered before the installed check, so the resource that triggers the break
                // is already in the list and is unregistered below too.
                purgeManager.registerPurgeBlocker(sharedResource, purgeBlocker, false);
                sharedResources.add(sharedResource);

                if (!sharedResource.isInstalled()) {
                    anyNotInstalledSharedResource = true;
                    break;
                }
            }

            // releases the purge blockers registered so far, since not everything is installed
            if (anyNotInstalledSharedResource) {
                // Undoes each registration made in this call before returning null.
                for (SharedResource sharedResource : sharedResources) {
                    purgeManager.unregisterPurgeBlocker(sharedResource, purgeBlocker, false, false);
                }
                sharedResources = null;
            }
        }

        return sharedResources;
    }
}
