/*
 * Checks whether an entity reference has a newer version and, if so, stores it as the reference's
 * latest. doWork calls getLatestVersion, which queries the delivery service with the entity's MIME
 * type and parses the JSON body into a descriptor. A new entity is made only when the descriptor
 * differs from the current entity, is unknown to the factory, and is not similar to the current
 * one. processDependencies is a hook run before that entity is created, and subclasses such as the
 * collection check replace doWork while reusing getLatestVersion.
 */
package br.com.galvidor.shelf.extra.operation.update;

import br.com.galvidor.shelf.extra.ViewerExceptionCode;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Entity;
import br.com.galvidor.shelf.extra.model.enums.EntityType;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.model.joins.UnversionedReference;
import br.com.galvidor.shelf.extra.model.vo.EntityDescriptor;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationProgress;
import br.com.galvidor.shelf.extra.operation.VersionedEntityMimeTypes;
import br.com.galvidor.shelf.extra.operation.exceptions.DistributionException;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParserException;
import br.com.galvidor.shelf.extra.utils.HttpUtils;

import com.google.common.base.Strings;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import javax.inject.Inject;

/**
 * Generic operation used to compare two versions of an entity.
 */
public class EntityUpdateCheckOperation<T extends Entity> extends Operation<OperationProgress>{

    @Inject
    HttpUtils _httpUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    EntityFactory _entityFactory;

    @Inject
    VersionedEntityMimeTypes _versionedMimeTypes;

    /**
     * Its current entity supplies the href, name and MIME type, and its latest is replaced on a
     * change.
     */
    private UnversionedReference<T> _reference;

    public EntityUpdateCheckOperation(UnversionedReference<T> entity) {
        super(true);
        _reference = entity;
    }

    protected void doWork() throws Throwable {

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(_reference.getCurrent()));
        EntityDescriptor desc = getLatestVersion();
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(_reference.getCurrent()));

        // All four tests must hold, so a null descriptor or any match leaves latest unchanged.
        if(desc != null && !_reference.getCurrent().isSame(desc) && !_entityFactory.hasEntity(desc) && !_reference.getCurrent().isSimilar(desc)) {
            processDependencies(desc);
            T entity = (T)_entityFactory.getOrCreateEntity(desc);
            entity.persist();
            _reference.setLatest(entity);
        }

        // Reached whenever the fetch did not throw, so an unchanged entity is still marked as
        // checked and saved.
        _reference.setUpdateCompleted();
        _reference.persist();

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(_reference.getCurrent()));
    }

    protected EntityDescriptor getLatestVersion() throws IOException, EntityDeliveryServiceParserException, DistributionException {
        String mimeType = _versionedMimeTypes.getMimeType(_reference.getCurrent());
        String latestVersionHref = _reference.getCurrent().getLatestVersionHref();
        // With no stored href, one is built from the entity type, its name and the configured
        // segment name.
        if(Strings.isNullOrEmpty(latestVersionHref)){
            latestVersionHref = _httpUtils.createGetEntityHref(
                    EntityType.parse(_reference.getCurrent()),
                    _reference.getCurrent().getName(), _settingsService.getSegmentName());
        }
        Request request = _httpUtils.addMimeType(
                _httpUtils.createRequestBuilder()
                        .url(_settingsService.createDeliveryUrl(latestVersionHref))
                        .build(),
                mimeType
        );
        // The call runs synchronously on the operation's thread.
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        ResponseBody body = response.body();
        try {
            // Success needs a 2xx status and a content type the utils accept for the requested
            // MIME type, and anything else throws with the URL and status code.
            if (response.isSuccessful() && _httpUtils.isContentTypeValid(response, mimeType)) {
                // Parsing finishes here, before the finally block closes the body stream.
                EntityDescriptor desc = _reference.getCurrent().jsonToDescriptor(body.byteStream());

                return desc;
            }
            throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid EDS response", null, request.url(), response.code());

        } finally {
            if (body != null) {
                try {
                    // An error while closing is ignored, so it cannot replace the parsed result or
                    // an exception already thrown.
                    body.close();
                } catch (IOException ignored) { }
            }
        }
    }

    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
        // Do nothing in base
    }

    public String getThreadDescription() {
        return _reference.toString();
    }


}
