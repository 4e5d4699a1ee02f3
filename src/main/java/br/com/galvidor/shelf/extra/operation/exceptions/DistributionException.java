/*
 * Carries a failed content request's URL and HTTP response code alongside a viewer error code, and
 * maps that code to a localized message for the user. The constructor folds the URL and response
 * code into the detail message and also stores them for the getters.
 */
package br.com.galvidor.shelf.extra.operation.exceptions;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.ViewerException;
import br.com.galvidor.shelf.extra.ViewerExceptionCode;

import java.net.URL;

public class DistributionException extends ViewerException {

    private static final long serialVersionUID = 1L;
    private final URL _url;
    private final int _responseCode;

    public DistributionException(ViewerExceptionCode code, String detailMessage, Throwable throwable, final URL url, final int responseCode) {
        // The cast to Object lets the conditional mix a URL with a string; a null url is shown as
        // "Unknown" in the message while the field still holds null.
        super(code, detailMessage + "URL: " + (url != null ? (Object)url : "Unknown") + ", ResponseCode: " + responseCode, throwable);

        _url = url;
        _responseCode = responseCode;
    }

    public URL getUrl() {
        return _url;
    }

    public int getResponseCode() {
        return _responseCode;
    }

    @Override
    public String getUserFacingErrorMessage() {
        String message;
        // NOT_FOUND, BAD_RESPONSE and INVALID_TICKET get their own strings; any other code falls
        // back to the generic issue-list text.
        switch (getErrorCode()) {
            case NOT_FOUND:
                message = MainApplication.getResourceString(R.string.content_not_found);
                break;
            case BAD_RESPONSE:
                message = MainApplication.getResourceString(R.string.download_failed);
                break;
            case INVALID_TICKET:
                message = MainApplication.getResourceString(R.string.update_error_invalid_ticket);
                break;
            default:
                message = MainApplication.getResourceString(R.string.update_error_issue_list);
                break;
        }
        return message;
    }

}
