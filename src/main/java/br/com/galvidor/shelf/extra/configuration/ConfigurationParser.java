package br.com.galvidor.shelf.extra.configuration;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helper class that abstracts away the parsing of the configuration service response.
 *
 * <pre>
 * Example of envelope of the configuration service:
 *   &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 *   &lt;result&gt;
 *     &lt;apis&gt;
 *       &lt;api name="adminwebapi" url="..."/&gt;
 *       &lt;api name="fulfillmentapi" url="..."/&gt;
 *     &lt;/apis&gt;
 *     &lt;endpoints&gt;
 *      &lt;clickToPay&gt;...&lt;/clickToPay&gt;
 *      &lt;juvo&gt;...&lt;/juvo&gt;
 *     &lt;/endpoints&gt;
 *   &lt;/result&gt;
 * </pre>
 */
@Singleton
class ConfigurationParser extends BaseXmlParser
{

    /**
     * No-argument constructor so the injector can create the parser; it holds no per-request
     * state.
     */
    @Inject
    public ConfigurationParser()
    {
    }

    /**
     * Returns the map of endpoints parsed from the configuration request.
     *
     * @param in Input stream to parse
     * @return new map of endpoints
     * @throws java.io.IOException
     */
    public Map<String, String> parseViewerRoles(InputStream in) throws IOException
    {
        Map<String, String> endpoints = new HashMap<String, String>();

        try
        {
            XmlPullParser parser = createParser(in);
            // nextTag moves past the XML declaration and whitespace to the root start tag, and
            // require throws if that root is not "result".
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "result");
            // The first END_TAG reached here must be the closing "result". This relies on every
            // child being consumed up to its own end tag, either by skipTag or by parseEndpoints.
            while (parser.next() != XmlPullParser.END_TAG)
            {
                if (parser.getEventType() == XmlPullParser.START_TAG)
                {
                    String tagName = parser.getName();

                    if (tagName.equals("apis"))
                    {
                        // TODO No APIs.
                        skipTag(parser);
                    }
                    else if (tagName.equals("endpoints"))
                    {
                        // putAll merges repeated endpoints blocks, and a later block overwrites
                        // keys from an earlier one.
                        endpoints.putAll(parseEndpoints(parser));
                    }
                    else
                    {
                        DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", tagName);
                        skipTag(parser);
                    }
                }
            }
        }
        catch (XmlPullParserException e)
        {
            // XML errors are wrapped so callers handle malformed responses and network failures
            // through the same IOException path.
            throw new IOException(e);
        }

        return endpoints;
    }

    /**
     * The parser must be on the endpoints start tag. Each child element becomes one entry keyed by
     * its tag name, so a juvo element maps "juvo" to its text. A repeated name keeps the last
     * value.
     */
    private Map<String, String> parseEndpoints(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        Map<String, String> endpoints = new HashMap<String, String>();

        // Ensure correctness of this tag
        parser.require(XmlPullParser.START_TAG, null, "endpoints");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() == XmlPullParser.START_TAG)
            {
                endpoints.put(parser.getName(), readXmlTextNoFail(parser));
            }
        }

        return endpoints;
    }
}
