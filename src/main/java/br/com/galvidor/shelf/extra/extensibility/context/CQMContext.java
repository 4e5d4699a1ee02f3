/*
 * Serves the Cordova "context" actions that a web view's JavaScript calls to learn where it is
 * shown, fetch entity images, load entities and collection pages, check entitlements and report
 * its page position. execute routes each action name: getInfo and getContentLocation answer at
 * once from the web view context, and every other handled action is queued on the injected
 * BackgroundExecutor and answers later through the CallbackContext. Entity lookups go through the
 * database first, then the entity factory, and wait on update operations through unversioned
 * references. Replies are built by entityToJSON, the metadata helpers and parse. Injected services
 * are set in initialize, so no action can run before it. Entitlement refreshes are rate limited by
 * timestamps kept in _timestampStorage.
 */
package br.com.galvidor.shelf.extra.extensibility.context;

import android.net.Uri;
import android.support.v4.util.CircularArray;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.articlemodel.Overlay;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.entitlement.Entitlement;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.extensibility.CQMCordovaPlugin;
import br.com.galvidor.shelf.extra.glide.DpsGlideUrl;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.Banner;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.CollectionScrollPosition;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.DynamicBanner;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.DynamicSizedImageHref;
import br.com.galvidor.shelf.extra.model.FilteredCollection;
import br.com.galvidor.shelf.extra.model.IChunkList;
import br.com.galvidor.shelf.extra.model.Tile;
import br.com.galvidor.shelf.extra.model.enums.EntityType;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.operation.collection.CollectionLoadMoreElementsOperation;
import br.com.galvidor.shelf.extra.operation.exceptions.OperationException;
import br.com.galvidor.shelf.extra.signal.collection.ISignalingPagedChunk;
import br.com.galvidor.shelf.extra.utils.DatabaseUtils;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.NetworkUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.webview.IDpsWebViewSetting.WebViewType;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps its own refresh timestamps, so the rate limit applies per plugin instance
 * and not across the application.
 */
public class CQMContext extends CQMCordovaPlugin
{
    /**
     * Action names compared in execute's switch; the JavaScript side must send exactly these
     * strings, and any other name makes execute return false.
     */
    private static final String GET_INFO = "getInfo";
    private static final String GET_THUMBNAIL_IMAGE = "getThumbnailImage";
    private static final String GET_BACKGROUND_IMAGE = "getBackgroundImage";
    private static final String GET_SOCIAL_SHARING_IMAGE = "getSocialSharingImage";
    private static final String GET_ENTITY = "getEntity";
    private static final String GET_CHILDREN = "getChildren";
    private static final String GET_NEXT_PAGE = "getNextPage";
    private static final String GET_ENTITLEMENT_INFO= "getEntitlementInfo";
    private static final String GET_CONTENT_LOCATION = "getContentLocation";
    /**
     * Together these allow at most 25 entitlement refreshes in any 60000 ms window, as checked by
     * isQuotaExceeded.
     */
    private static final int QUOTA_COUNT = 25;
    private static final int QUOTA_MS = 60000;

    // Error Codes Nav
    private static final int UNKNOWN_ERROR = 0;
    /**
     * These integer codes are passed to CallbackContext.error and so are what the JavaScript
     * caller receives when an action fails.
     */
    private static final int NO_MORE_ENTITY_PAGES_ERROR = 72;

    // Error Codes Context
    private static final int INVALID_ARGUMENT_ERROR = 10;
    private static final int ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR = 11;
    private static final int ENTITY_IMAGE_NOT_FOUND_ERROR = 50;
    private static final int ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR = 40;
    private static final int ENTITY_IMAGE_NETWORK_ERROR = 41;
    private static final int ENTITY_NOT_FOUND_ERROR = 61;
    private static final int ENTITY_PAGE_OUT_OF_DATE_ERROR = 73;
    private static final int WRONG_ENTITY_TYPE_ERROR = 71;
    private static final int NETWORK_ERROR = 20;
    private static final int NETWORK_RATE_LIMIT_EXCEEDED = 21;

    @Inject
    SettingsService _settingsService;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    EntityFactory _entityFactory;
    @Inject
    DatabaseUtils _databaseUtils;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    EntitlementService _entitlementService;

    /**
     * Newest refresh time sits at the front and the oldest at the back; it is created on the first
     * quota check.
     */
    private CircularArray<Long> _timestampStorage = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        // The superclass must be set up first, because _dpsWebViewContext and the other inherited
        // state are read by execute.
        super.initialize(cordova, webView);
        // Fills every @Inject field of this object and of its CQMCordovaPlugin superclass from the
        // application's dependency graph.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Returns true once an action is accepted, even when its reply comes later from a background
     * task, and false only for unknown actions so Cordova can report them as not handled.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException
    {
        // Cleared only by the default branch.
        boolean handledCommand = true;
        switch (action)
        {
            case GET_INFO:
                JSONObject contextData = new JSONObject();
                // Web view types other than article, overlay and card are still answered, with
                // type "unknown", instead of failing the call.
                WebViewType webViewType = _dpsWebViewContext.getWebViewType();
                String type;
                if(webViewType == WebViewType.ARTICLE)
                {
                    type = "article";
                }
                else if (webViewType == WebViewType.OVERLAY)
                {
                    type = "overlay";
                }
                else if(webViewType == WebViewType.CARD)
                {
                    type = "card";
                }
                else
                {
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Unknown context type");
                    type = "unknown";
                }

                contextData.put("type", type);
                // The shown entity and its parent collection are converted with entityToJSON,
                // which yields null for a null element.
                contextData.put("entity", entityToJSON(_dpsWebViewContext.getContentElement()));
                contextData.put("collection", entityToJSON(_dpsWebViewContext.getCollectionContext().getCollection()));
                // The scroll position is cast to CollectionScrollPosition; its focus index picks
                // the shown element within the viewable list.
                CollectionScrollPosition collectionScrollPosition = (CollectionScrollPosition) _dpsWebViewContext.getCollectionContext().getCollectionElement().getScrollPosition();
                int focusIndex = collectionScrollPosition.getFocusIndex();
                List<CollectionElement> viewableElements = collectionScrollPosition.getViewableElements();
                ContentElement<?> nextElement = null;
                ContentElement<?> previousElement = null;
                if(viewableElements != null)
                {
                    // Neighbours come from the focus index: with three viewable elements and
                    // focusIndex 0, next is element 1 and previous stays null; with focusIndex 2,
                    // next stays null and previous is element 1.
                    if(viewableElements.size() > (focusIndex + 1))
                       nextElement = viewableElements.get(focusIndex + 1).getContentElement();

                    if(focusIndex > 0)
                        previousElement = viewableElements.get(focusIndex - 1).getContentElement();
                }
                // entityToJSON returns null for a missing neighbour, and JSONObject.put with a
                // null value removes the key, so nextEntity or previousEntity is simply absent at
                // either end.
                contextData.put("nextEntity", entityToJSON(nextElement));

                contextData.put("previousEntity", entityToJSON(previousElement));

                callbackContext.success(contextData);
                break;
            case GET_THUMBNAIL_IMAGE:
                // Runs on the executor because getImage blocks until the image download finishes.
                _executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Arguments are width, height and entity id in that order; a missing
                            // or wrongly typed argument raises JSONException and the caller gets
                            // UNKNOWN_ERROR.
                            String entityName = args.getString(2);
                            ContentElement<?> entity;
                            int width = args.getInt(0);
                            int height = args.getInt(1);
                            // Looks the entity up by id across articles, collections and dynamic
                            // banners.
                            entity = getEntity(entityName);
                            if (entity != null)
                            {
                                File imageFile = getImage(entity.getDynamicThumbnailHref(), entity, width, height);
                                if (imageFile != null)
                                {
                                    callbackContext.success(Uri.fromFile(imageFile).toString());
                                }
                                else
                                {
                                    // When no file comes back, the error code tells an offline
                                    // device apart from an image that could not be fetched while
                                    // online.
                                    if (!_networkUtils.isOnline())
                                    {
                                        callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
                                    }
                                    else
                                    {
                                        callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
                                    }
                                }
                            }
                            else
                            {
                                callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
                            }
                        }
                        catch (JSONException e)
                        {
                            callbackContext.error(UNKNOWN_ERROR);
                        }
                    }
                });
                break;
            case GET_BACKGROUND_IMAGE:
                _executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            String entityName = args.getString(2);// 0 && 1 is width && height
                            ContentElement<?> entity;
                            int width = args.getInt(0);
                            int height = args.getInt(1);
                            entity = getEntity(entityName);
                            // Only collections have a background image; any other entity type, or
                            // no entity, gets the type-not-supported error.
                            if (!(entity instanceof Collection))
                            {
                                callbackContext.error(ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR);
                                return;
                            }
                            if (entity != null)
                            {
                                // The cast is safe here because the instanceof test above has
                                // already returned for anything that is not a Collection.
                                File imageFile = getImage(((Collection) entity).getDynamicBackgroundHref(), entity, width, height);
                                if (imageFile != null)
                                {
                                    callbackContext.success(Uri.fromFile(imageFile).toString());
                                }
                                else
                                {
                                    if (!_networkUtils.isOnline())
                                    {
                                        callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
                                    }
                                    else
                                    {
                                        callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
                                    }
                                }
                            }
                            else
                            {
                                callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
                            }
                        }
                        catch (JSONException e)
                        {
                            callbackContext.error(UNKNOWN_ERROR);
                        }
                    }
                });
                break;
            case GET_SOCIAL_SHARING_IMAGE:
                _executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            String entityName = args.getString(2);
                            ContentElement<?> entity;
                            int width = args.getInt(0);
                            int height = args.getInt(1);
                            entity = getEntity(entityName);
                            // As for the background image, a null entity also fails this
                            // instanceof check and gets the type error.
                            if (!(entity instanceof Collection))
                            {
                                callbackContext.error(ENTITY_IMAGE_TYPE_NOT_SUPPORTED_FOR_ENTITY_ERROR);
                                return;
                            }
                            if (entity != null)
                            {
                                // The social sharing href is read through the ContentElement
                                // interface, but only collections reach this point.
                                File imageFile = getImage(entity.getDynamicSocialSharingImageHref(), entity, width, height);
                                if (imageFile != null)
                                {
                                    callbackContext.success(Uri.fromFile(imageFile).toString());
                                }
                                else
                                {
                                    if (!_networkUtils.isOnline())
                                    {
                                        callbackContext.error(ENTITY_IMAGE_NETWORK_ERROR);
                                    }
                                    else
                                    {
                                        callbackContext.error(ENTITY_IMAGE_NOT_FOUND_ERROR);
                                    }
                                }
                            }
                            else
                            {
                                callbackContext.error(ENTITY_IMAGE_ENTITY_NOT_FOUND_ERROR);
                            }
                        }
                        catch (JSONException e)
                        {
                            callbackContext.error(UNKNOWN_ERROR);
                        }
                    }
                });
                break;
            case GET_ENTITY:
                _executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            String entityName = args.getString(0);
                            // The type name is lower-cased before parsing, so "Article" and
                            // "article" give the same EntityType.
                            EntityType entityType = EntityType.parse(args.getString(1).toLowerCase());
                            boolean isRefresh = args.getBoolean(2);
                            // Only article, banner, dynamic banner and view (collection) lookups
                            // are supported here; every other parsed type gets
                            // WRONG_ENTITY_TYPE_ERROR.
                            if ((entityType == EntityType.ARTICLE || entityType == EntityType.BANNER || entityType == EntityType.DYNAMIC_BANNER || entityType == EntityType.VIEW))
                            {
                                if (Strings.isNullOrEmpty(entityName))
                                {
                                    callbackContext.error(INVALID_ARGUMENT_ERROR);
                                }
                                else
                                {
                                    // May block while an update operation completes, which is why
                                    // this action runs on the executor; the third argument forces
                                    // that update even for a complete entity.
                                    ContentElement<?> entity = getEntity(entityType, entityName, isRefresh);
                                    if (entity != null)
                                    {
                                        callbackContext.success(entityToJSON(entity));
                                    }
                                    else
                                    {
                                        callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                                    }
                                }
                            }
                            else
                            {
                                callbackContext.error(WRONG_ENTITY_TYPE_ERROR);
                            }
                        }
                        catch (JSONException e)
                        {
                            callbackContext.error(UNKNOWN_ERROR);
                        }
                    }
                });

                break;
            case GET_CHILDREN:
                _executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            String entityId = args.getString(0);
                            String entityVersion = args.getString(1);
                            String entityVisibilityHash = args.getString(2);
                            // Arguments are id, version and visibility hash, which together name
                            // one stored filtered collection.
                            FilteredCollection filteredCollection = getFilteredCollection(entityId, entityVersion, entityVisibilityHash);
                            UnversionedReference<FilteredCollection> unversionedReference = _databaseUtils.getUnversionedReference(entityId);
                            // An identity comparison: the page is stale unless the stored filtered
                            // collection is the very object the id's unversioned reference
                            // currently points to. If both are null the check passes and the
                            // not-found branch below answers.
                            if (unversionedReference.getCurrent()!= filteredCollection)
                            {
                                callbackContext.error(ENTITY_PAGE_OUT_OF_DATE_ERROR);
                            }
                            else if (filteredCollection != null)
                            {
                                IChunkList entityChunks = filteredCollection.getChunks();
                                if (entityChunks != null)
                                {
                                    JSONObject chunks = collectionChunksToJSON(entityChunks);
                                    // The parent id, version and visibility hash are echoed back
                                    // so the caller can pass them to getNextPage.
                                    chunks.put("parentId", entityId);
                                    chunks.put("parentVersion", entityVersion);
                                    chunks.put("parentVisibilityHash", entityVisibilityHash);
                                    callbackContext.success(chunks);
                                }
                                else
                                {
                                    callbackContext.error(UNKNOWN_ERROR);
                                }
                            }
                            else
                            {
                                callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                            }
                        }
                        catch (JSONException e)
                        {
                            callbackContext.error(UNKNOWN_ERROR);
                        }
                    }
                });
                break;
            case GET_NEXT_PAGE:
                _executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            String entityId = args.getString(0);
                            String entityVersion = args.getString(1);
                            String entityVisibilityHash = args.getString(2);
                            // Uses the same lookup and staleness check as getChildren, so a page
                            // request made against an older version gets
                            // ENTITY_PAGE_OUT_OF_DATE_ERROR.
                            FilteredCollection entityFilteredCollection = getFilteredCollection(entityId, entityVersion, entityVisibilityHash);
                            UnversionedReference<FilteredCollection> filteredCollectionUnversionedReference = _databaseUtils.getUnversionedReference(entityId);
                            if (filteredCollectionUnversionedReference.getCurrent()!= entityFilteredCollection)
                            {
                                callbackContext.error(ENTITY_PAGE_OUT_OF_DATE_ERROR);
                            }
                            else
                            {
                                // This branch has no null check on the collection; it relies on
                                // the staleness check above having matched a current reference.
                                IChunkList entityChunks = entityFilteredCollection.getChunks();
                                if (entityChunks != null)
                                {
                                    ISignalingPagedChunk leadingChunk = entityChunks.getLeadingChunk();
                                    JSONObject chunks;
                                    if (leadingChunk != null)
                                    {
                                        // An incomplete leading chunk is grown by loading the next
                                        // page and waiting for the operation, so the reply below
                                        // already contains the new elements.
                                        if (!leadingChunk.isComplete())
                                        {
                                            CollectionLoadMoreElementsOperation op = entityFilteredCollection.loadMoreElements(leadingChunk, ISignalingPagedChunk.LoadMoreOption.NEXT);
                                            op.waitForCompletion();
                                        }
                                    }
                                    else
                                    {
                                        callbackContext.error(UNKNOWN_ERROR);
                                        DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Should never happen as collection at this point should never be a shell");
                                    }
                                    // The whole leading chunk is returned, not just the newly
                                    // loaded elements.
                                    chunks= collectionChunksToJSON(entityChunks);
                                    callbackContext.success(chunks);
                                }
                                else
                                {
                                    callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            callbackContext.error(UNKNOWN_ERROR);
                        }
                        catch (InterruptedException e1)
                        {
                            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e1);
                        }
                        catch (OperationException e2)
                        {
                            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e2);
                        }
                    }
                });
                break;
            case GET_ENTITLEMENT_INFO:
                _executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            JSONArray result;
                            // Maps each collection name to its product ids; the set collects, in
                            // insertion order and without duplicates, product ids that have no
                            // local entitlement yet.
                            Map<String, List<String>> entityNameToProductIdMap = new HashMap<>();
                            Set<String> entityProductIdsToRefreshEntitlement = new LinkedHashSet<>();
                            JSONArray inputEntities = args.getJSONArray(0);
                            // Input is an array of [entityType, entityName] pairs; for example
                            // [["collection","news"]] checks one collection.
                            for (int i = 0; i < inputEntities.length(); i++)
                            {
                                JSONArray collectionsWithParam = inputEntities.getJSONArray(i);
                                String entityType = collectionsWithParam.getString(0);
                                String entityName = collectionsWithParam.getString(1);
                                Collection collection;
                                // Pairs whose type is not "collection" are skipped and so never
                                // appear in the reply.
                                if (entityType.toLowerCase().equals("collection"))
                                {
                                    // An unknown collection name is reported as not found.
                                    collection = _databaseUtils.getLatestCollectionByName(entityName);
                                    if (collection == null)
                                    {
                                        callbackContext.error(ENTITY_NOT_FOUND_ERROR);
                                        return;
                                    }
                                    entityNameToProductIdMap.put(entityName, collection.getProductIds());
                                }
                            }
                            // Only an online device refreshes entitlements from the service;
                            // offline, anything without a local entitlement is reported as not
                            // entitled.
                            if (_networkUtils.isOnline())
                            {
                                // Passing the set makes checkForExistingEntitlements leave unknown
                                // collections out of the map and gather their product ids instead.
                                Map<String, Boolean> resultEntityToemtitlementMap = checkForExistingEntitlements(entityNameToProductIdMap, entityProductIdsToRefreshEntitlement);
                                // When every collection already has a local answer, the first map
                                // is final and no refresh or quota slot is used.
                                if (!entityProductIdsToRefreshEntitlement.isEmpty())
                                {
                                    // Checked only when a refresh is actually needed, so this call
                                    // is what consumes a quota slot.
                                    if(isQuotaExceeded())
                                    {
                                        callbackContext.error(NETWORK_RATE_LIMIT_EXCEEDED);
                                        return;
                                    }
                                    _entitlementService.refreshEntitlements(new ArrayList<>(entityProductIdsToRefreshEntitlement));
                                    // Second pass with null: after the refresh, collections that
                                    // still have no entitlement are reported as false rather than
                                    // dropped.
                                    resultEntityToemtitlementMap = checkForExistingEntitlements(entityNameToProductIdMap, null);
                                }

                                result = entitlementInfoMapToJson(resultEntityToemtitlementMap);
                            }
                            else
                            {
                                Map<String, Boolean> localEntityToemtitlementMap = checkForExistingEntitlements(entityNameToProductIdMap, null);
                                result = entitlementInfoMapToJson(localEntityToemtitlementMap);
                            }
                            callbackContext.success(result);
                        }
                        catch (JSONException e)
                        {
                            callbackContext.error(UNKNOWN_ERROR);
                        }
                        catch (IOException e1)
                        {
                            callbackContext.error(NETWORK_ERROR);
                            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e1);
                        }

                    }
                });
                break;
            case GET_CONTENT_LOCATION:
                // Reports a zero-based pageNumber and totalPageCount for the web view.
                JSONObject contentLocation = new JSONObject();
                WebViewType webViewTypeLocation = _dpsWebViewContext.getWebViewType();
                int pageNumber = 0;
                int pageLength = 0;
                if(webViewTypeLocation == WebViewType.OVERLAY)
                {
                    // Overlay position needs both the dynamic content context and the overlay
                    // data; if either is missing the error is only logged and 0 of 0 is reported.
                    DynamicContentContext dynamicContentContext = _dpsWebViewContext.getContentContext();
                    Overlay overlay = _dpsWebViewContext.getData();
                    if(dynamicContentContext == null || overlay == null)
                    {
                        DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "IOverlayView is not implemented on DpsWebViewContext(WebViewType.OVERLAY)");
                    }else
                    {
                        // The dynamic content is cast to Article, and the page count is its number
                        // of tiles.
                        Article article = (Article)dynamicContentContext.getDynamicContent();
                        pageLength = article.getTiles().size();
                        List<Tile> overlayTiles = overlay.tiles;
                        // The overlay's page is its lowest tile index: tiles with index 4 and 2
                        // give pageNumber 2. An overlay with no tiles leaves Integer.MAX_VALUE.
                        pageNumber = Integer.MAX_VALUE;
                        for(Tile overlayTile : overlayTiles)
                        {
                            if(overlayTile.index < pageNumber)
                            {
                                pageNumber = overlayTile.index;
                            }
                        }

                    }

                }else if(webViewTypeLocation == WebViewType.ARTICLE || webViewTypeLocation == WebViewType.CARD)
                {
                    // Articles and cards count as one page, so they report page 0 of 1.
                    pageLength = 1;
                }
                else
                {
                    // The action is still marked handled, because an error reply has been sent.
                    callbackContext.error(WRONG_ENTITY_TYPE_ERROR);
                    return true;
                }
                contentLocation.put("pageNumber", pageNumber);
                contentLocation.put("totalPageCount", pageLength);
                callbackContext.success(contentLocation);
                break;
            default:
                handledCommand = false;
        }
        return handledCommand;
    }

    /**
     * Builds entity name to entitled flag from local entitlements only. A found entitlement gives
     * true or false from isEntitlement. When none is found, a non-null productIds set receives
     * that entity's ids and the entity is left out of the result; with null, the entity is
     * reported as false.
     */
    private Map<String, Boolean> checkForExistingEntitlements(Map<String, List<String>> initialMap, Set<String> productIds)
    {
        HashMap<String, Boolean> result = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : initialMap.entrySet())
        {
            String entityName = entry.getKey();
            List<String> value = entry.getValue();
            // One lookup per collection with its whole list of product ids.
            Entitlement localEntitlement = _entitlementService.getExistingEntitlement(value);
            if (localEntitlement != null && localEntitlement.isEntitlement())
            {
                result.put(entityName, true);
            }
            else if (localEntitlement != null && !localEntitlement.isEntitlement())
            {
                result.put(entityName, false);
            }
            else if(productIds != null)
            {
                // Adds every product id of the collection without a local entitlement, so one
                // refresh can cover all such collections.
                for(String s: value)
                {
                    productIds.add(s);
                }
            }
            else
            {
                result.put(entityName, false);
            }
        }
        return result;
    }

    /**
     * We use the download only here. This makes it possible to download the image
     * synchronously. Thus the callback can return the file location of the image or
     * an error.
     *
     * @return the image file
     */
    private File getImage(DynamicSizedImageHref dynamicHref, ContentElement<?> entity, int width, int height)
    {
        // Stays null when there is no href for this image kind or when the download fails.
        File imageFile = null;
        if (dynamicHref != null)
        {
            try
            {
                // Two delivery URLs are built relative to the entity: one sized for the requested
                // width and height scaled by the device's image size percentage, and one for the
                // default image.
                final String downSampledImageUrl = _settingsService.createDeliveryUrl(entity.getSelfHref(), dynamicHref.getHrefForSize(width, height, _deviceUtils.getImageSizePercent()));
                final String originalImageUrl = _settingsService.createDeliveryUrl(entity.getSelfHref(), dynamicHref.getDefaultHref());

                // Glide is handed both URLs inside a DpsGlideUrl and asked only to download to a
                // file of the given size, not to decode it.
                FutureTarget<File> futureFile = Glide.with(MainApplication.getAppContext())
                                                     .load(new DpsGlideUrl(entity, downSampledImageUrl, originalImageUrl))
                                                     .downloadOnly(width, height);

                // Blocks the calling thread until the download completes, so this method must run
                // off the main thread, as the executor tasks do.
                imageFile = futureFile.get();
            }
            catch (ExecutionException | InterruptedException | IOException e)
            {
                // failures are reported to the caller as a null file instead of an exception
            }
        }
        return imageFile;
    }

    /**
     * Returns a usable entity of the given type and name or null. Each branch looks in the
     * database first, falls back to the factory, and runs an update through the unversioned
     * reference when the entity is incomplete or a refresh is asked for. An interrupted wait or a
     * failed operation is logged, and result keeps whatever value it had at that point.
     */
    private ContentElement<?> getEntity(EntityType entityType, String name, boolean isRefresh)
    {
        ContentElement<?> result = null;
        try
        {
            // The id keys the unversioned reference that the update steps below use.
            String id = _entityFactory.generateEntityId(entityType, name);

            if (entityType == EntityType.ARTICLE)
            {
                Article article = _databaseUtils.getLatestArticleByName(name);
                result = article;

                // No stored article yet, so the factory supplies one, which can be a shell with no
                // content.
                if (article == null)
                {
                    article = _entityFactory.getOrCreateArticle(name);
                    result = article;
                }

                // Waits for the update check to finish, takes the latest version, then calls
                // update(false) on the reference.
                if (article.isShell() || isRefresh)
                {
                    UnversionedReference<Article> unversionedRef = _entityFactory.getOrCreateUnversionedReference(id, article);
                    unversionedRef.checkForUpdate().waitForCompletion();
                    article = unversionedRef.getLatest();
                    result = article;
                    unversionedRef.update(false);
                }

                // An article still a shell after the update counts as not found.
                if (article.isShell())
                {
                    result = null;
                }
            }
            else if (entityType == EntityType.VIEW)
            {
                FilteredCollection collection=null;

                Collection latestCollectionByName = _databaseUtils.getLatestCollectionByName(name);
                UnversionedReference<FilteredCollection> unversionedRef ;
                // When no collection by that name is stored, a filtered collection and its
                // reference are created together; otherwise the existing reference is fetched with
                // no seed entity.
                if (latestCollectionByName == null )
                {
                    collection = _entityFactory.getOrCreateFilteredCollection(name);
                    unversionedRef = _entityFactory.getOrCreateUnversionedReference(id, collection);
                }
                else
                {
                    unversionedRef = _entityFactory.getOrCreateUnversionedReference(id, null);
                    if(unversionedRef == null)
                    {
                        DpsLog.wtf(DpsLogCategory.PLUGIN_CONTEXT, "Missing unversionedReference");
                        return result;
                    }
                }

                // Refreshes when asked, or when the latest version is still a shell.
                if (isRefresh || unversionedRef.getLatest().isShell())
                {
                    unversionedRef.checkForUpdate().waitForCompletion();
                    unversionedRef.update(false);
                }

                // Only a complete latest version is returned, so a collection that stays a shell
                // gives null.
                if (!unversionedRef.getLatest().isShell())
                {
                    result = unversionedRef.getLatest();
                }
            }
            else if (entityType == EntityType.BANNER)
            {
                Banner banner = _databaseUtils.getLatestBannerByName(name);
                result = banner;
                if (banner == null)
                {
                    banner = _entityFactory.getOrCreateBanner(name);
                    result = banner;
                }

                // Banners use isFunctional rather than isShell as their completeness test, both to
                // trigger the update and to decide the final result.
                if (!banner.isFunctional() || isRefresh)
                {
                    UnversionedReference<Banner> unversionedReference = _entityFactory.getOrCreateUnversionedReference(id, banner);
                    unversionedReference.checkForUpdate().waitForCompletion();
                    banner = unversionedReference.getLatest();
                    result = banner;
                    unversionedReference.update(false);
                }

                if (banner.isFunctional())
                {
                    result = banner;
                }
                else
                {
                    result = null;
                }
            }
            else if (entityType == EntityType.DYNAMIC_BANNER)
            {
                DynamicBanner dynamicBanner = _databaseUtils.getLatestDynamicBannerByName(name);
                result = dynamicBanner;
                if (dynamicBanner == null)
                {
                    dynamicBanner = _entityFactory.getOrCreateDynamicBanner(name);
                    result = dynamicBanner;
                }
                // Same sequence as for articles: update when a shell or when refresh is asked, and
                // null if still a shell afterwards.
                if (dynamicBanner.isShell() || isRefresh)
                {
                    UnversionedReference<DynamicBanner> unversionedReference = _entityFactory.getOrCreateUnversionedReference(id, dynamicBanner);
                    unversionedReference.checkForUpdate().waitForCompletion();
                    dynamicBanner = unversionedReference.getLatest();
                    result = dynamicBanner;
                    unversionedReference.update(false);
                }
                if (dynamicBanner.isShell())
                {
                    result = null;
                }
            }
            else
            {
                // Types without a branch are only logged and give null.
                DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, "Failed to get Entity: %s of Entity type: %s", name, entityType);
            }
        }
        catch (InterruptedException e)
        {
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
        }
        catch (OperationException e)
        {
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e);
        }

        return result;
    }

    /**
     * Fetches the filtered collection stored under a composite id built from the entity id,
     * version and visibility hash.
     */
    private FilteredCollection getFilteredCollection(final String entityId, final String version, final String entityVisibilityHash)
    {
        // The parts are joined with "::::" after a "FilteredCollection" prefix, the versioned href
        // coming from the entity factory; this id must match the one the stored rows were saved
        // under.
        String fullEntityId = "FilteredCollection::::" + _entityFactory.generateVersionedHref(entityId, version) + "::::" + entityVisibilityHash;
        FilteredCollection filteredCollection = _databaseUtils.getFilteredCollection(fullEntityId) ;
        return filteredCollection;
    }

    /**
     * Finds the newest published entity with this id, trying articles, then collections, then
     * dynamic banners; other types and SQL failures give null.
     */
    private ContentElement<?> getEntity(String entityId)
    {
        ContentElement<?> result = null;

        try
        {
            // Ordering by published descending makes queryForFirst return the most recently
            // published row for the id.
            Article article = Article.getDao().queryBuilder().orderBy("published", false).where().eq("entityId", entityId).queryForFirst();
            if (article != null)
            {
                result = article;
            }
            else
            {
                Collection collection = Collection.getDao().queryBuilder().orderBy("published", false).where().eq("entityId", entityId).queryForFirst();
                if (collection != null)
                {
                    // A collection is loaded again by name through the view path, so the result is
                    // its filtered collection, or null when that stays a shell.
                    result = getEntity(EntityType.VIEW, collection.getName(), false);
                }
                else
                {
                    DynamicBanner dynamicBanner = DynamicBanner.getDao().queryBuilder().orderBy("published", false).where().eq("entityId", entityId).queryForFirst();
                    if (dynamicBanner != null)
                    {
                        result = dynamicBanner;
                    }
                }
            }
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.PLUGIN_CONTEXT, e, "Failed to get Entity: %s", entityId);
        }

        return result;
    }

    /**
     * converts a given content element into a JSONObject
     */
    private JSONObject entityToJSON(ContentElement<?> entity) throws JSONException
    {
        JSONObject result;

        if (entity == null)
        {
            result = null;
        }
        else
        {
            result = new JSONObject();
            // Every non-null entity gets its id, but type and metadata are added only for
            // articles, collections, banners and dynamic banners.
            result.put("id", entity.getEntityId());

            // The instanceof checks run in this order and the first match wins.
            if (entity instanceof Article)
            {
                result.put("type", "article");
                result.put("metadata", getArticleMetadata((Article) entity));
                result.put("rootPath", Uri.fromFile(((Article) entity).getRoot()).toString());

            }
            else if (entity instanceof Collection)
            {
                result.put("type", "collection");
                result.put("metadata", getCollectionMetadata((Collection) entity));
            }
            else if (entity instanceof Banner)
            {
                result.put("type", "banner");
                result.put("metadata", getBannerMetadata((Banner) entity));
            }
            else if (entity instanceof DynamicBanner)
            {
                result.put("type", "dynamicBanner");
                result.put("metadata", getDynamicBannerMetadata((DynamicBanner) entity));
                result.put("rootPath", Uri.fromFile(((DynamicBanner) entity).getRoot()).toString());
            }
        }

        return result;
    }


    /**
     * Converts only the leading chunk into a page: its elements, and whether a next page exists.
     */
    private JSONObject collectionChunksToJSON(IChunkList chunks) throws JSONException
    {
        JSONObject result;

        if (chunks == null)
        {
            result = null;
        }
        else
        {
            result = new JSONObject();
            // hasNextPage is true exactly when the leading chunk has a next page reference.
            result.put("hasNextPage", chunks.getLeadingChunk().getNextPage() != null);
            LinkedList<CollectionElement> elements = chunks.getLeadingChunk().getElements();
            // parse turns each CollectionElement into its entity JSON, so entities is an array of
            // entity objects.
            result.put("entities", parse(elements));
        }

        return result;
    }

    /**
     * Adds collection fields on top of the common content element fields; returns null for a null
     * collection.
     */
    private JSONObject getCollectionMetadata(Collection collection) throws JSONException
    {
        JSONObject result;

        if (collection == null)
        {
            result = null;
        }
        else
        {
            result = new JSONObject();
            addContentElementMetadata(result, collection);
            result.put("isIssue", collection.isIssue());
            // Pinnable collections are reported to JavaScript as allowDownload.
            result.put("allowDownload", collection.isPinnable());
            result.put("openTo", parse(collection.getOpenTo()));
            result.put("readingPosition", parse(collection.getReadingPosition()));
            result.put("lateralNavigation", collection.isHorizontalNavigationEnabled());
            result.put("productIds", parse(collection.getProductIds()));

            // Only filtered collections carry a visibility hash, which the caller later passes
            // back to getChildren and getNextPage.
            if (collection instanceof FilteredCollection)
            {
                result.put("visibilityHash", ((FilteredCollection) collection).getFilteredCollectionData().getVisibilityHash());
            }
        }

        return result;
    }

    /**
     * Article metadata is the dynamic content fields plus article text and the browse-page flag.
     */
    private JSONObject getArticleMetadata(Article article) throws JSONException
    {
        JSONObject result;

        if (article == null)
        {
            result = null;
        }
        else
        {
            result = new JSONObject();
            addDynamicContentMetadata(result, article);
            result.put("articleText", parse(article.getArticleText()));
            result.put("hideFromBrowsePage", article.hideFromBrowsePage());
        }

        return result;
    }

    /**
     * Banner metadata is the common content element fields plus its tap action.
     */
    private JSONObject getBannerMetadata(Banner banner) throws JSONException
    {
        JSONObject result;

        if (banner == null)
        {
            result = null;
        }
        else
        {
            result = new JSONObject();
            addContentElementMetadata(result, banner);
            result.put("tapAction", parse(banner.getTapAction()));
        }

        return result;
    }

    /**
     * Dynamic banners add nothing beyond the dynamic content fields.
     */
    private JSONObject getDynamicBannerMetadata(DynamicBanner dynamicBanner) throws JSONException
    {
        JSONObject result;

        if (dynamicBanner == null)
        {
            result = null;
        }
        else
        {
            result = new JSONObject();
            addDynamicContentMetadata(result, dynamicBanner);
        }

        return result;
    }

    /**
     * Adds the common content element fields first, then authorship and advertising fields.
     */
    private void addDynamicContentMetadata(JSONObject jsonObject, DynamicContent dynamicContent) throws JSONException
    {
        addContentElementMetadata(jsonObject, dynamicContent);
        jsonObject.put("author", parse(dynamicContent.getAuthor()));
        jsonObject.put("authorUrl", parse(dynamicContent.getAuthorUrl()));
        jsonObject.put("accessState", parse(dynamicContent.getAccessState()));
        jsonObject.put("isAd", dynamicContent.isAd());
        jsonObject.put("adType", parse(dynamicContent.getAdType()));
        jsonObject.put("adCategory", parse(dynamicContent.getAdCategory()));
        jsonObject.put("advertiser", parse(dynamicContent.getAdvertiser()));
    }

    /**
     * Fields shared by every entity type; each value goes through parse so a missing value is
     * written as JSON null instead of dropping the key.
     */
    private void addContentElementMetadata(JSONObject jsonObject, ContentElement<?> contentElement) throws JSONException
    {
        jsonObject.put("department", parse(contentElement.getDepartment()));
        jsonObject.put("importance", parse(contentElement.getImportance()));
        jsonObject.put("keywords", parse(contentElement.getKeywords()));
        jsonObject.put("title", parse(contentElement.getTitle()));
        jsonObject.put("shortTitle", parse(contentElement.getShortTitle()));
        jsonObject.put("shortAbstract", parse(contentElement.getShortAbstract()));
        jsonObject.put("availabilityDate", dateToJson(contentElement.getAvailabilityDate()));
        jsonObject.put("socialShareUrl", parse(contentElement.getSocialSharingUrl()));
        jsonObject.put("category", parse(contentElement.getCategory()));
        jsonObject.put("abstract", parse(contentElement.getAbstract()));
        jsonObject.put("published", dateToJson(contentElement.getPublished()));
        jsonObject.put("modified", dateToJson(contentElement.getModified()));
        jsonObject.put("created", dateToJson(contentElement.getCreated()));
        jsonObject.put("version", parse(contentElement.getVersion()));
        jsonObject.put("entityName", parse(contentElement.getName()));
        jsonObject.put("url", parse(contentElement.getUrl()));
    }

    /**
     * Dates are handed to parse unchanged, so only a null date is transformed, into JSON null.
     */
    private Object dateToJson(Date date) throws JSONException
    {
        return parse(date);
    }

    /**
     * Produces one {entityName, isEntitled} object per map entry, in the map's iteration order.
     */
    private JSONArray entitlementInfoMapToJson(Map<String, Boolean> initialMap) throws JSONException
    {
        JSONArray result = new JSONArray();
        for (Map.Entry<String, Boolean> initialMapEntry : initialMap.entrySet())
        {
            JSONObject obj = new JSONObject();
            obj.put("entityName", initialMapEntry.getKey());
            obj.put("isEntitled", initialMapEntry.getValue());
            result.put(obj);
        }
        return result;
    }

    /**
     * Converts a value for JSON output, recursing into lists so nested elements are converted too.
     */
    private Object parse(Object obj) throws JSONException
    {
        Object result;

        if (obj == null)
        {
            // JSONObject.NULL is used because putting a plain null would remove the key from the
            // object.
            result = JSONObject.NULL;
        }
        else if (obj instanceof Enum)
        {
            // Enums are sent as their toString text.
            result = obj.toString();
        }
        else if (obj instanceof List)
        {
            result = new JSONArray();
            for (Object o : (List) obj)
            {
                ((JSONArray) result).put(parse(o));
            }
        }
        else if (obj instanceof CollectionElement)
        {
            // A collection element is replaced by the JSON of its content element, or null when it
            // has none.
            result = entityToJSON(((CollectionElement) obj).getContentElement());
        }
        else
        {
            result = obj;
        }

        return result;
    }

    /**
     * Sliding-window rate limit: the oldest of the last 25 recorded refreshes decides. With 25
     * refreshes at seconds 0 to 24, a call at second 30 gives true and records nothing, while a
     * call at second 61 drops the second-0 entry and is allowed.
     */
    private boolean isQuotaExceeded()
    {
        Date currentTimeDate = new Date();
        long currentTimestamp = currentTimeDate.getTime();
        // The first call only creates the storage and then records its timestamp below.
        if (_timestampStorage == null)
        {
            _timestampStorage = new CircularArray<>();
        }
        else if (_timestampStorage.size() >= QUOTA_COUNT)
        {
            // The back of the array holds the oldest of the stored timestamps, because new ones
            // are added at the front.
            long lastTimestamp = _timestampStorage.getLast();
            if (currentTimestamp - lastTimestamp < QUOTA_MS)
            {
                // Returns before recording, so denied attempts do not use up window slots.
                return true;
            }
            else
            {
                // Removing the oldest entry before adding keeps the array at 25 entries at most.
                _timestampStorage.popLast();
            }
        }
        // Each allowed call records its time at the front.
        _timestampStorage.addFirst(currentTimestamp);

        return false;
    }
}
