/*
 * Maps model entities to versioned media type strings, each combining a vendor JSON type with a
 * version parameter. getMimeType walks an instanceof chain and returns the first matching
 * constant, with collections split by whether they are searches. The class is bound as a
 * singleton.
 */
package br.com.galvidor.shelf.extra.operation;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.Banner;
import br.com.galvidor.shelf.extra.model.CardTemplate;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.DynamicBanner;
import br.com.galvidor.shelf.extra.model.Entity;
import br.com.galvidor.shelf.extra.model.Layout;
import br.com.galvidor.shelf.extra.model.Publication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VersionedEntityMimeTypes
{
    /**
     * The constants are public static and not final, so any code can reassign them and change what
     * getMimeType returns afterwards.
     */
    public static String PUBLICATION = "application/vnd.adobe.publication+json; version=1";
    public static String VIEW = "application/vnd.adobe.view+json; version=2";
    public static String VIEW_ELEMENTS = "application/vnd.adobe.viewelements+json; version=2";
    public static String LAYOUT = "application/vnd.adobe.layout+json; version=1";
    public static String ARTICLE = "application/vnd.adobe.article+json; version=2";
    public static String PRODUCT_IDS = "application/vnd.adobe.productids+json; version=1";
    public static String BANNER = "application/vnd.adobe.banner+json; version=1";
    public static String DYNAMIC_BANNER = "application/vnd.adobe.dynamicbanner+json; version=1";
    public static String CARD_TEMPLATE = "application/vnd.adobe.cardtemplate+json; version=1";
    public static String SEARCH = "application/vnd.adobe.search+json; version=2";
	public static String SEARCH_ELEMENTS = "application/vnd.adobe.searchelements+json; version=2";

    @Inject
    public VersionedEntityMimeTypes()
    {
    }

    public String getMimeType(Entity entity)
    {
        String mimeType = null;
        // Checks run top to bottom and stop at the first match, so if one of these model types
        // extended another, reordering the branches would change the result.
        if (entity instanceof Publication)
            mimeType = VersionedEntityMimeTypes.PUBLICATION;
        else if (entity instanceof Collection)
		{
			// A Collection whose isSearch returns true yields SEARCH, version 2 of the search
			// type; any other Collection yields VIEW.
			if(((Collection)entity).isSearch())
			{
				mimeType = VersionedEntityMimeTypes.SEARCH;
			}
			else
			{
				mimeType = VersionedEntityMimeTypes.VIEW;
			}
		}
        else if (entity instanceof Layout)
            mimeType = VersionedEntityMimeTypes.LAYOUT;
        else if (entity instanceof Article)
            mimeType = VersionedEntityMimeTypes.ARTICLE;
        else if (entity instanceof Banner)
            mimeType = VersionedEntityMimeTypes.BANNER;
        else if (entity instanceof DynamicBanner)
            mimeType = VersionedEntityMimeTypes.DYNAMIC_BANNER;
        else if (entity instanceof CardTemplate)
            mimeType = VersionedEntityMimeTypes.CARD_TEMPLATE;
        else
            DpsLog.e(DpsLogCategory.MODEL, "Entity mimetype not found");

        // Null comes back for a null entity or for any type not listed, after an error is logged
        // under the model category.
        return mimeType;
    }
}
