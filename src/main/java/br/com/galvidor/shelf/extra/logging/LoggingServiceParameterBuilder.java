/*
 * Collects the arguments for LoggingService's ten-argument logClientEvent through chained setters
 * and hands them over in one call from send. The service then formats them into key=value text and
 * sends the event on its background executor.
 */
package br.com.galvidor.shelf.extra.logging;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

public class LoggingServiceParameterBuilder {

    private LoggingService _service = null;
    private String _entityId = null;
    private LoggingService.ClientEvent _event = null;
    private LoggingService.ClientEventErrorType _errorType = null;
    private String _integratorId = null;
    private String _articleId = null;
    private String _responseSizeExpected= null;
    private String _responseSizeActual = null;
    /**
     * Starts as an empty string, not null, so unless setMessage(null) is called the data string
     * carries a message= entry with no value, while null fields are dropped from it.
     */
    private String _message = "";
    private LoggingService.ClientEventUnderlyingReason _reason = null;
    private LoggingService.ClientEventPayload _payload = null;

    public LoggingServiceParameterBuilder(LoggingService _service) {
        this._service = _service;
    }

    /**
     * Each setter stores its value and returns this so calls chain, for example
     * createLogBuilder().setEntityId(id).setMessage(m).send().
     */
    public LoggingServiceParameterBuilder setEntityId(String _entityId) {
        this._entityId = _entityId;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEvent(LoggingService.ClientEvent _event) {
        this._event = _event;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEventErrorType(LoggingService.ClientEventErrorType _errorType) {
        this._errorType = _errorType;
        return this;
    }

    public LoggingServiceParameterBuilder setMessage(String _message) {
        this._message = _message;
        return this;
    }

    public LoggingServiceParameterBuilder setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason _reason) {
        this._reason = _reason;
        return this;
    }

    public LoggingServiceParameterBuilder setPayload(LoggingService.ClientEventPayload _payload) {
        this._payload = _payload;
        return this;
    }

    /**
     * Writes every field to the debug log first, then forwards them; state is not cleared
     * afterwards, so calling send again repeats the same event.
     */
    public void send() {
        DpsLog.d(DpsLogCategory.LOGGING,
            "entityId: " + _entityId +
            " _event: " + _event +
            " _errorType: " + _errorType +
            " _integratorId: " + _integratorId +
            " _articleId: " + _articleId +
            " _responseSizeExpected: " + _responseSizeExpected +
            " _responseSizeActual: " + _responseSizeActual +
            "_message: " + _message +
            " _reason: " + _reason +
            " _payload: " + _payload);

        _service.logClientEvent(_entityId, _event, _errorType, _integratorId, _articleId, _responseSizeExpected, _responseSizeActual, _message, _reason, _payload);
    }
}
