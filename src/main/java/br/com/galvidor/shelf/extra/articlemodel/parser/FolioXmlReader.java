package br.com.galvidor.shelf.extra.articlemodel.parser;

import br.com.galvidor.shelf.extra.model.vo.ArticleDescriptor;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the legacy single-file article, Folio.xml: a folio element with the attributes and pages
 * of the article xml and, optionally, an overlays child like the overlays xml.
 */
@Singleton
public class FolioXmlReader
{
    @Inject ArticleXmlReader _articleXmlReader;

    @Inject
    public FolioXmlReader()
    {
    }

    /**
     * The stream is closed on every path. A legacy folio carries no trusted web content.
     */
    public ArticleDescriptor readArticleFolioXml(InputStream inFolioXml, File root, boolean strict) throws ArticleReaderException
    {
        try
        {
            Element folioElement = ArticleXmlReader.parseRoot(inFolioXml, "folio");

            Element overlaysElement = null;
            // If several overlays children exist, the last one wins; with none, null is passed on.
            for (Node node = folioElement.getFirstChild(); node != null; node = node.getNextSibling())
                if (node.getNodeType() == Node.ELEMENT_NODE && "overlays".equals(node.getNodeName()))
                    overlaysElement = (Element) node;

            ArticleDescriptor descriptor = _articleXmlReader.readArticle(folioElement, overlaysElement, root, false, strict);
            // Set after readArticle, which does not know the article came from a folio.
            descriptor.isLegacyFolioFormat = true;
            return descriptor;
        }
        finally
        {
            // Closed in finally so the stream is released even when parsing or reading throws.
            AbstractXmlSaxParser.close(inFolioXml);
        }
    }
}
