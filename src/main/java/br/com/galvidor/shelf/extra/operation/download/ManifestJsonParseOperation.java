/*
 * Links a piece of dynamic content, an article or a dynamic banner, to the shared resources its
 * manifest lists. doWork takes the manifest descriptor from the content or reads manifest.json
 * under the content root. For each listed resource it first looks for an existing join through the
 * resource's symlink location. It skips a known resource that needs no update or when offline;
 * otherwise it fetches the resource JSON from the delivery service and, if that JSON has a
 * "latest" link, fetches that too for Last-Modified and a self href. It then creates or updates
 * and persists the SharedResource. Under a per-type lock it re-checks the existing joins and
 * creates a new join when none matches; at the end it stores the descriptor back on the content
 * and refreshes purge blockers. The injected fields must be set before doWork runs.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.ViewerExceptionCode;
import br.com.galvidor.shelf.extra.articlemodel.parser.ManifestJsonReader;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.DynamicBanner;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.SharedResource;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.model.joins.ArticleSharedResource;
import br.com.galvidor.shelf.extra.model.joins.DynamicBannerSharedResource;
import br.com.galvidor.shelf.extra.model.joins.DynamicContentSharedResource;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.model.vo.LinkDescriptor;
import br.com.galvidor.shelf.extra.model.vo.ManifestJsonDescriptor;
import br.com.galvidor.shelf.extra.model.vo.Resource;
import br.com.galvidor.shelf.extra.model.vo.SharedResourceDescriptor;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.operation.exceptions.DistributionException;
import br.com.galvidor.shelf.extra.operation.purge.PurgeManager;
import br.com.galvidor.shelf.extra.utils.FileUtils;
import br.com.galvidor.shelf.extra.utils.HttpUtils;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.SharedResourceUtils;
import br.com.galvidor.shelf.extra.utils.factories.StreamFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class ManifestJsonParseOperation extends Operation<OperationProgress> {

    /**
     * These fields are package-private so the inject adapter can assign them; they are null until
     * injection runs, unlike the final fields below, which the constructor sets.
     */
    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject EntityFactory _entityFactory;
    @Inject PurgeManager _purgeManager;
    @Inject SharedResourceUtils _sharedResourceUtils;
    @Inject NetworkUtils _networkUtils;
    private final DynamicContent _dynamicContent;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;

    private final ManifestJsonReader _manifestJsonReader;

    public ManifestJsonParseOperation(DynamicContent dynamicContent, FileUtils fileUtils, StreamFactory streamFactory, ManifestJsonReader manifestJsonReader) {

        super(false);
        _dynamicContent = dynamicContent;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _manifestJsonReader = manifestJsonReader;
    }

    @Override
    public String getThreadDescription() {
        return _dynamicContent.getId();
    }

    @Override
    public void doWork() throws Throwable {

        String basePath = _dynamicContent.getRoot().getAbsolutePath();
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse for dynamicContent %s at path %s", _dynamicContent.getId(), basePath);

        // 1. Open manifest.json
        ManifestJsonDescriptor manifestJsonDescriptor;
        // A cached descriptor on the content takes precedence; otherwise manifest.json directly
        // under the root is read, e.g. root /data/c1 gives /data/c1/manifest.json. The same null
        // check at the end decides whether the parsed descriptor is stored back.
        if (_dynamicContent.getManifestJson() == null) {
            File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
            InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
            manifestJsonDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);
        } else {
            manifestJsonDescriptor = _dynamicContent.getManifestJson();
        }

        // 2. Get sharedResources links
        // 3. For each http link, compute symlink location and follow, check modified header
        // 4. Check if symlink target exists in DB
        // 5. Doesn't exist, create new SharedResource.
        // 6. Check if sharedResource exists in manifestJsonDescriptor.sharedResourcesMap
        //    7. Doesn't exist, create new DynamicContentSharedResource, store in sharedResourcesMap
        //    8. Exists, use existing entry

        // get this once if we need it
        boolean isOnline = _networkUtils.isOnline();
        // Network state and the content's existing joins are read once, before the loop, and
        // reused for every resource.
        List<DynamicContentSharedResource> dynamicContentSharedResources = _dynamicContent.getSharedResources();

        for (Resource sharedResource : manifestJsonDescriptor.sharedResources) {

            // find if shared resource exists in db
            if (!manifestJsonDescriptor.sharedResourcesMap.containsKey(sharedResource)) {
                File contentSharedResourceSymLink = _sharedResourceUtils.createSymbolicLinkFrom(sharedResource);
                for (DynamicContentSharedResource dynamicContentSharedResource : dynamicContentSharedResources) {
                    if (contentSharedResourceSymLink.equals(dynamicContentSharedResource.getSymbolicLinkFrom())) {
                        manifestJsonDescriptor.sharedResourcesMap.put(sharedResource, dynamicContentSharedResource);
                        break;
                    }
                }
            }

            // A null reference means no join matched, so the resource is treated as new and always
            // fetched below, whether or not the device is online.
            UnversionedReference<SharedResource> unversionedSharedResource = manifestJsonDescriptor.sharedResourcesMap.containsKey(sharedResource)
                    ? manifestJsonDescriptor.sharedResourcesMap.get(sharedResource).getSharedResource()
                    : null;

            // if we have an unversioned resource and the auto-update flag is not set, there's nothing left to do
            if (unversionedSharedResource != null) {
                // A known resource is fetched again only when its auto-update flag is set and the
                // device is online; both tests skip to the next resource.
                if (!unversionedSharedResource.shouldTryAutoUpdate()) {
                    DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource does not need an update: %s", unversionedSharedResource.getEntityId());
                    continue;
                }

                // if we have an unversioned resource that needs an update but we're not online, there's nothing left to do
                if (!isOnline) {
                    DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource needs to be updated. However, we're not online and will use the cached version. %s", unversionedSharedResource.getEntityId());
                    continue;
                }

                DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "We're online and the shared resource needs updating. Attempting update. %s", unversionedSharedResource.getEntityId());
            }

            // download resource json
            Request request = _httpUtils.createRequestBuilder()
                    .url(_settingsService.createDeliveryUrl(sharedResource.href))
                    .build();

            OkHttpClient client = _httpUtils.getHttpClient();
            // The call is synchronous; an IOException from it propagates out of doWork and stops
            // the remaining resources from being processed.
            Response httpResponse = client.newCall(request).execute();
            ResponseBody httpBody = httpResponse.body();
            // The finally block closes the first response body on success, on a non-success status
            // and on any exception thrown while parsing or persisting.
            try {
                if (httpResponse.isSuccessful()) {

                    // parse content
                    String lastModified;
                    String selfHref;
                    SharedResourceDescriptor sharedResourceDescriptor = new SharedResourceDescriptor();
                    // The body is read as a JSON tree where "href" is read unconditionally and
                    // "latest" is optional; hrefVersioned is null when "latest" is absent.
                    JsonNode rootNode = new ObjectMapper().readTree(httpBody.byteStream());
                    String hrefLatest = rootNode.get("href").asText();
                    JsonNode latestNode = rootNode.get("latest");
                    String hrefVersioned = latestNode == null ? null : latestNode.asText();

                    // With a latest link, the entity id, the "latestVersion" link and the metadata
                    // come from the versioned resource; without one, the unversioned href serves
                    // as both entity id and self href.
                    if (hrefVersioned != null) {
                        // request the latest resource in order to extract the lastModified date for the resource too
                        sharedResourceDescriptor.entityId = hrefVersioned;
                        sharedResourceDescriptor.links = new HashMap<>();

                        LinkDescriptor autoLinkDescriptor = new LinkDescriptor();
                        autoLinkDescriptor.href = hrefVersioned;
                        autoLinkDescriptor.name = "latest";
                        sharedResourceDescriptor.links.put("latestVersion", autoLinkDescriptor);
                        Request versionedRequest = _httpUtils.createRequestBuilder()
                                .url(_settingsService.createDeliveryUrl(hrefVersioned))
                                .build();
                        OkHttpClient versionedRequesClient = _httpUtils.getHttpClient();
                        // A second synchronous request goes to the versioned href; a non-success
                        // status throws DistributionException with that URL and code, and the
                        // finally block below closes its body either way.
                        Response versionedResponse = versionedRequesClient.newCall(versionedRequest).execute();
                        try {
                            if (versionedResponse.isSuccessful()) {

                                // let's extract the lastModified data if it exists
                                lastModified = versionedResponse.header("Last-Modified", null);

                                // parse out self href from Link header
                                String linkHeader = versionedResponse.header("Link", null);

                                // this method assumes that the relative url's count from the root of the delivery service
                                // and the json href is /link/to/manifest.json and should point to /link/to/
                                int startIndex = 1;

                                // The Link header is cut from index 1 up to its last
                                // "manifest.json", dropping the leading slash and the file name:
                                // "/a/b/manifest.json" has that name at index 5, so substring(1,
                                // 5) gives "a/b/".
                                int endIndex = linkHeader.lastIndexOf("manifest.json");
                                selfHref = linkHeader.substring(startIndex, endIndex);
                                DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Shared resource lastModified:%s, href:%s, latest:%s, Link:%s, selfHref:%s", lastModified, hrefLatest, hrefVersioned, linkHeader, selfHref);
                            } else {
                                // Non-success response!
                                throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid response", null, versionedRequest.url(), versionedResponse.code());
                            }
                        } finally {
                            ResponseBody versionedBody = versionedResponse.body();
                            if (versionedBody != null) {
                                try {
                                    versionedBody.close();
                                } catch (IOException e) { /* Ignore */ }
                            }
                        }
                    } else {
                        // We'll be using the un-versioned href. This means either the sharedresource has never been versioned or the symlink is bad.
                        DpsLog.v(DpsLogCategory.SHARED_RESOURCE, "Symlink file was missing the latest link. This can happen for content that has never been updated. %s", hrefLatest);
                        // Without a versioned resource no Last-Modified header is fetched, so the
                        // literal "unknown" is recorded in its place.
                        lastModified = "unknown";
                        selfHref = sharedResourceDescriptor.entityId = hrefLatest;
                    }
                    sharedResourceDescriptor.selfHref = selfHref;
                    sharedResourceDescriptor.lastModified = lastModified;
                    // The descriptor is tagged with the publication of the content being parsed
                    // before it is handed to the factory.
                    sharedResourceDescriptor.publicationId = _dynamicContent.getPublication().getEntityId();
                    SharedResource sharedResourceNew = _entityFactory.getOrCreateSharedResource(sharedResourceDescriptor);

                    // if the latest version is different, update it
                    String sharedResourceLastModified = sharedResourceNew.getLastModified();
                    // The stored value is replaced only when it is null or differs from the new
                    // one, but persist below runs in both cases.
                    if (sharedResourceLastModified == null || !sharedResourceLastModified.equals(sharedResourceDescriptor.lastModified)) {
                        sharedResourceNew.setLastModified(sharedResourceDescriptor.lastModified);
                    }

                    // save updated model
                    sharedResourceNew.persist();

                    // finally, if this unversioned reference had an update with it, we need to save the latest version and mark that an auto-update was attempted.
                    if (unversionedSharedResource != null){
                        // Only when an existing reference triggered this fetch: it is pointed at
                        // the new entity and its auto-update flag is cleared, so the check at the
                        // top of the loop skips it on the next run.
                        unversionedSharedResource.setLatest(sharedResourceNew);
                        unversionedSharedResource.setTryAutoUpdate(false);
                        unversionedSharedResource.persist();
                    }

                    // add objects to database
                    final Object databaseLock;
                    // The lock depends on the content's concrete type; any type other than Article
                    // or DynamicBanner ends in IllegalArgumentException here, after the shared
                    // resource above has been persisted.
                    if (_dynamicContent instanceof Article) {
                        databaseLock = ArticleSharedResource.DATABASE_LOCK;
                    } else if (_dynamicContent instanceof DynamicBanner) {
                        databaseLock = DynamicBannerSharedResource.DATABASE_LOCK;
                    } else {
                        throw new IllegalArgumentException("Unsupported content type: " + _dynamicContent.getClass().getSimpleName());
                    }
                    // The lock object belongs to the join type rather than to this instance, so
                    // concurrent operations on different contents of the same type take turns at
                    // the re-check and join creation below.
                    synchronized (databaseLock) {

                        // Re-check this here under the lock.
                        // If we have the entity, add the entity to our manifest json and continue.
                        for (DynamicContentSharedResource contentSharedResource : dynamicContentSharedResources) {
                            // Matching here is by shared-resource entity id and, unlike the
                            // symlink loop above, does not break, so the last matching join
                            // overwrites earlier ones in the map.
                            if (sharedResourceNew.getEntityId().equals(contentSharedResource.getSharedResource().getEntityId())) {
                                manifestJsonDescriptor.sharedResourcesMap.put(sharedResource, contentSharedResource);
                            }
                        }
                        if (manifestJsonDescriptor.sharedResourcesMap.containsKey(sharedResource)) {
                            // A matching join means no new one is needed; continue leaves the
                            // synchronized block, and the finally block still closes the response
                            // body.
                            continue;
                        }

                        // The reference is null only when no join was found at the top of the
                        // loop; it is then obtained from the factory by the new entity's id and
                        // pointed at that entity.
                        if(unversionedSharedResource == null){
                            unversionedSharedResource = _entityFactory.getOrCreateUnversionedReference(sharedResourceNew.getEntityId(), sharedResourceNew);
                            unversionedSharedResource.setLatest(sharedResourceNew);
                        }

                        DynamicContentSharedResource dynamicContentSharedResourceNew;
                        if (_dynamicContent instanceof Article) {
                            dynamicContentSharedResourceNew = _entityFactory.createArticleSharedResource((Article) _dynamicContent, sharedResource, unversionedSharedResource);
                        } else if (_dynamicContent instanceof DynamicBanner) {
                            dynamicContentSharedResourceNew = _entityFactory.createDynamicBannerSharedResource((DynamicBanner) _dynamicContent, sharedResource, unversionedSharedResource);
                        } else {
                            throw new IllegalArgumentException("Unsupported content type: " + _dynamicContent.getClass().getSimpleName());
                        }
                        // The new join is persisted and cached in the map, so a later occurrence
                        // of the same resource in this loop finds it without another lookup.
                        dynamicContentSharedResourceNew.persist();
                        manifestJsonDescriptor.sharedResourcesMap.put(sharedResource, dynamicContentSharedResourceNew);
                    }
                } else {
                    // Non-success response!
                    throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid response", null, request.url(), httpResponse.code());
                }
            } finally {
                if (httpBody != null) {
                    try {
                        httpBody.close();
                    } catch (IOException e) { /* Ignore */ }
                }
            }
        }

        // Store this in the db so we don't have to parse the file all over again
        if (_dynamicContent.getManifestJson() == null) {
            // Storing the descriptor, with its filled sharedResourcesMap, lets a later run skip
            // reading manifest.json and find joins through the map.
            _dynamicContent.setManifestJson(manifestJsonDescriptor);
        }

        // update purge manager block lists
        _purgeManager.updateSharedResourcePurgeBlockers(_dynamicContent);
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed manifest json parse for dynamicContent %s at path %s", _dynamicContent.getId(), basePath);
    }
}
