package br.com.galvidor.shelf.extra.articlemodel.parser;

import br.com.galvidor.shelf.extra.utils.Version;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers shared by the SAX based content parsers.
 */
abstract class AbstractXmlSaxParser
{
    /**
     * Closes the stream, ignoring a null stream and a failing close.
     */
    static void close(InputStream in)
    {
        if (in != null)
        {
            try
            {
                // A failing close is swallowed so that a close in a finally block never hides the
                // exception already under way.
                in.close();
            }
            catch (IOException ignore) {}
        }
    }

    /**
     * A missing value gives the default.
     */
    static Version safeParseVersion(String value, Version defaultVersion)
    {
        return (value == null) ? defaultVersion : Version.fromString(value);
    }
}
