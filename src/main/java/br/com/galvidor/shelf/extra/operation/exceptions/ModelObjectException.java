/*
 * Wraps model-layer failures under a viewer error code and turns them into text for the user.
 */
package br.com.galvidor.shelf.extra.operation.exceptions;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.ViewerException;
import br.com.galvidor.shelf.extra.ViewerExceptionCode;

@SuppressWarnings("serial")
public class ModelObjectException extends ViewerException {
    private static final long serialVersionUID = 1L;

    public ModelObjectException(ViewerExceptionCode code, String detailMessage, Throwable throwable) {
        super(code, detailMessage, throwable);
    }

    @Override
    public String getUserFacingErrorMessage() {
        // Only SEARCH_COLLECTION_NO_RESULTS maps to a localized string; every other code keeps
        // this fixed English fallback.
        String result = "Unknown Model Object Exception";

        switch (this.getErrorCode()) {
            case SEARCH_COLLECTION_NO_RESULTS:
                result = MainApplication.getResourceString(R.string.no_results_found);
                break;
            default:
                break;
        }

        return result;
    }

}
