/*
 * Signals a failed operation with a viewer error code and a message but no cause; it adds no
 * fields and no message mapping.
 */
package br.com.galvidor.shelf.extra.operation.exceptions;

import br.com.galvidor.shelf.extra.ViewerException;
import br.com.galvidor.shelf.extra.ViewerExceptionCode;

@SuppressWarnings("serial")
public class OperationException extends ViewerException {
    private static final long serialVersionUID = 1L;

    public OperationException(ViewerExceptionCode errorCode, String msg) {
        super(errorCode, msg);
    }
}
