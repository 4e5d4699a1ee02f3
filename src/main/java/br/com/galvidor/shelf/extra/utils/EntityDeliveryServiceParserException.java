package br.com.galvidor.shelf.extra.utils;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

/**
 * Specifies a custom exception thrown whenever there is a problem parsing the EDS response.
 * The error is logged when the exception is created.
 * 
 */
public class EntityDeliveryServiceParserException extends Exception 
{
    /**
     * Fixed version for Serializable; change it only if the serialized form changes.
     */
    private static final long serialVersionUID = 1L;

    /*
     * CONSTRUCTORS
     */
    public EntityDeliveryServiceParserException(String message)
    {
        super(message);
        // Logged when the exception is constructed, so it is logged even if the caller never
        // catches it.
        DpsLog.e(DpsLogCategory.PARSING, message);
    }

    public EntityDeliveryServiceParserException(Throwable throwable)
    {
        super(throwable);
        // Keeps the throwable as the cause and logs it.
        DpsLog.e(DpsLogCategory.PARSING, throwable);
    }
}
