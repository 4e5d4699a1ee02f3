/*
 * Makes sure a collection descriptor has its elements, its layout and, when asked, its
 * content-visibility answer before it is used, fetching whatever is missing in parallel on the
 * background executor. updateDependencies either persists an embedded layout straight away or
 * starts one task for the elements request and one for the layout, plus an optional visibility
 * task. It then blocks on a latch until every started task counts down. Results and failures pass
 * back through atomic references shared with those tasks. The caller rethrows a recorded failure
 * and otherwise copies results onto the descriptor; for a top-level collection it also makes sure
 * the first viewable element is no longer a shell.
 */
package br.com.galvidor.shelf.extra.operation.helpers;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.entitlement.ContentVisibilityResponse;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.model.Entity;
import br.com.galvidor.shelf.extra.model.Layout;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.model.vo.ArticleDescriptor;
import br.com.galvidor.shelf.extra.model.vo.CollectionDescriptor;
import br.com.galvidor.shelf.extra.model.vo.ContentDescriptor;
import br.com.galvidor.shelf.extra.model.vo.ElementsDescriptor;
import br.com.galvidor.shelf.extra.model.vo.LayoutDescriptor;
import br.com.galvidor.shelf.extra.model.vo.LinkDescriptor;
import br.com.galvidor.shelf.extra.operation.OperationState;
import br.com.galvidor.shelf.extra.operation.VersionedEntityMimeTypes;
import br.com.galvidor.shelf.extra.operation.exceptions.OperationException;
import br.com.galvidor.shelf.extra.operation.refresh.EntityRefreshOperation;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParserException;
import br.com.galvidor.shelf.extra.utils.HttpUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
/**
 * Helper class that contains business logic related to handling dependencies
 * within nested hierarchies of {@link CollectionDescriptor} objects.
 */
public class CollectionDependencyHelper {

    /**
     * Filled by the inject adapter through direct field assignment after construction, so they are
     * null inside the constructor and must stay package-visible.
     */
    @Inject
    EntityDeliveryServiceParser _entityParser;
    @Inject
    EntityFactory _entityFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    SettingsService _settingsService;
    @Inject
    HttpUtils _httpUtils;
    @Inject
    EntitlementService _entitlementService;

    @Inject
    public CollectionDependencyHelper() {
    }

    /**
     * Checks to see if the provided {@link CollectionDescriptor} has all its
     * dependencies, and if not makes a request to update them.
     *
     * @param desc The {@link CollectionDescriptor} to check
     *
     * @throws Exception if all the dependencies of desc have not been met or
     *            there was a problem updating them
     */
    public void updateDependencies(final CollectionDescriptor desc, final boolean isTopLevelCollection, final boolean shouldCheckForContentVisibility) throws Throwable {
        
        final boolean shouldCheckForElementsAndLayout;
        
        // When both elements and layout are embedded in the response, no network fetch is needed
        // for them; only in that case is the layout wired up and persisted here.
        if (desc.elements != null && desc.layout != null) {
            
            shouldCheckForElementsAndLayout = false;
            
            // Generate a 'self' link for the embedded Layout from the
            //  collection's layout link so that EntityFactory works
            desc.isShell = false;
            // Replaces any existing link map on the embedded layout; its self link copies the
            // collection's "layout" href so the factory can key the layout by that address.
            desc.layout.links = new HashMap<String, LinkDescriptor>();
            LinkDescriptor selfLink = new LinkDescriptor();
            selfLink.name = "self";
            selfLink.href = desc.links.get("layout").href;
            desc.layout.links.put("self", selfLink);
            desc.layout.selfHref = selfLink.href;

            // Card templates travel on the collection, so they are moved onto the layout, which is
            // marked complete rather than a shell only in that case.
            if (desc.cardTemplates != null) {
                desc.layout.cardTemplates = desc.cardTemplates;
                desc.layout.isShell = false;
            }
            Layout layout = _entityFactory.getOrCreateLayout(desc.layout);
            layout.persist();
            
        } else {
            shouldCheckForElementsAndLayout = true;
        }
        
        // There is one count per task that will be started. For example, missing elements or
        // layout plus a visibility check gives 2 + 1 = 3, while embedded content without the check
        // gives 0, so await returns at once.
        int latchCount = 0;
        if (shouldCheckForElementsAndLayout) latchCount += 2;
        if (shouldCheckForContentVisibility) latchCount += 1;
        
        final CountDownLatch latch = new CountDownLatch(latchCount);
        final AtomicReference<ElementsDescriptor> elementsDesc = new AtomicReference<ElementsDescriptor>();
        final AtomicReference<ContentVisibilityResponse> contentVisibilityResponse = new AtomicReference<ContentVisibilityResponse>();
        // Shared by every task; if several fail, each set overwrites the previous one, so only one
        // failure reaches the caller.
        final AtomicReference<Exception> exception = new AtomicReference<Exception>();
        
        if (shouldCheckForElementsAndLayout) {
            // Thrown before any task is submitted, so nothing is left waiting on the latch.
            if (desc.links == null) {
                throw new Exception("No links in Collection descriptor.");
            }
            
            final LinkDescriptor elementsLink = desc.links.get("elements");
            final LinkDescriptor layoutLink = desc.links.get("layout");
            
            _executor.execute(new Runnable() {
    
                @Override
                public void run() {
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Requesting Elements: %s", desc.name);
                    try {
                        // A missing elements link is not an error: the task just counts down and
                        // elementsDesc stays null, leaving desc.elements untouched.
                        if (elementsLink != null) {
                            String url = _settingsService.createDeliveryUrl(elementsLink.href);
                            Request.Builder builder = _httpUtils.createRequestBuilder()
                                    .url(url)
                                    .addHeader("Accept", VersionedEntityMimeTypes.VIEW_ELEMENTS);
                            Request request = !(builder instanceof Request.Builder) ? builder.build() : OkHttp2Instrumentation.build(builder);
                            OkHttpClient httpClient = _httpUtils.getHttpClient();
                            Call call = !(httpClient instanceof OkHttpClient) ? httpClient.newCall(request) : OkHttp2Instrumentation.newCall(httpClient, request);
                            Response response = call.execute();
                            ResponseBody body = response.body();

                            try {
                                DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Response: %s", desc.name);
                                // The body is parsed only when the status is successful and the
                                // content type matches the versioned elements mime type; otherwise
                                // the status code is recorded as the cause.
                                if (response.isSuccessful() && _httpUtils.isContentTypeValid(response, VersionedEntityMimeTypes.VIEW_ELEMENTS)) {
                                    elementsDesc.set(_entityParser.parseElements(body.byteStream()));
                                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Done Parsing: %s", desc.name);
                                    
                                } else {
                                    exception.set(new Exception("Elements update failed", new Exception("Invalid Server Response: " + response.code())));
                                    // Returning here still runs both finally blocks, so the body
                                    // is closed and the latch is counted down.
                                    return;
                                }
                            } finally {
                                // Failures while closing are ignored so they cannot mask the parse
                                // result or the error already recorded.
                                if (body != null) try { body.close(); } catch (IOException ignored) {}
                            }
                        }
                    } catch (IOException ioException) {
                        exception.set(new Exception("Elements update failed", ioException));
                    } catch (EntityDeliveryServiceParserException ioException) {
                        exception.set(new Exception("Elements update failed", ioException));
                    } finally {
                        // Counting down in finally means even an unexpected runtime exception
                        // releases the waiting caller instead of blocking it forever.
                        latch.countDown();
                    }
                }
                
            });
            
            _executor.execute(new Runnable() {
    
                @Override
                public void run() {
                    try {
                        if (layoutLink != null) {
                            // This desc is the layout descriptor built from the link, and it hides
                            // the collection descriptor within this task.
                            LayoutDescriptor desc = _entityParser.linkToLayoutDescriptor(layoutLink); 
                            Layout layout = _entityFactory.getOrCreateLayout(desc);
                            try {
                                layout.persist();
                            } catch (SQLException e) {
                                // A persist failure is recorded, but the shell check below still
                                // runs, and a later failure may replace this one.
                                exception.set(e);
                            } 
                            
                            // A shell layout has only its link data, so it is refreshed
                            // synchronously; any end state other than COMPLETED counts as a
                            // failure.
                            if (layout.isShell()) {
                                try {
                                    EntityRefreshOperation op = layout.refresh();
                                    op.waitForCompletion();
                                    if (!op.getState().equals(OperationState.COMPLETED)) {
                                        exception.set(new Exception("Failed to update Layout"));
                                    }
                                } catch (InterruptedException e) {
                                    exception.set(new Exception("Layout update was interrupted", e));
                                } catch (OperationException e) {
                                    exception.set(new Exception("Layout update didn't start correctly", e));
                                }
                            }
                        }
                    } finally {
                        latch.countDown();
                    }
                }
                
            });
            
        }
        
        if (shouldCheckForContentVisibility) {

            _executor.execute(new Runnable() {

                @Override
                public void run() {
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Content Visibility Check: %s", desc.name);
                    try {
                        // A null response, which is returned when the collection has no restricted
                        // map, leaves the descriptor's existing visibility value in place.
                        contentVisibilityResponse.set(checkRestrictedContentVisibility(desc));
                    } catch (IOException e) {
                        exception.set(new Exception("Check content visibility failed", e));
                    } finally {
                        latch.countDown();
                    }
                }

            });
        }

        // Blocks the calling thread until every started task has finished; an interrupt here
        // propagates to the caller as InterruptedException.
        latch.await();
        
        // A failure is rethrown before any result is copied, so desc keeps its old elements and
        // visibility even when another task succeeded.
        if (exception.get() != null) {
            throw exception.get();
        }
        
        if (elementsDesc.get() != null) {
            desc.elements = elementsDesc.get();
        }
        
        if (contentVisibilityResponse.get() != null) {
            desc.contentVisibilityResponse = contentVisibilityResponse.get();
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Content Visibility Check Done: %s", desc.name);
        }
        
        // Runs after elements are assigned because it searches desc.elements for the first
        // viewable entry.
        if (isTopLevelCollection) {
            this.updateTLCDependencies(desc);
        }
    }

    /**
     * Only collections carrying a restricted-collection map trigger an entitlement request;
     * otherwise null is returned and no call is made.
     */
    public ContentVisibilityResponse checkRestrictedContentVisibility(final CollectionDescriptor desc) throws IOException {
        ContentVisibilityResponse response = null;
        if (desc.restrictedCollectionMap != null) {
            response = _entitlementService.getContentVisibility(desc.restrictedCollectionMap);
        }

        return response;
    }

    private void updateTLCDependencies(CollectionDescriptor desc) throws Throwable {

        // Make sure the first viewable element of a top level collection is available
        ContentDescriptor cd = getFirstViewableContentDescriptor(desc.elements);

        // A top-level collection without elements, or whose elements hold no collection or
        // article, is rejected.
        if (cd == null) {
            throw new Exception("Top level collection " + desc.title + " does not contain any viewable elements");
        }

        Entity firstViewableEntity = _entityFactory.getOrCreateEntity(cd);
        // Only a shell entity is refreshed, and the wait is synchronous; an end state other than
        // COMPLETED, an interrupt or a failed start each become an Exception with a matching
        // message.
        if (firstViewableEntity != null && firstViewableEntity.isShell()) {

            try {
                EntityRefreshOperation op = firstViewableEntity.refresh();
                op.waitForCompletion();
                if (!op.getState().equals(OperationState.COMPLETED)) {
                    throw new Exception("Failed to update first top level entity");
                }
            } catch (InterruptedException e) {
                throw new Exception("Entity update was interrupted", e);
            } catch (OperationException e) {
                throw new Exception("Entity update didn't start correctly", e);
            }
        }

    }

    private ContentDescriptor getFirstViewableContentDescriptor(ElementsDescriptor elementsDescriptor) {
        ContentDescriptor result = null;

        if (elementsDescriptor != null) {
            // Order matters: the first collection or article wins, and other descriptor kinds
            // before it are skipped.
            for (ContentDescriptor cd : elementsDescriptor.elements) {
                if (cd instanceof CollectionDescriptor || cd instanceof ArticleDescriptor) {
                    result = cd;
                    break;
                }
            }
        }

        return result;
    }
}
