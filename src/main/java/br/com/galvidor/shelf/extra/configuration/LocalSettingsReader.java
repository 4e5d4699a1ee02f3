package br.com.galvidor.shelf.extra.configuration;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.utils.BaseXmlParser;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the bundled application_settings raw resource into a flat map keyed by element path.
 */
@Singleton
class LocalSettingsReader
{
    private Context _context;

    @Inject
    public LocalSettingsReader(Context context)
    {
        _context = context;
    }

    /**
     * Reads the settings from the application settings raw resource of the application.
     *
     * The returned map structure will have a flat tree of settings where the keys are the XmlPath of the elements
     * and the values can be {@link String}s or collections of {@link Dimension}s or {@link Pair}s depending on the
     * kind of setting. {@link Pair} is used for representing publication IDs mapping between {@link String}s.
     *
     * @return Map of settings, never {@code null}
     */
    public Map<String, Object> getSettings()
    {
        // Never null. After a failure it holds whatever was parsed before the error, possibly
        // nothing.
        Map<String,Object> settings = new HashMap<String,Object>();

        try
        {
            // Each call re-reads and re-parses the resource; nothing is cached between calls.
            AppSettingsXmlParser.parseAppSettingsXml(_context.getResources().openRawResource(R.raw.application_settings), settings);
        }
        catch (Resources.NotFoundException e)
        {
            // A missing resource or a parse error is logged rather than thrown, so callers always
            // get a map.
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", e);
        }
        catch (XmlPullParserException e)
        {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
        }

        return settings;
    }

    /**
     * Helper class to parse the application settings file into a map.
     */
    private static class AppSettingsXmlParser extends BaseXmlParser
    {
        /**
         * Reads the specified input stream and fills up the settings map.
         *
         * @param in The input stream to read.
         * @param settings The settings map to use.
         * @throws XmlPullParserException
         * @throws IOException
         */
        public static void parseAppSettingsXml(InputStream in, Map<String, Object> settings) throws XmlPullParserException, IOException
        {
            XmlPullParser parser = createParser(in);
            // Positions the parser on the root start tag, so the loop's first event is "Settings",
            // which is then ignored instead of being descended into.
            parser.nextTag();

            try
            {
                // Skipping the "Settings" start tag so we can easily keep an empty string as the initial "path".
                for (int type = parser.getEventType(); type != XmlPullParser.END_TAG; type = parser.next())
                {
                    if (parser.getEventType() == XmlPullParser.START_TAG)
                    {
                        // Process the Android tag.
                        String tagName = parser.getName();
                        // Only the "Android" section is read; any other child of the root is
                        // skipped whole.
                        if (!"Settings".equals(tagName))
                        {
                            if ("Android".equals(tagName))
                            {
                                processAndroidTag(parser, settings);
                            }
                            else
                            {
                                // Other tags are ignored.
                                skipTag(parser);
                            }
                        }
                    }
                }
            }
            finally
            {
                // Closes the stream even when parsing throws, and errors while closing are
                // ignored.
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (Exception e) {}
                }
            }
        }

        /**
         * Starting with an empty path makes keys relative to "Android". For example, a Backdoor
         * element with a child Url of text "x" gives the key "Backdoor/Url" with value "x".
         */
        private static void processAndroidTag(XmlPullParser parser, Map<String, Object> settings) throws XmlPullParserException, IOException
        {
            // Calling next() here to skip the start tag and deal only with it's children.
            parser.next();

            processSubTag(parser, settings, "");
        }

        private static void processSubTag(XmlPullParser parser, Map<String, Object> settings, String path) throws XmlPullParserException, IOException
        {
            // Stops at the parent's end tag and leaves the parser there for the caller's next().
            for (int type = parser.getEventType(); type != XmlPullParser.END_TAG; type = parser.next())
            {
                if (parser.getEventType() == XmlPullParser.START_TAG)
                {
                    String tagName = parser.getName();
                    // The path carries a trailing slash (for example "SupportedRenditions/"),
                    // which is why startsWith is used for the match.
                    if (path.startsWith("SupportedRenditions") && tagName.equals("Rendition"))
                    {
                        // Rendition is a child of SupportedRenditions, handle it before keeping track of the path.
                        processRenditionTag(parser, settings);
                    }
                    else if (path.startsWith("Backdoor/PublicationIdChoices") && tagName.equals("PublicationIdChoice"))
                    {
                        // PublicationIdChoice is a child of PublicationIdChoices, handle it before keeping track of the path.
                        processPairChoiceTag(parser, settings, "Backdoor/PublicationIdChoices");
                    }

                    // A non-empty trimmed text makes a leaf entry; empty text treats the element
                    // as a container and recurses into it.
                    String text = readXmlTextNoFail(parser).trim();

                    // The chosen store is given by a child tag name, so an empty Amazon element
                    // sets "Marketplace" to "Amazon". If several are present, the last one wins.
                    if (path.startsWith("Marketplace") && (tagName.equals("GooglePlay")  || tagName.equals("Amazon") || tagName.equals("Samsung")))
                    {
                        settings.put("Marketplace", tagName);
                    }

                    // Only put the values in the map if the text element isn't empty.
                    if (!Strings.isNullOrEmpty(text))
                    {
                        // Keys join the path and tag name with "/", for example "Backdoor/" +
                        // "Url". A repeated path overwrites the earlier value.
                        settings.put(path.concat(tagName), text);
                    }
                    else
                    {
                        // Recursively process any sub tags, if any.
                        processSubTag(parser, settings, path.concat(tagName + "/"));
                    }
                }
            }
        }

        /**
         * Appends a Dimension to the list under "SupportedRenditions". The tag is skipped silently
         * if either attribute is missing or is not an integer.
         */
        private static void processRenditionTag(XmlPullParser parser, Map<String, Object> settings)
        {
            String shortEdgeStr = parser.getAttributeValue(null, "ShortEdge");
            String longEdgeStr = parser.getAttributeValue(null, "LongEdge");

            // Only process this tag if both edges are available.
            if (shortEdgeStr != null && longEdgeStr != null)
            {
                Integer shortEdge = Ints.tryParse(shortEdgeStr);
                Integer longEdge = Ints.tryParse(longEdgeStr);

                if (shortEdge == null || longEdge == null)
                {
                    // We need both dimensions.
                    return;
                }

                @SuppressWarnings("unchecked")
                Collection<Dimension> renditions = (Collection<Dimension>)settings.get("SupportedRenditions");
                // The list is created on the first valid Rendition, so the key is absent when none
                // is valid.
                if (renditions == null)
                {
                    renditions = new ArrayList<Dimension>();
                    settings.put("SupportedRenditions", renditions);
                }

                try
                {
                    // The long edge is the first constructor argument. A rejected pair is logged
                    // and dropped, and parsing of the rest of the file continues.
                    renditions.add(new Dimension(longEdge.intValue(), shortEdge.intValue()));
                }
                catch (IllegalArgumentException e)
                {
                    // Invalid formatted settings file
                    DpsLog.e(DpsLogCategory.SETTINGS, e);
                }
            }
        }

        /**
         * Collects Name/Value pairs in document order in a list stored under the startTag key. The
         * tag is skipped if either attribute is missing.
         */
        private static void processPairChoiceTag(XmlPullParser parser, Map<String, Object> settings, String startTag)
        {
            String nameStr = parser.getAttributeValue(null, "Name");
            String valueStr = parser.getAttributeValue(null, "Value");

            // Only process this tag if both name and value are available.
            if (nameStr != null && valueStr != null)
            {
                @SuppressWarnings("unchecked")
                Collection<Pair<String, String>> pairChoices = (Collection<Pair<String, String>>)settings.get(startTag);
                if (pairChoices == null)
                {
                    pairChoices = new ArrayList<Pair<String, String>>();
                    settings.put(startTag, pairChoices);
                }

                try
                {
                    pairChoices.add(new Pair<String, String>(nameStr, valueStr));
                }
                catch (IllegalArgumentException e)
                {
                    // Invalid formatted settings file
                    DpsLog.e(DpsLogCategory.SETTINGS, e);
                }
            }
        }
    }
}
