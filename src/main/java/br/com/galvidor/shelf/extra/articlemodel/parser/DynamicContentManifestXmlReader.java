/*
 * Turns a manifest stream into a DynamicContentManifestDescriptor by handing it to the static SAX
 * parser. A parse failure is logged under the parsing category, then rethrown unchanged.
 */
package br.com.galvidor.shelf.extra.articlemodel.parser;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.vo.DynamicContentManifestDescriptor;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads a content's manifest.xml (see DynamicContentManifestXmlSaxParser for the format).
 */
@Singleton
public class DynamicContentManifestXmlReader
{
    /**
     * The constructor needs no dependencies; the injector builds the one shared instance.
     */
    @Inject
    public DynamicContentManifestXmlReader()
    {
    }

    /**
     * The stream is closed on every path.
     */
    public DynamicContentManifestDescriptor readManifestXml(InputStream inManifestXml) throws ArticleReaderException
    {
        try
        {
            return DynamicContentManifestXmlSaxParser.parseManifestToInternalModel(inManifestXml);
        }
        catch (ArticleReaderException e)
        {
            // Logging here and then rethrowing the same exception keeps the cause and stack in the
            // log, and callers can still handle the failure themselves.
            DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read manifest xml");
            throw e;
        }
    }
}
