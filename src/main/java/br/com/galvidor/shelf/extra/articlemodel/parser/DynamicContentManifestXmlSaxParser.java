/*
 * Parses a manifest XML stream with SAX into a DynamicContentManifestDescriptor.
 * parseManifestToInternalModel builds a parser with external entities disabled where the parser
 * allows it, feeds the stream to a ManifestHandler, and returns the descriptor that handler
 * filled. The handler walks a small state machine. The root must be manifest, whose attributes set
 * the versions and the date. The index and overlays children record hrefs, and each resource
 * inside resources adds an entry keyed by href. Parse, configuration and I/O failures become an
 * ArticleReaderException, and the stream is closed on both success and failure.
 */
package br.com.galvidor.shelf.extra.articlemodel.parser;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.vo.DynamicContentManifestDescriptor;
import br.com.galvidor.shelf.extra.model.vo.Resource;
import br.com.galvidor.shelf.extra.utils.BaseXmlParser;
import br.com.galvidor.shelf.extra.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class DynamicContentManifestXmlSaxParser extends AbstractXmlSaxParser {

    /**
     * Each feature is set in its own try, so a parser that lacks one feature still gets the
     * others. The factory is created anew on every call, so no parser is shared between parses.
     */
    private static SAXParser instantiateParser() throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            // Namespace support is requested, but a parser without it is still accepted.
            factory.setFeature("http://xml.org/sax/features/namespaces", true);
        } catch (SAXException ignore) {}
        // Do not resolve external entities; not every parser supports these features.
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (Exception ignore) {}
        try {
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignore) {}
        SAXParser parser = factory.newSAXParser();
        return parser;
    }

    /**
     * An empty manifest element still returns a descriptor. A root other than manifest, or a
     * manifest version below the minimum, surfaces as SAXException and is rethrown wrapped in
     * ArticleReaderException.
     */
    static DynamicContentManifestDescriptor parseManifestToInternalModel(
            InputStream inManifestXml) throws ArticleReaderException {

        try {
            SAXParser parser = instantiateParser();
            ManifestHandler handler = new ManifestHandler();
            parser.parse(inManifestXml, handler);
            return handler._manifestDescriptor;
        } catch (ParserConfigurationException e) {
            throw new ArticleReaderException(e);
        } catch (SAXException e) {
            throw new ArticleReaderException(e);
        } catch (IOException e) {
            throw new ArticleReaderException(e);
        } finally {
            // This runs on every path, including after an ArticleReaderException is thrown, so
            // callers cannot reuse the stream.
            close(inManifestXml);
        }
    }

    /**
     * The handler keeps its state per instance, so each document needs a new handler. The
     * enclosing class reads _manifestDescriptor directly once parse returns.
     */
    private static final class ManifestHandler extends BaseHandler {
        private State _state = State.WANT_MANIFEST_TAG;
        private DynamicContentManifestDescriptor _manifestDescriptor = new DynamicContentManifestDescriptor();

        /**
         * The document is rejected when version is below
         * MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION, and this check runs before any other
         * attribute is read. targetViewer goes to safeParseVersion together with the default. An
         * unparseable dateModified is only logged as a warning and leaves the field unchanged, so
         * a bad date does not fail the parse.
         */
        private static void parseManifestAttributes(
                Attributes attributes, DynamicContentManifestDescriptor descriptor) throws SAXException {
            descriptor.formatVersion = Version.fromString(
                    attributes.getValue("version"));
            if (descriptor.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
                throw new SAXException("Manifest version is no longer supported.");
            }
            descriptor.targetViewerVersion = safeParseVersion(
                    attributes.getValue("targetViewer"),
                    ArticleXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION);
            String dateModifiedStr = attributes.getValue("dateModified");
            if (dateModifiedStr != null) {
                try {
                    descriptor.dateModified = BaseXmlParser.parseDateString(dateModifiedStr);
                } catch (ParseException e) {
                    DpsLog.w(DpsLogCategory.CONTENT_PROCESSING, e);
                }
            }
        }

        private static void parseIndexAttributes(Attributes attr, DynamicContentManifestDescriptor descriptor) {
            descriptor.indexType = attr.getValue("type");
            descriptor.indexHRef = attr.getValue("href");
        }

        private static void parseOverlaysAttributes(Attributes attr, DynamicContentManifestDescriptor descriptor) {
            descriptor.overlaysHRef = attr.getValue("href");
        }

        /**
         * An absent length is stored as 0. Otherwise it is parsed as a decimal int, so "2048"
         * gives 2048. The resource is stored under its href.
         */
        private void parseResourceAttributes(
                Attributes attr, DynamicContentManifestDescriptor descriptor) throws SAXException {
            String href = attr.getValue("href");
            Resource res = new Resource(href,
                    attr.getValue("type"),
                    (attr.getValue("length") == null)
                            ? 0 : Integer.parseInt(attr.getValue("length")),
                    attr.getValue("md5")
            );
            descriptor.resources.put(href, res);
        }

        @Override
        @SuppressWarnings("fallthrough")
        protected void onBeginElement(String name, Attributes attr) throws SAXException {
            // States that have no case here take no action on a start tag.
            switch (_state) {
                case WANT_MANIFEST_TAG:
                    // Any root element other than manifest aborts the parse.
                    if (name.equals("manifest")) {
                        parseManifestAttributes(attr, _manifestDescriptor);
                        _state = State.INSIDE_MANIFEST_TAG;
                    } else {
                        throw new SAXException("Expected either folio or overlays tag");
                    }
                    break;
                // Only index, overlays and resources open a tracked state. Every other child
                // element is handed to skipTag.
                case INSIDE_MANIFEST_TAG: {
                    if (name.equals("index")) {
                        _state = State.INSIDE_INDEX_TAG;
                        parseIndexAttributes(attr, _manifestDescriptor);
                    } else if (name.equals("overlays")) {
                        _state = State.INSIDE_OVERLAYS_TAG;
                        parseOverlaysAttributes(attr, _manifestDescriptor);
                    } else if (name.equals("resources")) {
                        _state = State.INSIDE_RESOURCES_TAG;
                    } else {
                        skipTag(name);
                    }
                    break;
                }
                case INSIDE_RESOURCES_TAG: {
                    if (name.equals("resource")) {
                        _state = State.INSIDE_RESOURCE_TAG;
                        // The state switches before the attributes are parsed. An exception thrown
                        // while parsing them still aborts the whole document.
                        parseResourceAttributes(attr, _manifestDescriptor);
                    } else {
                        skipTag(name);
                    }
                    break;
                }
            }
        }

        @Override
        @SuppressWarnings("fallthrough")
        protected void onEndElement(String name, CharSequence currentCharacters) throws SAXException {
            // Each end tag moves back up one level: resource returns to resources; resources,
            // index and overlays return to manifest; manifest returns to the start. A trace of
            // <manifest><resources><resource/></resources></manifest> therefore ends in
            // WANT_MANIFEST_TAG.
            switch (_state) {
                case INSIDE_MANIFEST_TAG:
                    _state = State.WANT_MANIFEST_TAG;
                    break;
                case INSIDE_INDEX_TAG:
                case INSIDE_OVERLAYS_TAG:
                    _state = State.INSIDE_MANIFEST_TAG;
                    break;
                case INSIDE_RESOURCES_TAG:
                    _state = State.INSIDE_MANIFEST_TAG;
                    break;
                case INSIDE_RESOURCE_TAG:
                    _state = State.INSIDE_RESOURCES_TAG;
                    break;
            }
        }

        /**
         * One value for each nesting level that the handler tracks.
         */
        private enum State {
            WANT_MANIFEST_TAG,
            INSIDE_MANIFEST_TAG,
            INSIDE_INDEX_TAG,
            INSIDE_OVERLAYS_TAG,
            INSIDE_RESOURCES_TAG,
            INSIDE_RESOURCE_TAG
        }
    }
}
