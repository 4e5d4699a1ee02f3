package br.com.galvidor.shelf.extra.utils;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.DynamicContent;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A class to determine if extensibility should be enabled for a Content Element.
 */
@Singleton
public class ExtensibilityUtils
{
    /*
     * PRIVATE MEMBERS
     */
    @Inject PreferencesService _preferencesService;
    /*
     * CONSTRUCTORS
     */

    @Inject
    public ExtensibilityUtils()
    {}

    /*
     * PUBLIC METHODS
     */
    public boolean isExtensibilityEnabled(final ContentElement contentElement)
    {
        // Null means the preference is unset; a stored value overrides any content attribute.
        Boolean isEnabled = _preferencesService.getBoolean("EnableExtensibility");

        if (isEnabled == null)
        {
            /*
             * No local preference, so we default to attribute in DynamicContent
             * NOTE: If future content element types support enabling extensibility, modify to support those types
             */
            isEnabled = ((contentElement instanceof DynamicContent) ? ((DynamicContent)contentElement)
                    .isTrusted() : false);
        }

        // contentElement must be non-null, or this line throws.
        DpsLog.v(DpsLogCategory.PLUGIN, "%s isExtensibilityEnabled=%b", contentElement.getEntityId(), isEnabled);

        return isEnabled;
    }
}
