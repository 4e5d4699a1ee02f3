/*
 * Fetches the current state of one entity from its delivery URL, parses the reply into a
 * descriptor, and applies it to this entity or to a newly created one. doWork builds the request
 * from the entity's href and versioned MIME type and runs it synchronously. Unsuccessful or
 * wrongly typed replies are logged as a client event and fail with a DistributionException.
 * Subclasses hook in through processDependencies, which sees each parsed descriptor before it is
 * applied and can throw to stop the update.
 */
package br.com.galvidor.shelf.extra.operation.refresh;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.ViewerExceptionCode;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.logging.LoggingService;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.Entity;
import br.com.galvidor.shelf.extra.model.Publication;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.model.vo.CollectionDescriptor;
import br.com.galvidor.shelf.extra.model.vo.EntityDescriptor;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.operation.VersionedEntityMimeTypes;
import br.com.galvidor.shelf.extra.operation.exceptions.DistributionException;
import br.com.galvidor.shelf.extra.utils.HttpUtils;
import br.com.galvidor.shelf.extra.utils.PerformanceLogger;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import javax.inject.Inject;

public class EntityRefreshOperation extends Operation<OperationProgress>
{
    @Inject
    HttpUtils               _httpUtils;
    @Inject
    SettingsService         _settingsService;
    @Inject
    EntityFactory           _entityFactory;
    @Inject
    LoggingService          _loggingService;
    @Inject
    VersionedEntityMimeTypes _versionedMimeTypes;

    /**
     * Entity being refreshed; its id tags the logged error event, and its entity id keys the
     * unversioned reference lookup.
     */
    private final Entity<?> _entity;

    public EntityRefreshOperation(Entity<?> entity)
    {
        super(true);
        _entity = entity;
    }

    @Override
    protected void doWork() throws Throwable
    {
        String href;
        String mimeType;
        Request request;
        Response response;
        ResponseBody body = null;

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Started: %s", DpsLog.getName(_entity));

        // Timing runs only in performance mode, and start and end keys must match exactly, so both
        // are built from the same label, the ENTITY_ID marker, the entity id and the id.
        if (MainApplication.isPerformance()) {
            if (_entity instanceof Publication) {
                PerformanceLogger.startTimeStamp("PUBLICATION", "Publication Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            } else {
                PerformanceLogger.startTimeStamp("ENTITY_REQUEST", "Entity Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            }
        }

        href = _entity.getSelfHref();
        String latestHref = _entity.getLatestVersionHref();
        /* Use the "latest_version" href if this is a collection and that link was available. */
        if (_entity instanceof Collection && latestHref != null)
        {
            href = latestHref;
        }
        // The same MIME type is sent with the request and later checked against the reply's
        // content type.
        mimeType = _versionedMimeTypes.getMimeType(_entity);
        request = _httpUtils.createRequestBuilder()
                .url(_settingsService.createDeliveryUrl(href)).build();
        request = _httpUtils.addMimeType(request, mimeType);
        response = _httpUtils.getHttpClient().newCall(request).execute();
        body = response.body();

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Response: %s", DpsLog.getName(_entity));

        if (MainApplication.isPerformance()) {
            if (_entity instanceof Publication) {
                PerformanceLogger.endTimeStamp("PUBLICATION", "Publication Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            } else {
                PerformanceLogger.endTimeStamp("ENTITY_REQUEST", "Entity Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            }
        }

        try 
        {
            // A non-2xx status or a content type other than the requested one counts as a bad
            // response. An UpdateError event carrying the status code is sent, then BAD_RESPONSE
            // is thrown with the request URL.
            if (!response.isSuccessful() || !_httpUtils.isContentTypeValid(response, mimeType)) {
                final String errorMessage = "Invalid EDS response: " + response.toString();
                LoggingService.ClientEventPayload clientEvent = new LoggingService.ClientEventPayload();
                clientEvent.httpStatusCode = Integer.toString(response.code());
                clientEvent.message = errorMessage;
                _loggingService.createLogBuilder()
                    .setEntityId(_entity.getId())
                    .setClientEvent(LoggingService.ClientEvent.UpdateError)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
                    .setPayload(clientEvent)
                    .send();
                throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, errorMessage,
                        null, request.url(), response.code());
            }

            // A null descriptor skips both dependency processing and applying.
            EntityDescriptor desc = _entity.jsonToDescriptor(body.byteStream());

            DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done Parsing: %s", DpsLog.getName(_entity));

            if (desc != null) {
                // Runs before the descriptor is applied, so a subclass that throws here leaves the
                // entity untouched.
                processDependencies(desc);

                if (_entity.isSame(desc)) {
                    _entity.updateWith(_key, this, desc, /*persist*/false);
                    _entity.persist();
                } else {
                    // By operator precedence this reads: a collection descriptor with no matching
                    // filtered collection, or no entity for the descriptor at all. When neither
                    // holds, the different entity is already known and nothing is done.
                    if (desc instanceof CollectionDescriptor &&
                            !_entityFactory.hasFilteredCollection((CollectionDescriptor)desc) ||
                            !_entityFactory.hasEntity(desc)) {
                        Entity entity = _entityFactory.getOrCreateEntity(desc);
                        entity.persist();
                        UnversionedReference unversionedReference = null;
                        // The reference is read under the shared database lock using this entity's
                        // entity id. If it exists, it is pointed at the new entity as its latest;
                        // otherwise nothing is linked.
                        synchronized(UnversionedReference.DATABASE_LOCK) {
                            unversionedReference = UnversionedReference.getDao()
                                    .queryForId(_entity.getEntityId());
                        }
                        if (unversionedReference != null) {
                            unversionedReference.setLatest(entity);
                        }
                    }
                }
            }
        } finally {

            // A failed close is ignored so it cannot mask an exception from the try block or fail
            // a refresh that succeeded.
            if (body != null) {
                try {
                    body.close();
                } catch (IOException e) {
                }
            }
        }

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done: %s", DpsLog.getName(_entity));
    }

    /**
     * Base hook does nothing; subclasses cast the descriptor to their own type and may throw to
     * abort the refresh.
     */
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable
    {
    }

    @Override
    public String getThreadDescription()
    {
        return _entity.toString();
    }
}
