package br.com.galvidor.shelf.extra.articlemodel.parser;

import br.com.galvidor.shelf.extra.utils.Version;

/**
 * Values shared by the content xml parsers.
 */
final class ArticleXmlParserConstants
{
    /**
     * Taken when a file names no target viewer: content made for any viewer.
     */
    static final Version DEFAULT_TARGET_VIEWER_VERSION = new Version();

    /**
     * Holds only constants; the private constructor keeps it from being instantiated.
     */
    private ArticleXmlParserConstants()
    {
    }
}
