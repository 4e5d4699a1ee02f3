/*
 * Abstract checked exception that carries a ViewerExceptionCode and optionally a temporary flag.
 * Each constructor appends the code to the message; for example, "Load failed" with NOT_FOUND
 * becomes "Load failed (Code NOT_FOUND)", since the enum prints its constant name.
 */
package br.com.galvidor.shelf.extra;

/**
 * Base class for viewer-specific checked exceptions with error code support.
 */
public abstract class ViewerException extends Exception {

    private static final long serialVersionUID = 1L;
    private final ViewerExceptionCode _errorCode;

    /**
     * Defaults to false and is set only by the third constructor or by direct assignment.
     */
    public boolean temporary = false;

    @SuppressWarnings("WeakerAccess")
    public ViewerException(ViewerExceptionCode errorCode, String message) {
        super(message + " (Code " + errorCode + ")");
        _errorCode = errorCode;
    }

    @SuppressWarnings("WeakerAccess")
    public ViewerException(ViewerExceptionCode errorCode, String message, Throwable cause) {
        super(message + " (Code " + errorCode + ")", cause);
        _errorCode = errorCode;
    }

    @SuppressWarnings("WeakerAccess")
    public ViewerException(ViewerExceptionCode errorCode, String message, boolean _temporary) {
        super(message + " (Code " + errorCode + ")");
        _errorCode = errorCode;
        temporary = _temporary;
    }

    public ViewerExceptionCode getErrorCode() {
        return _errorCode;
    }

    /**
     * Base version returns null, so callers must handle null unless a subclass overrides it.
     */
    public String getUserFacingErrorMessage() {
        return null;
    }

}
